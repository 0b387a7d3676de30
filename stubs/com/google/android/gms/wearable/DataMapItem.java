// Stands in for Play services' DataMapItem (play-services-wearable, see Wearable): the values of a
// data item.
package com.google.android.gms.wearable;

public class DataMapItem {
	private final DataMap mDataMap;

	private DataMapItem(DataMap dataMap) {
		mDataMap = dataMap;
	}

	public static DataMapItem fromDataItem(DataItem dataItem) {
		return new DataMapItem(dataItem.mDataMap);
	}

	public DataMap getDataMap() {
		return mDataMap;
	}
}
