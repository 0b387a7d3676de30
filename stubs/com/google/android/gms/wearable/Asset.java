// Stands in for Play services' Asset (play-services-wearable, see Wearable): bytes that travel with a
// data item.
package com.google.android.gms.wearable;

public class Asset {
	final byte[] mData;

	private Asset(byte[] data) {
		mData = data;
	}

	public static Asset createFromBytes(byte[] data) {
		return new Asset(data);
	}
}
