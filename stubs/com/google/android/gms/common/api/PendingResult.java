// Stand-in for Google Play services (play-services-base, not served): com.google.android.gms.common.api.PendingResult.
// The stand-in's calls finish at once, so the result is ready when the caller gets it.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(mResult);
	}
}
