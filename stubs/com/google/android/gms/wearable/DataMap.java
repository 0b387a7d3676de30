// Stands in for Play services' DataMap (play-services-wearable, see Wearable): the named values of a
// data item.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
	private final Map<String, Object> mValues = new HashMap<String, Object>();

	public void putAsset(String key, Asset value) {
		mValues.put(key, value);
	}

	public Asset getAsset(String key) {
		return (Asset) mValues.get(key);
	}
}
