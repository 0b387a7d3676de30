// Stands in for Play services' PendingResult (play-services-base, not served here): the result of a
// call to a stand-in (the one-process Wear data layer, sign-in), which is known at once.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	// refused on the main thread, as Play services refuses it
	public R await() {
		if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("await must not be called on the UI thread");
		return mResult;
	}

	// the callback runs on the main thread, as the client's looper
	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(mResult);
			}
		});
	}
}
