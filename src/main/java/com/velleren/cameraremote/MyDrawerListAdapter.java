/*
 * An adapter for a flat drawer list whose rows pair a title with an icon. Titles are handed to
 * ArrayAdapter for counting, and getView reads the parallel titles and icons arrays by position.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyDrawerListAdapter extends ArrayAdapter {
    private Context mContext;
    private String[] mTitles;
    private int[] mIcons;

    public MyDrawerListAdapter(Context context, int resourceId, String[] titles, int[] icons) {
        super(context, resourceId, titles);

        mContext = context;
        mTitles = titles;
        mIcons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is. Only a null convertView inflates a new row, using the
        // inflater service of the shared AppShared.gActivity.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)AppShared.gActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout params of the row root are not resolved against the
            // list.
            row = inflater.inflate(R.layout.layout_drawer_list_item, null);
        }
        TextView txtDrawer = (TextView)row.findViewById(R.id.txtDrawer);

        ImageView imgDrawer = (ImageView)row.findViewById(R.id.imgDrawer);
        LinearLayout layoutImageIcon = (LinearLayout)row.findViewById(R.id.layoutImageIcon);

        // position indexes both arrays. icons must be at least as long as titles, or this throws
        // ArrayIndexOutOfBoundsException.
        txtDrawer.setText(mTitles[position]);
        imgDrawer.setImageResource(mIcons[position]);
        return row;
    }
}
