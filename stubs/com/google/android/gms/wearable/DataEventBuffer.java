// Stands in for Play services' DataEventBuffer (play-services-wearable, see Wearable): the data
// events a listener hears at once.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
	private final List<DataEvent> mEvents;

	DataEventBuffer(DataEvent... events) {
		mEvents = new ArrayList<DataEvent>(Arrays.asList(events));
	}

	public Iterator<DataEvent> iterator() {
		return mEvents.iterator();
	}

	public void close() {
		mEvents.clear();
	}
}
