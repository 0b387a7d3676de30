package com.velleren.cameraremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Backs a list of splash items from three parallel arrays; only the titles go to the superclass,
 * so they set the row count.
 */
public class AppSplashListAdapter extends ArrayAdapter {
	
	private Context mContext;
	//Array of icons for Items
	private int[] mIcons;	
	//Array of Titles for Items 
	private String[] mTitles;	
	//Array of details for Items 
	private String[] mDetails;		
	
	/**
	 * details and icons must be at least as long as titles, since each row indexes all three
	 * arrays by the same position.
	 */
	public AppSplashListAdapter(Context context, int layout, String[] titles, String[] details, int[] icons) 
	{		
		super(context, layout, titles);
		
		mContext = context;		
		mTitles = titles;
		mDetails = details;
		mIcons = icons;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		// A recycled row keeps its inflated layout, so only the text and icon are set again.
		// Inflating needs AppShared.gActivity to be non-null.
		if(convertView == null)
		{
		    //if it's not recycled, initialize some attributes
			LayoutInflater inflater = (LayoutInflater) AppShared.gActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.layout_app_splash_list_item, null);     
		}
		
		// Set item details
		TextView itemTitle = ((TextView)convertView.findViewById(R.id.textViewTitle));
		TextView itemDetails = ((TextView)convertView.findViewById(R.id.textViewDetails));
		ImageView itemIcon = ((ImageView)convertView.findViewById(R.id.imageViewItem));
		
		itemTitle.setText(mTitles[position]);
		itemDetails.setText(mDetails[position]);
		itemIcon.setImageResource(mIcons[position]);
		
		return convertView;
	}
}
