// Stands in for Play services' PutDataMapRequest (play-services-wearable, see Wearable): builds the
// values of a data item at a path.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
	private final String mPath;
	private final DataMap mDataMap = new DataMap();

	private PutDataMapRequest(String path) {
		mPath = path;
	}

	public static PutDataMapRequest create(String path) {
		return new PutDataMapRequest(path);
	}

	public DataMap getDataMap() {
		return mDataMap;
	}

	public PutDataRequest asPutDataRequest() {
		return new PutDataRequest(mPath, mDataMap);
	}
}
