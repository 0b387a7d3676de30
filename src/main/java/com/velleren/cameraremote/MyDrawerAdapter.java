package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Drawer rows of MyDrawerItem in the given row layout (txtDrawer, imgDrawer); header rows show
 * their title in bold, without icon unless it is the logo, and take no clicks.
 */
public class MyDrawerAdapter extends ArrayAdapter<MyDrawerItem> {
	private int mLayout;

	public MyDrawerAdapter(Context context, int layoutResourceId, ArrayList<MyDrawerItem> items) {
		super(context, layoutResourceId, items);
		mLayout = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)AppShared.gActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(mLayout, null);
		}
		MyDrawerItem item = getItem(position);
		TextView txtDrawer = (TextView)row.findViewById(R.id.txtDrawer);
		ImageView imgDrawer = (ImageView)row.findViewById(R.id.imgDrawer);

		txtDrawer.setText(item.Title);
		txtDrawer.setTypeface(null, item.IsHeader ? Typeface.BOLD : Typeface.NORMAL);
		imgDrawer.setImageResource(item.Icon);
		imgDrawer.setVisibility(item.Icon != 0 ? View.VISIBLE : View.GONE);
		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).IsHeader;
	}
}
