// Stands in for Play services' WearableListenerService (play-services-wearable, see Wearable): the
// app's service that Play services binds to hand it the messages of its node.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	// bound by Wearable, on the application's context
	void attach(Context base) {
		attachBaseContext(base);
	}
}
