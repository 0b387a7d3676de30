// Stands in for Play services' DataClient (play-services-wearable, see Wearable): puts a data item
// from the device of its Context.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {
	private final Context mContext;

	DataClient(Context context) {
		mContext = context;
	}

	public Task<DataItem> putDataItem(PutDataRequest request) {
		return Tasks.forResult(Wearable.putDataItem(mContext, request));
	}
}
