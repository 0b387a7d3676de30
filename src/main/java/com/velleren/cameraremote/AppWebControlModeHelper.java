package com.velleren.cameraremote;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.velleren.cameraremote.firebase.MyFirebaseMessagingService;
import com.velleren.cameraremote.firebase.MyFirebaseShared;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Web control by push message (GCM era): notification, message broadcast, command parsing, and
 * uploads to the web-controller server at AppShared.gWebControllerHost/gWebControllerPort.
 */
public class AppWebControlModeHelper {

	// broadcast AppAccountSetting's receiver shows, with the text in the extra "message"
	public static final String DISPLAY_MESSAGE_ACTION = "com.velleren.cameraremote.DISPLAY_MESSAGE";

	public static void generateNotification(Context context, String message) {
		MyFirebaseMessagingService.generateNotification(context, message);
	}

	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Same [target]|[action]|[value] commands as a Firebase push message.
	 */
	public static void ParseGcmMessageAndExecute(Context context, String message) {
		MyFirebaseMessagingService.handleRemoteCommand(context, message);
	}

	/**
	 * Posts the JPEG in MyCameraPreview.PreviewData on a worker thread, for the account signed in
	 * (or the GCM account).
	 */
	public static void UploadPreviewData(Context context) {
		if (MyCameraPreview.PreviewData == null) return;
		Upload("preview", "", MyCameraPreview.PreviewData);
	}

	static void Upload(final String kind, final String name, byte[] data) {
		final String email = (MyFirebaseShared.FbUser != null) ? MyFirebaseShared.FbUser.getEmail() : AppShared.gGcmAccount;
		final String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair("email", email));
				values.add(new BasicNameValuePair("name", name));
				values.add(new BasicNameValuePair("data", encoded));
				UtilHTTPClient.HTTPPostGetString(AppShared.gWebControllerHost, AppShared.gWebControllerPort, "/api/upload/" + kind, values);
			}
		}).start();
	}
}
