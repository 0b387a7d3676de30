// Stands in for Play services' FreezableUtils (play-services-base, not served here): copies the
// entries out of a buffer, so they stay usable after it is closed.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class FreezableUtils {
	public static <T> ArrayList<T> freezeIterable(Iterable<T> iterable) {
		ArrayList<T> list = new ArrayList<T>();
		for (T entry : iterable) list.add(entry);
		return list;
	}
}
