/*
 * Adapter for WearableListView that shows a setting's "label=value" entries one per row,
 * highlighting the entry whose value matches the current one, the same way
 * AppSettingsWear.SettingValuesAdapter does.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SettingValuesListAdapter extends WearableListView.Adapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private String[] mDataset;
    private String mCurrentData;

    public SettingValuesListAdapter(Context context, String[] dataset, String currentData) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDataset = dataset;
        mCurrentData = currentData;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mInflater.inflate(R.layout.layout_settings_list_item, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        TextView textView = ((ItemViewHolder) holder).textView;
        // For "5 sec.=5", the row shows "5 sec." and is tagged "5". It is drawn in red at 18sp
        // when currentData is "5", otherwise at 16sp.
        String[] item = mDataset[position].trim().split("=");
        textView.setText(item[0]);
        if(mCurrentData.equals(item[1])) {
            textView.setTextColor(mContext.getResources().getColor(R.color.red2));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            textView.setTextColor(mContext.getResources().getColor(R.color.bwee));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        // The value text is stored on the row view as its tag.
        holder.itemView.setTag(item[1]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    /**
     * Static holder that keeps the title TextView found once per inflated row.
     */
    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView textView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.txtSettingTitle);
        }
    }
}
