// Stands in for Play services' MessageApi (play-services-wearable, see Wearable): a message from
// one node to another, and the listeners that hear a node's messages.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageApi {
	final Map<MessageListener, String> mListeners = new LinkedHashMap<MessageListener, String>();

	public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		Wearable.sendMessage(nodeId, path, data);
		return new PendingResult<SendMessageResult>(() -> Status.RESULT_SUCCESS);
	}

	public void addListener(GoogleApiClient client, MessageListener listener) {
		Wearable.addListener(mListeners, listener, client.getContext());
	}

	public void removeListener(GoogleApiClient client, MessageListener listener) {
		Wearable.removeListener(mListeners, listener);
	}

	public interface SendMessageResult extends Result {
	}

	public interface MessageListener {
		void onMessageReceived(MessageEvent messageEvent);
	}
}
