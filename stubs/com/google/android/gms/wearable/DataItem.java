// Stands in for Play services' DataItem (play-services-wearable, see Wearable): a data item as a
// node holds it, wear://<node>/<path>.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
	private final Uri mUri;
	final DataMap mDataMap;

	DataItem(String uri, DataMap dataMap) {
		mUri = Uri.parse(uri);
		mDataMap = dataMap;
	}

	public Uri getUri() {
		return mUri;
	}
}
