// Stand-in for Google Play services (play-services-base, not served): com.google.android.gms.common.api.GoogleApiClient,
// the client the app's Google APIs are reached through. Only what the app calls; the stand-in is
// always connected, so a connection never fails.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	private final Context mContext;

	protected GoogleApiClient(Builder builder) {
		mContext = builder.mContext;
	}

	public Context getContext() {
		return mContext;
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		protected final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		/** The real client connects and disconnects with the activity; the stand-in is always connected. */
		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
