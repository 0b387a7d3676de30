// Stands in for Play services' MessageEvent (play-services-wearable, see Wearable): a message a node
// received, its path and bytes.
package com.google.android.gms.wearable;

public class MessageEvent {
	private final String mPath;
	private final byte[] mData;

	MessageEvent(String path, byte[] data) {
		mPath = path;
		mData = data;
	}

	public String getPath() {
		return mPath;
	}

	public byte[] getData() {
		return mData;
	}
}
