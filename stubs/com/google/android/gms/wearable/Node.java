// Stands in for Play services' Node (play-services-wearable, see Wearable): a device of the network.
package com.google.android.gms.wearable;

public class Node {
	private final String mId;

	Node(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
