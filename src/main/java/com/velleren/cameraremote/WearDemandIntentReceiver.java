/*
 * Receives broadcasts without acting on them; its static helper sends a string as the
 * EXTRA_MESSAGE extra of a WEAR_MESSAGE_ACTION broadcast.
 */
package com.velleren.cameraremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WearDemandIntentReceiver  extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
    
    static void broadcastMessage(Context context, String message) {
        Intent broadcastIntent = new Intent(WearListenerService.WEAR_MESSAGE_ACTION);
        broadcastIntent.putExtra(WearListenerService.EXTRA_MESSAGE, message);
        context.sendBroadcast(broadcastIntent);
    }
}
