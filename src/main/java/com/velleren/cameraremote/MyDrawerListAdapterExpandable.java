/*
 * An adapter for a two-level drawer list backed by the arrays and map passed to the constructor.
 * Group rows come from layout_drawer_list_item_expandable and child rows from
 * layout_drawer_list_item_expandable_child. getChildView gets its data through getChild, which
 * resolves the group title to its child list on each call. A map lookup happens per call, with no
 * caching.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Two-level drawer adapter; group rows come from the parallel mTitles and mIcons arrays, and
 * children are found by group title in mChildData.
 */
public class MyDrawerListAdapterExpandable extends BaseExpandableListAdapter {
    private Context mContext;
    private String[] mTitles;
    private int[] mIcons;

    // child items keyed by group title
    private Map<String, List<ListItemData>> mChildData;

    /**
     * The arrays and map are stored by reference. Changes to them made elsewhere show on the next
     * redraw.
     */
    public MyDrawerListAdapterExpandable(Context context, String[] titles, int[] icons, Map<String, List<ListItemData>> childItems) {
        mContext = context;
        mTitles = titles;
        mIcons = icons;
        mChildData = childItems;
    }

    @Override
    public int getGroupCount() {
        return mTitles.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group title missing from mChildData yields null here and throws NullPointerException.
        // Every title needs an entry, even an empty list. Duplicate titles share one child list.
        return mChildData.get(mTitles[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mTitles[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition must be below the size of that list. For example, a group with 3 children
        // accepts 0 to 2.
        return mChildData.get(mTitles[groupPosition]).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are indexes within their group only. The first child of every group therefore
        // has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)AppShared.gActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null convertView inflates a new group row; a recycled one is rebound without
            // inflating.
            row = inflater.inflate(R.layout.layout_drawer_list_item_expandable, null);
        }

        TextView txtDrawer = (TextView)row.findViewById(R.id.txtDrawer);
        ImageView imgDrawer = (ImageView)row.findViewById(R.id.imgDrawer);

        txtDrawer.setText(mTitles[groupPosition]);
        imgDrawer.setImageResource(mIcons[groupPosition]);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)AppShared.gActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Child rows inflate a separate layout from group rows, so the list has two view types
            // to recycle.
            row = inflater.inflate(R.layout.layout_drawer_list_item_expandable_child, null);
        }

        TextView txtDrawer = (TextView)row.findViewById(R.id.txtDrawer);
        ImageView imgDrawer = (ImageView)row.findViewById(R.id.imgDrawer);

        // getChild returns Object, hence the cast. The row shows the item's Title text and Icon
        // resource.
        ListItemData itemData = (ListItemData)getChild(groupPosition, childPosition);
        txtDrawer.setText(itemData.Title);
        imgDrawer.setImageResource(itemData.Icon);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
