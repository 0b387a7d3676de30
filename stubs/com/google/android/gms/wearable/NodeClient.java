// Stands in for Play services' NodeClient (play-services-wearable, see Wearable): the connected
// nodes, for the device of its Context.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
	private final Context mContext;

	NodeClient(Context context) {
		mContext = context;
	}

	public Task<List<Node>> getConnectedNodes() {
		return Tasks.forResult(Wearable.otherNodes(mContext));
	}
}
