// Stands in for Play services' PutDataRequest (play-services-wearable, see Wearable): a data item to
// put, its path and values.
package com.google.android.gms.wearable;

public class PutDataRequest {
	final String mPath;
	final DataMap mDataMap;

	PutDataRequest(String path, DataMap dataMap) {
		mPath = path;
		mDataMap = dataMap;
	}
}
