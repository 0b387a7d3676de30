// Stands in for Play services' DataApi (play-services-wearable, see Wearable): the listeners that
// hear of a node's changed data items, and the bytes of an asset.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataApi {
	final Map<DataListener, String> mListeners = new LinkedHashMap<DataListener, String>();

	public void addListener(GoogleApiClient client, DataListener listener) {
		Wearable.addListener(mListeners, listener, client.getContext());
	}

	public void removeListener(GoogleApiClient client, DataListener listener) {
		Wearable.removeListener(mListeners, listener);
	}

	/**
	 * The stub always reports success and reads the bytes straight from the Asset in memory, with
	 * no file descriptor behind them.
	 */
	public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
		return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(asset.mData);
			}

			public Status getStatus() {
				return Status.RESULT_SUCCESS;
			}
		});
	}

	public interface DataListener {
		void onDataChanged(DataEventBuffer dataEvents);
	}

	public interface GetFdForAssetResult extends Result {
		InputStream getInputStream();
	}
}
