// Stands in for Play services' NodeApi (play-services-wearable, see Wearable): the connected nodes.
// The two nodes of the one-process data layer stay connected, so no peer connects or leaves.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class NodeApi {

	public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
		final List<Node> nodes = Wearable.otherNodes(client.getContext());
		return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
			public List<Node> getNodes() {
				return nodes;
			}

			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}
		});
	}

	public void addListener(GoogleApiClient client, NodeListener listener) {
	}

	public void removeListener(GoogleApiClient client, NodeListener listener) {
	}

	public interface NodeListener {
		void onPeerConnected(Node peer);

		void onPeerDisconnected(Node peer);
	}

	public interface GetConnectedNodesResult extends Result {
		List<Node> getNodes();
	}
}
