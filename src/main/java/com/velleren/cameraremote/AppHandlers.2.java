package com.velleren.cameraremote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Static dispatch point between the camera and remote services and the UI. The handlers here are
 * created with the no-argument Handler constructor, so they bind to the looper of the thread that
 * first loads this class.
 */
public class AppHandlers {

	/**
	 * Must be set before any result message arrives. Every result case calls runOnUiThread on it,
	 * so a null here throws inside handleMessage.
	 */
	public static Activity HandlerActivity;
	
	/**
	 * Picks the receiver of camera results: 0 routes to AppRemoteMode, 1 to AppRemoteSync. Any
	 * other value silently drops every result.
	 */
	public static int RemoteTarget = 0;
	
	// handle responses from camera
	public final static Handler CameraSettingsHandlerRemote = new Handler() {
		// Message codes belong to this handler only. For example, 90 here is GPS status, while in
		// FileFolderHandler it is a rename request.
		@Override public void handleMessage(Message msg) {
            Bundle bundle = null;
        	// These are final so the posted Runnables can capture them. Each case assigns exactly
        	// one of them once, and the Bundle is read before posting, so the UI sees the value as
        	// it was at dispatch time.
        	final String result;
        	final int val;
        	final boolean bval;
        	final String values;
			switch (msg.what) {
        	// GPS status, focus info, EV info and color effect results only reach AppRemoteMode.
        	// When RemoteTarget is 1 they are dropped.
        	case 90: 
				// get GPS status from camera
		        bundle = msg.getData();
		        bval = bundle.getBoolean("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleGpsStatusResult(bval);
					}
		        });         	

				break;
        	case 76: 
				// get ZOOM status from camera
				bundle = msg.getData();
		        bval = bundle.getBoolean("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleZoomToggleResult(bval);
						else if (RemoteTarget == 1) AppRemoteSync.HandleZoomToggleResult(bval);
					}
		        });         	

				break;
        	case 77: 
				// get GPS enabled state from camera
				bundle = msg.getData();
		        bval = bundle.getBoolean("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleGpsToggleResult(bval);
						else if (RemoteTarget == 1) AppRemoteSync.HandleGpsToggleResult(bval);
					}
		        });         	

				break;
        	case 73: 
				// get ZOOM level from camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleZoomChangeResult(val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleZoomChangeResult(val);
					}
		        });         	

				break;
        	case 2101: 
				// get Focus Info from camera
				bundle = msg.getData();
		        values = bundle.getString("values");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleFocusInfoResult(values);
					}
		        });         	

				break;
			case 2000: 
				// get AUDIO status from camera
				bundle = msg.getData();
		        bval = bundle.getBoolean("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSoundToggleResult(bval);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSoundToggleResult(bval);
					}
		        });         	

				break;
	        case 2100:
				// get EV Info from camera
				bundle = msg.getData();
		        values = bundle.getString("values");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleEvInfoResult(values);
					}
		        });         	

				break;
	        case 2105:
				// get Color Effect Info from camera
				bundle = msg.getData();
		        values = bundle.getString("values");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleColorEffectResult(values);
					}
		        });         	
		        
				break;
        	case 50:		// get choice of settings result from camera
		        bundle = msg.getData();
		        // Settings results carry a String under "result", while the change cases below
		        // carry an int under the same key. A mismatched type reads back as null or 0.
		        result = bundle.getString("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsReceivedResult(result);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsReceivedResult(result);
					}
		        });         	
				
				break;
	        case 513:
				// set Preview Quality to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// All settings-change cases share one callback and are told apart only by
						// this label string.
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Preview Quality", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Preview Quality", val);
					}
		        });         	

				break;
	        case 501:
				// set Record Time to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Record Time", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Record Time", val);
					}
		        });         	

				break;
	        case 56:
				// set Picture Quality to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Picture Quality", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Picture Quality", val);
					}
		        });         	

				break;
	        case 57:
				// set Focus Mode to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Focus Mode", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Focus Mode", val);
					}
		        });         	

				break;
	        case 58:
				// set Flash Mode to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Flash Mode", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Flash Mode", val);
					}
		        });         	

				break;
	        case 500:
				// set Video Size to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Video Size", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Video Size", val);
					}
		        });         	

				break;
	        case 55:
				// set Picture Size to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Picture Size", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Picture Size", val);
					}
		        });         	

				break;
	        case 512:
				// set Preview Size to Camera
				bundle = msg.getData();
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == 0) AppRemoteMode.HandleSettingsChangeResult("Preview Size", val);
						else if (RemoteTarget == 1) AppRemoteSync.HandleSettingsChangeResult("Preview Size", val);
					}
		        });         	

				break;
        }
	}};

	// posts the sending of the prepared folder file list
	private static final Handler SendFolderFilesDataHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			// Posting instead of running inline defers the send until after the current message
			// finishes on this looper.
			new Handler().post(new SendFolderFilesData());
	}};

	// posts the sending of the prepared file data
	private static final Handler SendFileDataHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			new Handler().post(new SendFileData());
	}};

    /**
     * Set by message -999 and checked only by SendFolderFilesData in the code shown here.
     */
    public static boolean CancelRequestAction = false;

    // handle file and folder requests
    public static final Handler FileFolderHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			Handler handler;
			switch (msg.what) {
				// This only raises the flag. Runnables already posted still run and decide for
				// themselves whether to honour it.
				case -999:
					CancelRequestAction = true;
					break;

				// received request to get files list from camera
				case 20:
					handler = new Handler();
					// User-folder mode is checked when each request arrives, so switching modes
					// affects the next request, not one already posted.
					if (Util.isUserFolderMode()) handler.post(new RunFolderFilesSendUserFolder());
					else handler.post(new RunFolderFilesSend());
					break;

				// received request to get one file from camera
				case 21:
					handler = new Handler();
					if (Util.isUserFolderMode()) handler.post(new RunFileSendUserFolder());
					else handler.post(new RunFileSend());
					break;

				// received request to get one file preview (thumbnail) from camera
				case 22:
					handler = new Handler();
					if (Util.isUserFolderMode()) handler.post(new RunFilePreviewSendUserFolder());
					else handler.post(new RunFilePreviewSend());
					break;

				case 90:
					handler = new Handler();
					if (Util.isUserFolderMode()) handler.post(new RunFileRenameSendUserFolder());
					else handler.post(new RunFileRenameSend());
					break;

				case 91:
					handler = new Handler();
					if (Util.isUserFolderMode()) handler.post(new RunFileDeleteSendUserFolder());
					else handler.post(new RunFileDeleteSend());
					break;
			}
		}};

	private static class SendFolderFilesData implements Runnable {
	    @Override
	    public void run() {
			// A cancelled request skips the write but still falls through to the preview-frame
			// request below.
			if (!CancelRequestAction) {
				// Mode 4 never writes the list. Mode 1 writes over Bluetooth without a null check.
				// Any other mode writes over Wi-Fi only when that service exists, otherwise
				// nothing is sent.
				if (AppShared.gConnectionMode != 4) {
					if (AppShared.gConnectionMode == 1) AppCameraMode.BluetoothService.write(AppShared.gFolderFileListData, 0, AppShared.gFolderFileListData.length);
					else if (AppCameraMode.WifiService != null) AppCameraMode.WifiService.write(AppShared.gFolderFileListData, 0, AppShared.gFolderFileListData.length);
				}
			}
			// Runs on every path, whether or not the list was sent.
			MyCameraPreview.RequestPreviewFrame(13);
	    }
	}

}
