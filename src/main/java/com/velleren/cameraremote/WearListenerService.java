/*
 * Receives messages from a paired wearable through Google Play services and routes them by path to
 * the camera screen. A start request launches AppCameraMode when it is not running. Otherwise the
 * start request, like every other recognised path, becomes an android.os.Message whose Bundle
 * holds the path plus a command or text, posted to AppCameraMode.WearHandler. The handler must
 * already be set for the action, settings and message paths; only the close path checks it for
 * null. The static MyCameraPreview.AutoFeed flag is switched on by start and off by close and
 * settings requests.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearListenerService extends WearableListenerService {
    GoogleApiClient googleClient;
        
    /**
     * Path whose payload is a decimal command code, parsed and forwarded as
     * MESSAGE_ACTION_COMMAND.
     */
    public static final String ACTION_PATH = "/action";
    /**
     * Codes forwarded as the Bundle's "command" int; a wearable payload of "20010" on ACTION_PATH,
     * for example, reaches the handler as ACTION_COMMAND_TAKE_PICTURE.
     */
    public static final int ACTION_START_FROM_WEAR = 10000;
    public static final int ACTION_COMMAND_SET_PICTURE_SIZE = 10011;
    public static final int ACTION_COMMAND_SET_VIDEO_SIZE = 10012;
    public static final int ACTION_COMMAND_SET_PREVIEW_SIZE = 10013;
    public static final int ACTION_COMMAND_SET_FOCUS_MODE = 10014;
    public static final int ACTION_COMMAND_SET_FLASH_MODE = 10015;
    public static final int ACTION_COMMAND_SET_ZOOM = 10016;
    
    public static final int ACTION_REQUEST_SETTINGS_PICTURE_SIZE = 10001;
    public static final int ACTION_REQUEST_SETTINGS_VIDEO_SIZE = 10002;
    public static final int ACTION_REQUEST_SETTINGS_PREVIEW_SIZE = 1003;
    public static final int ACTION_REQUEST_SETTINGS_FOCUS_MODE = 1004;
    public static final int ACTION_REQUEST_SETTINGS_FLASH_MODE = 1005;
    public static final int ACTION_REQUEST_SETTINGS_ZOOM = 10006;
    
    public static final int ACTION_START_FROM_MOBILE = 20000;
    public static final int ACTION_COMMAND_STOP_PREVIEW = 20001;
    public static final int ACTION_COMMAND_START_PREVIEW = 20002;
    public static final int ACTION_COMMAND_CHANGE_CAMERA = 20003;
    public static final int ACTION_COMMAND_PAUSE_PREVIEW = 20004;
    public static final int ACTION_COMMAND_TAKE_PICTURE = 20010;
    public static final int ACTION_COMMAND_RECORD_VIDEO = 20020;
    public static final int ACTION_COMMAND_STOP_CANCEL = 20030;
    
    public static final int ACTION_CLOSE_FROM_WEAR = 11000;
    public static final int ACTION_CLOSE_FROM_MOBILE = 21000;
    
    public static final String START_ACTIVITY_PATH = "/start-activity";

    public static final String CLOSE_ACTIVITY_PATH = "/close-activity";
    
    public static final String DATA_ITEM_RECEIVED_PATH = "/data-item-received";

    public static final String MESSAGE_PATH = "/message";
    public static final String STATIC_MESSAGE = "static_message";
    public static final String MESSAGE_PATH_HEART_BEAT = "/message-heartbeat";

    public static final String IMAGE_PATH = "/image";
    public static final String IMAGE_KEY = "photo";

    public static final String SETTINGS_PATH = "/settings";
    public static final String SETTINGS_SET_PATH = "/settings-set";
    
    /**
     * Intent and Bundle key; it holds an int code on the launch intent and an empty string in
     * every Bundle posted to the handler.
     */
    public static final String EXTRA_MESSAGE = "com.velleren.cameraremote.EXTRA_MESSAGE";


	public static final String WEAR_PATH = "/cameraremote_path";
	public static final String WEAR_PATH_SPLASH = "/cameraremote_path/splash";
	public static final String WEAR_PATH_IMAGE = "/cameraremote_path/image";
	/**
	 * Action of the broadcasts sent by both broadcastMessage helpers.
	 */
	public static final String WEAR_MESSAGE_ACTION = "com.velleren.cameraremote_WEAR_MESSAGE_ACTION";
	
	public static final int NotificationId = 1234567890;
	
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override 
    public void onMessageReceived(MessageEvent messageEvent) {
        // Paths not matched below are ignored.
        String path = messageEvent.getPath();
        if (path.equals(WearListenerService.START_ACTIVITY_PATH)) {
        	MyCameraPreview.AutoFeed = true;
            // The running check relies on AppShared.gContext being set before the first wearable
            // message arrives.
            if (!Util.IsActivityRunning(AppShared.gContext, AppCameraMode.class)) {
            	AppShared.gConnectionMode = 4;
    			Intent intent = new Intent(WearListenerService.this,
    					AppCameraMode.class);
    			intent.putExtra(WearListenerService.EXTRA_MESSAGE,
    					WearListenerService.ACTION_START_FROM_WEAR);

    			// NEW_TASK is required to start an activity from a service context; SINGLE_TOP
    			// with CLEAR_TOP reuses an existing instance at the top of its task rather than
    			// stacking a new one.
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    					| Intent.FLAG_ACTIVITY_SINGLE_TOP
    					| Intent.FLAG_ACTIVITY_CLEAR_TOP);


    			startActivity(intent);
    			
    			AppShared.AppPreview.RequestPreviewFrame(13);
            } else {
                // An already running screen gets the start as a MESSAGE_OPEN_ACTIVITY message
                // carrying the same ACTION_START_FROM_WEAR code, instead of a relaunch.
                Bundle extras = new Bundle();
    			extras.putString("path", path);
    			extras.putInt("command", WearListenerService.ACTION_START_FROM_WEAR);
    			extras.putString(WearListenerService.EXTRA_MESSAGE,
    					"");
    	
    			final Message m = AppCameraMode.WearHandler
    					.obtainMessage(AppSharedWear.MESSAGE_OPEN_ACTIVITY);
    			m.setData(extras);
    			// sendToTarget delivers on the thread whose Looper backs WearHandler, not on the
    			// thread running this callback.
    			m.sendToTarget();
            }
        } else if (path.equals(WearListenerService.CLOSE_ACTIVITY_PATH)) {
        	// Auto feed stops immediately even when no handler is registered to process the close.
        	MyCameraPreview.AutoFeed = false;
        	
        	Bundle extras = new Bundle();
			extras.putString("path", path);
			extras.putInt("command", WearListenerService.ACTION_CLOSE_FROM_WEAR);
			extras.putString(WearListenerService.EXTRA_MESSAGE,
					"");
	
			
	        // Without a registered handler the close request is dropped.
	        if (AppCameraMode.WearHandler != null) {
				final Message m = AppCameraMode.WearHandler
						.obtainMessage(AppSharedWear.MESSAGE_CLOSE_ACTIVITY);
				m.setData(extras);
				m.sendToTarget();
				
			}
			
        	
        } else if (path.equals(WearListenerService.ACTION_PATH)) {
        	
        	 byte[] rawData = messageEvent.getData();
        	 // The payload bytes are decoded with the platform default charset and parsed as a
        	 // decimal int; a non-numeric payload throws NumberFormatException out of this
        	 // callback.
        	 Integer command = Integer.parseInt(new String(rawData)); 
        	 
        	 Bundle extras = new Bundle();
			extras.putString("path", path);
			extras.putInt("command", command); 
			extras.putString(WearListenerService.EXTRA_MESSAGE,
					"");
	
			Message m = AppCameraMode.WearHandler
					.obtainMessage(AppSharedWear.MESSAGE_ACTION_COMMAND);
			m.setData(extras);
			m.sendToTarget();
			
        	
        } else if (path.equals(WearListenerService.SETTINGS_PATH)) {
        	// Settings requests also turn off the automatic preview feed.
        	MyCameraPreview.AutoFeed = false;
        	byte[] rawData = messageEvent.getData();
        	Integer command = Integer.parseInt(new String(rawData)); 
       		 
       	 	Bundle extras = new Bundle();
			extras.putString("path", path);
			extras.putInt("command", command); 
			extras.putString(WearListenerService.EXTRA_MESSAGE,
					"");
	
			final Message m = AppCameraMode.WearHandler
					.obtainMessage(AppSharedWear.MESSAGE_SETTINGS_COMMAND);
			m.setData(extras);
			m.sendToTarget();
			
        	
        } else if (path.equals(WearListenerService.SETTINGS_SET_PATH)) {
        	byte[] rawData = messageEvent.getData();
        	String settings = new String(rawData);
       		 
       	 	Bundle extras = new Bundle();
			extras.putString("path", path);
			// Stored under "command" as a String, not as the int the action and settings paths
			// use, so the handler must read it with getString for MESSAGE_SETTINGS_SET.
			extras.putString("command", settings);
			extras.putString(WearListenerService.EXTRA_MESSAGE,
					"");
	
			final Message m = AppCameraMode.WearHandler
					.obtainMessage(AppSharedWear.MESSAGE_SETTINGS_SET);
			m.setData(extras);
			m.sendToTarget();
			
        	
        } else if (path.equals(WearListenerService.MESSAGE_PATH)) {
        	byte[] rawData = messageEvent.getData();
        	String msg = new String(rawData);
       		 
       	 	Bundle extras = new Bundle();
			extras.putString("path", path);
			// Free text travels under the "message" key; no "command" entry is set for this path.
			extras.putString("message", msg);
			extras.putString(WearListenerService.EXTRA_MESSAGE,
					"");
	
			final Message m = AppCameraMode.WearHandler
					.obtainMessage(AppSharedWear.MESSAGE_MESSAGE);
			m.setData(extras);
			m.sendToTarget();
        }
        
    }
    
	/**
	 * Sends the same broadcast as WearDemandIntentReceiver.broadcastMessage.
	 */
	static void broadcastMessage(Context context, String message) {
        Intent broadcastIntent = new Intent(WEAR_MESSAGE_ACTION);
        broadcastIntent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(broadcastIntent);
    }
    
   
}
