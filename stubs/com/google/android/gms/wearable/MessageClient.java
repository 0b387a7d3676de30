// Stands in for Play services' MessageClient (play-services-wearable, see Wearable): a message to a
// node; the task gives the request's number.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
	private static int sRequestId = 0;

	MessageClient(Context context) {
	}

	public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
		Wearable.sendMessage(nodeId, path, data);
		synchronized (MessageClient.class) {
			return Tasks.forResult(++sRequestId);
		}
	}
}
