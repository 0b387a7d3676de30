/*
 * Routes numbered messages from the camera and remote link services, the camera settings service
 * and the camera preview to the camera, remote, sync and web control screens. It also answers
 * remote requests by writing colon-delimited text lines and binary payloads over Bluetooth or
 * Wi-Fi. Static Handlers read each message's what code and Bundle fields, then either post a
 * Runnable to HandlerActivity's UI thread or post one of the nested runners to their own looper.
 * The runners share static state: FrameData holds the frame being encoded, NewFileData and bos
 * hold file chunks, CancelRequestAction aborts file and folder sends, and
 * AppShared.gDataProcessing marks work in progress. Most replies are a header line ending in CR
 * LF, followed after a short delay by a payload that a second Handler writes, so each header must
 * be sent before its payload.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.PopupWindow;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremote.appx.Shared;
import com.velleren.cameraremote.util.UriUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import net.iharder.Base64;

/**
 * Static message handlers that route camera, remote and settings messages to the UI thread.
 *
 * Static dispatch point between the camera and remote services and the UI. The handlers here are
 * created with the no-argument Handler constructor, so they bind to the looper of the thread that
 * first loads this class.
 *
 * Static holder for the activity, context and Handlers that route camera and connection events.
 * HandlerActivity and HandlerContext must be set before any message that shows UI is handled, or
 * the UI-thread calls throw.
 *
 * These are Runnables that answer remote camera requests. They read the static HandlerContext and
 * HandlerActivity, which must be set before any of them runs.
 */
public class AppHandlers
{
	/**
	 * Popup currently on screen, or null. ClosePopupWindowAndDialog dismisses it and sets it back
	 * to null; DismissPopup and DismissPopupListener dismiss it but leave the reference in place.
	 */
	public static PopupWindow MyPopup = null;
	/**
	 * Raw preview frame taken from msg.obj of camera message 11 or 13. The frame runners read it
	 * and set it back to null in their finally blocks, so a non-null value means a frame is
	 * waiting to be encoded; a newer frame that arrives first simply replaces it.
	 */
	public static byte [] FrameData;
	public static byte [] FrameData2;
	public static byte [] FrameData3;
	public static byte [] RemoteFileListData;
	/**
	 * Context used by the frame, settings and error-toast paths, mainly for resources. It must be
	 * set before any of them run.
	 */
	public static Context HandlerContext = null;
	/**
	 * Every runOnUiThread call in the handlers goes through this activity, so a null here makes
	 * any UI-bound message throw NullPointerException on the handler's thread.
	 */
	public static Activity HandlerActivity = null;
	/**
	 * When non-null, RunFrameDataSend passes each decoded preview bitmap to it before compressing
	 * the frame, so a listener sees every frame that goes through the decoding path.
	 */
	public static MyCameraPreview.Events PreviewEvents = null;
	
	/**
	 * Last decoded preview frame. The preview save runners write it to disk, and on the wear path
	 * NewFrameBitmapWear may point at this same bitmap object rather than a copy.
	 */
	public static Bitmap NewFrameBitmap = null;
	private static BitmapFactory.Options NewFrameBitmapOption = new BitmapFactory.Options();
	/**
	 * Reused output buffer for JPEG encoding. Each encode creates a new stream here and closes it
	 * once its bytes have been taken with toByteArray.
	 */
	public static ByteArrayOutputStream NewFrameBos = null;
	/**
	 * RemoteTarget chooses which screen receives remote callbacks: TARGET_REMOTE goes to
	 * AppRemoteMode and TARGET_SYNC to AppRemoteSync. Any other value makes the remote handlers
	 * post Runnables that call neither. FrameNumber toggles between 1 and 2 on each new-frame
	 * message.
	 */
	public static int FrameNumber = 1, RemoteTarget = 0;
	/**
	 * Target codes stored in RemoteTarget. The handlers in this class only test TARGET_REMOTE and
	 * TARGET_SYNC.
	 */
	public static final int TARGET_REMOTE=0, TARGET_SYNC= 1, TARGET_CAMERA=2, TARGET_WEB=3, TARGET_CAMERA_2= 4, TARGET_REMOTE_2= 5;
	public static final int PopupDuration = 5000;
	/**
	 * States for DialogTaskStatus. DialogTimeoutAsynTask keeps polling only while the status
	 * equals TASK_STARTED, so setting any other state ends its loop at the next 100 ms check.
	 */
	public static final int TASK_NONE=-1, TASK_STARTED=0, TASK_ENDED=1, TASK_ERROR=2;
	// dialog timeout
	public static int DialogTaskStatus = TASK_NONE;


	/////////////// Remote control ///////////////
	public static int RemotefileListCount = 0;
	/**
	 * Frame prepared for the wear device by RunFrameDataSendWear and sent later by
	 * SendPreviewDataWear. It is either NewFrameBitmap itself or a scaled copy of it.
	 */
	public static Bitmap NewFrameBitmapWear = null;
	public static Bitmap TempFrameBitmap = null;
	public static Bitmap NewFrameBitmap2 = null;
	public static Bitmap NewFrameBitmap3 = null;
	/**
	 * Thumbnail and its sampled source bitmap used by the new-photo runners. Both are recycled and
	 * set to null before the runner ends, so they are only valid while a runner is executing.
	 */
	public static Bitmap NewPhotoBitmap = null;
	public static Bitmap TempPhotoBitmap = null;


	/**
	 * Size of every photo thumbnail sent for a new photo or a file preview. The sample-size loops
	 * use these values as their target, and createScaledBitmap stretches the result to exactly
	 * 200x150.
	 */
	static final int PHOTO_WIDTH = 200;
	static final  int PHOTO_HEIGHT = 150;
	
	/**
	 * Camera side BluetoothService message handler. Route the message to appropriate handler
	 */
	public static final Handler BluetoothHandlerCamera = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{  
			// On the camera side only codes 1 (state change), 4 (device name), 5 (toast) and 6
			// (Wi-Fi client name) are handled; every other code falls to the empty default.
			switch (msg.what)
			{
			case 4: // device name
				// The value is copied into a final local before posting, because the Looper
				// recycles the Message once handleMessage returns, and the Runnable runs later on
				// the UI thread.
				final String connected_device = msg.getData().getString("device_name");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						AppCameraMode.HandleNewDeviceConnected(connected_device);
					}
				});
				break;
			case 5: // toast
				final String toastmsg = msg.getData().getString("toast");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						AppCameraMode.HandleToastMessage(toastmsg);
					}
				});
				break;
			case 6: // wifi client connected
				final String connected_wifi = msg.getData().getString("wifi_name");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						AppCameraMode.HandleNewWifiClientConnected(connected_wifi);
					}
				});
				break;
			case 1: // connection state change
				// Any progress dialog or popup is closed before the new state is examined, so the
				// connecting dialog does not stay up whichever state arrives.
				ClosePopupWindowAndDialog();
				Bundle b = msg.getData();
				// Bundle.getInt returns 0 for a missing key, so a message without a "state" entry
				// is handled as state 0 (none), and one without "mode" matches neither branch of
				// the mode checks.
				int state = b.getInt("state");
				int mode = b.getInt("mode");

				// state: 0 none, 1 listen, 2 connecting, 3 connected; mode: 1 bluetooth, 2 wifi
				switch (state)
				{
				// Disconnected: the mode chooses the Wi-Fi or the Bluetooth callback. A mode other
				// than 1 or 2 posts no callback and only resets the dialog status below.
				case 0 : 
					if(mode==2)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								AppCameraMode.HandleWifiDisconnected();
							}
						});
					}
					else if(mode==1)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								AppCameraMode.HandleBluetoothDisconnected();
							}
						});
					}
					// The camera side resets the dialog status fields kept by the remote and sync
					// screens, not the DialogTaskStatus of this class.
					AppRemoteMode.DialogTaskStatus = TASK_NONE;
					AppRemoteSync.DialogTaskStatus = TASK_NONE;
					break;
				case 1 :
					HandlerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							AppCameraMode.HandleConnectionListening();
						}
					});
					break;
				// Connecting marks the dialog tasks of both screens as started. No UI callback is
				// posted for this state.
				case 2 : 
					AppRemoteMode.DialogTaskStatus = TASK_STARTED;
					AppRemoteSync.DialogTaskStatus = TASK_STARTED;
					break;
				case 3 : 
					// A connected state with a mode other than 1 or 2 posts nothing but still
					// resets both dialog statuses.
					if(mode==2)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								AppCameraMode.HandleWifiConnected();
							}
						});
					}
					else if(mode==1)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								AppCameraMode.HandleBluetoothConnected();
							}
						});
					}
					AppRemoteMode.DialogTaskStatus = TASK_NONE;
					AppRemoteSync.DialogTaskStatus = TASK_NONE;
					break;
				// Any state outside 0 to 3, including negative values, goes to the generic
				// connection-state callback.
				default:
					HandlerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							AppCameraMode.HandleDefaultConnectionState();
						}
					});
					break;
				}
				break;			
			default:
				break;
			}
		}
	};

	/**
	 * Remote side BluetoothService message handler. Route the message to appropriate handler
	 */
	public static final Handler BluetoothHandlerRemote = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{  
			// Uses the same state and mode codes as the camera side, plus codes for frames, files,
			// photos, video and status. Each UI callback tests RemoteTarget inside run(), so the
			// target in effect when the UI thread runs the Runnable decides the screen, not the
			// target in effect when the message arrived.
			switch (msg.what)
			{
			case 4: // device name
				final String connected_device = msg.getData().getString("device_name");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// With RemoteTarget set to a value other than TARGET_REMOTE or
						// TARGET_SYNC, the name is dropped without error.
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleConnectedDeviceName(connected_device);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleConnectedDeviceName(connected_device);
						}
					}
				});
				break;
			case 5: // toast
				final String toastmsg = msg.getData().getString("toast");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleToastMessage(toastmsg);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleToastMessage(toastmsg);
						}
					}
				});
				break;
			case 1: // connection state change
				// As on the camera side, any open dialog or popup is closed before the new state
				// is handled.
				ClosePopupWindowAndDialog();

				Bundle b = msg.getData();
				int state = b.getInt("state");
				int mode = b.getInt("mode");

				// state: 0 none, 1 listen, 2 connecting, 3 connected; mode: 1 bluetooth, 2 wifi
				switch (state)
				{
				case 0 : 
					// Mode 1 is tested first here and mode 2 second; since mode holds a single
					// value, at most one disconnect callback is posted.
					if(mode==1)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if(RemoteTarget==TARGET_REMOTE)
								{
									AppRemoteMode.HandleBluetoothDisconnected();
								}
								else if(RemoteTarget==TARGET_SYNC)
								{
									AppRemoteSync.HandleBluetoothDisconnected();
								}
							}
						});
					}
					else if(mode==2)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if(RemoteTarget==TARGET_REMOTE)
								{
									AppRemoteMode.HandleWifiDisconnected();
								}
								else if(RemoteTarget==TARGET_SYNC)
								{
									AppRemoteSync.HandleWifiDisconnected();
								}
							}
						});
					}
					// Unlike the camera side, this resets this class's own DialogTaskStatus, the
					// field DialogTimeoutAsynTask polls, together with the sync screen's.
					DialogTaskStatus = TASK_NONE;
					AppRemoteSync.DialogTaskStatus = TASK_NONE;
					break;
				case 1 :
					HandlerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							if(RemoteTarget==TARGET_REMOTE)
							{
								AppRemoteMode.HandleConnectionListening();
							}
							else if(RemoteTarget==TARGET_SYNC)
							{
								AppRemoteSync.HandleConnectionListening();
							}
						}
					});
					break;
				case 2 : 
					// Setting TASK_STARTED here is what lets a DialogTimeoutAsynTask started for
					// the connection attempt keep polling.
					DialogTaskStatus = TASK_STARTED;
					AppRemoteSync.DialogTaskStatus = TASK_STARTED;
					break;
				case 3 : 
					// The two mode checks are separate ifs rather than else-if, but mode holds a
					// single value, so at most one connected callback is posted.
					if(mode==2)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if(RemoteTarget==TARGET_REMOTE)
								{
									AppRemoteMode.HandleWifiConnected();
								}
								else if(RemoteTarget==TARGET_SYNC)
								{
									AppRemoteSync.HandleWifiConnected();
								}
							}
						});
					}
					if(mode==1)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if(RemoteTarget==TARGET_REMOTE)
								{
									AppRemoteMode.HandleBluetoothConnected();
								}
								else if(RemoteTarget==TARGET_SYNC)
								{
									AppRemoteSync.HandleBluetoothConnected();
								}
							}
						});
					}
					DialogTaskStatus = TASK_NONE;
					AppRemoteSync.DialogTaskStatus = TASK_NONE;
					break;
				default:
					HandlerActivity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							if(RemoteTarget==TARGET_REMOTE)
							{
								AppRemoteMode.HandleDefaultConnectionState();
							}
							else if(RemoteTarget==TARGET_SYNC)
							{
								AppRemoteSync.HandleDefaultConnectionState();
							}
						}
					});
					break;
				}
				break;			
			// New frame: the target's display handler is only sent message 0 when it has none
			// pending, so a burst of frame notifications folds into one redraw instead of queueing
			// one per frame.
			case 9: // new frame
				if(RemoteTarget==TARGET_REMOTE)
				{
					if(!AppRemoteMode.DisplayNewFrameHandler.hasMessages(0)){
						AppRemoteMode.DisplayNewFrameHandler.sendEmptyMessage(0);
					}
				}
				else if(RemoteTarget==TARGET_SYNC)
				{
					if(!AppRemoteSync.DisplayNewFrameHandler.hasMessages(0)){
						AppRemoteSync.DisplayNewFrameHandler.sendEmptyMessage(0);
					}
				}
				// FrameNumber cycles 1, 2, 1, 2: from 2 the increment gives 3, which is reset to
				// 1.
				FrameNumber++;
				if(FrameNumber>2) FrameNumber=1;
				break;
			case 26: // file contents received
				// A received length of exactly 0 is changed to -1 before the UI callback is
				// posted; any other length is left as it was.
				if(AppShared.FileReceivedLength==0) AppShared.FileReceivedLength=-1;
				final int file_result = msg.getData().getInt("result");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleFileContentsReceived(file_result);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleFileContentsReceived(file_result);
						}
					}
				});
				break;
			case 22: // file preview received (AppHandlers.NewPhotoBitmap)
				// Only the remote screen handles file previews; with TARGET_SYNC the result is
				// dropped.
				final int preview_result = msg.getData().getInt("result");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleFilePreviewReceived(preview_result);
						}
					}
				});
				break;
			case 30: // file data receiving status
				// This case calls the screens directly on the handler's thread instead of through
				// runOnUiThread, so the callbacks must be safe to run on whatever thread owns this
				// handler's looper.
				if(RemoteTarget==TARGET_REMOTE)
				{
					AppRemoteMode.HandleFileDataReceivingStatus();
				}
				else if(RemoteTarget==TARGET_SYNC)
				{
					AppRemoteSync.HandleFileDataReceivingStatus();
				}
				break;
			case 14: // photo taken
				// As with file contents, a photo result clears a zero received length to -1 before
				// the screen sees it.
				if(AppShared.FileReceivedLength==0) AppShared.FileReceivedLength=-1;
				final int photo_result = msg.getData().getInt("result");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandlePhotoActionResult(photo_result);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandlePhotoActionResult(photo_result);
						}
					}
				});
				break;
			case 25: // folder files list
				// The "result" int is passed through as is; what its values mean is decided by the
				// screen callbacks.
				final int folderlist_result = msg.getData().getInt("result");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleFolderFilesListReceived(folderlist_result);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleFolderFilesListReceived(folderlist_result);
						}
					}
				});
				break;
			case 101: // wifi info
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleWifiInfoReceived();
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleWifiInfoReceived();
						}
					}
				});
				break;
			case 6: // connected wifi name
				final String connected_wifi = msg.getData().getString("wifi_name");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleConnectedWifiName(connected_wifi);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleConnectedWifiName(connected_wifi);
						}
					}
				});
				break;
			case 2104: // battery and disk status
				// Bundle keys: "result" holds available disk, "result2" the battery percent and
				// "result3" the charging flag. Only the remote screen shows them.
				Bundle battery_disk = msg.getData();
				final int disk_available = battery_disk.getInt("result");
				final int battery_percent = battery_disk.getInt("result2");
				final boolean batt_charging = battery_disk.getBoolean("result3");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleBatteryDiskStatusReceived(disk_available,battery_percent, batt_charging);
						}
					}
				});
				break;
			case 36: // video action result
				// Video results get the same zero-length reset as photos and files. "result2"
				// carries the seconds value passed to the screen with the result.
				if(AppShared.FileReceivedLength==0) AppShared.FileReceivedLength=-1;
				Bundle video_data = msg.getData();
				final int video_result = video_data.getInt("result");
				final int video_seconds = video_data.getInt("result2");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleVideoActionResult(video_result,video_seconds);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleVideoActionResult(video_result,video_seconds);
						}
					}
				});
				break;
			case 99: // file action result
				// The result is also stored in AppShared.gFileActionResult before the UI callback
				// is posted, so the last file action outcome can be read outside the callbacks.
				final int fileActionResult = AppShared.gFileActionResult = msg.getData().getInt("result");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleFileActionResult(fileActionResult);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleFileActionResult(fileActionResult);
						}
					}
				});
				break;
			default:
				break;
			}
		}
	};

	/**
	 * CameraSettingsService message handler
	 */
	public static final Handler CameraSettingsHandlerCamera = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{  
			// msg.what is the setting code requested by the remote. The eight parameter codes
			// share one path that applies the value and replies SETTINGSRESULT with the same code.
			// Values arrive as the string "settingvalue", which is null when the key is absent.
			switch (msg.what)
			{
			// 1001 switches between cameras. HandleSettingsRequest gives a settings request for
			// 1001 the same treatment.
			case 1001: 
				HandleChangeCamera();
				break;
			case 55:
			case 56:
			case 57:
			case 58:
			case 500:
			case 501:
			case 512:
			case 513:
				// msg.what is passed through as the setting code, so SettingsChangeSendResult's
				// branch choice and its reply code are the same number the remote sent.
				HandleSetCameraParameter(msg.what, msg.getData().getString("settingvalue"));
				break;
			case 2000: 
				// The runner built for this request is not given the value; the new sound state
				// comes from AppCameraMode.HandleToggleSoundRequest.
				HandleSoundToggleRequest(msg.getData().getString("settingvalue"));
				break;
			case 90: 
				HandleGpsStatusRequest(msg.getData().getString("settingvalue"));
				break;
			case 77: 
				HandleGpsToggleRequest(msg.getData().getString("settingvalue"));
				break;
			case 73: 
				HandleCameraZoomRequest(msg.getData().getString("settingvalue"));
				break;
			case 76: 
				HandleCameraZoomToggleRequest(msg.getData().getString("settingvalue"));
				break;
			case 50: 
				HandleSettingsRequest(msg.getData().getString("settingvalue"));
				break;
			case 2100: 
				// Info requests take no value; their runners gather the data on the camera and
				// reply with a text line.
				HandleEvInfoRequest();
				break;
			case 2101:
				HandleFocusInfoRequest();
				break;
			case 2102: 
				HandleFocusPositionSetRequest(msg.getData().getString("settingvalue"));
				break;
			case 2103: 
				HandleEvSetRequest(msg.getData().getString("settingvalue"));
				break;
			case 2105: 
				HandleColorEffectRequest();
				break;
			case 2106: 
				HandleColorEffectSetRequest(msg.getData().getString("settingvalue"));
				break;
			default:
				break;
			}
		}
	};

	// handle responses from camera
	public final static Handler CameraSettingsHandlerRemote = new Handler() {
		@Override public void handleMessage(Message msg) {
            // Each final local is assigned at most once on any path through the switch, which lets
            // every case's Runnable capture the value it read.
            Bundle bundle = null;
        	final String result;
        	final int val;
        	final boolean bval;
        	final String values;
			// Codes mirror the requests handled by CameraSettingsHandlerCamera. Each reply is read
			// from the Bundle on this thread and handed to the remote or sync screen on the UI
			// thread.
			switch (msg.what) {
        	case 90: 
				// get GPS status from camera
		        bundle = msg.getData();
		        // getBoolean returns false when "result" is missing, so an incomplete reply reads
		        // as GPS off.
		        bval = bundle.getBoolean("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// GPS status is shown only by the remote screen; with TARGET_SYNC the
						// value is dropped.
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleGpsStatusResult(bval);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleZoomToggleResult(bval);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleZoomToggleResult(bval);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleGpsToggleResult(bval);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleGpsToggleResult(bval);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleZoomChangeResult(val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleZoomChangeResult(val);
					}
		        });         	

				break;
        	case 2101: 
				// get Focus Info from camera
				bundle = msg.getData();
		        // "values" is read as a string; a missing key gives null, which is passed to the
		        // focus callback as is.
		        values = bundle.getString("values");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleFocusInfoResult(values);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSoundToggleResult(bval);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSoundToggleResult(bval);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleEvInfoResult(values);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleColorEffectResult(values);
					}
		        });         	
		        
				break;
        	case 50:		// get choice of settings result from camera
		        bundle = msg.getData();
		        // The settings reply is a single string, the whole CAMERASETTINGS payload as the
		        // Bundle holds it, handed to either screen unchanged.
		        result = bundle.getString("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsReceivedResult(result);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsReceivedResult(result);
					}
		        });         	
				
				break;
	        case 513:
				// set Preview Quality to Camera
				bundle = msg.getData();
		        // Setting-change replies carry an int status under "result"; a missing key reads
		        // as 0.
		        val = bundle.getInt("result");
		        HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The label passed to the screen is fixed by the case, so the same
						// callback can report any setting; each of the following cases differs
						// only in code and label.
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Preview Quality", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Preview Quality", val);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Record Time", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Record Time", val);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Picture Quality", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Picture Quality", val);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Focus Mode", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Focus Mode", val);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Flash Mode", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Flash Mode", val);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Video Size", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Video Size", val);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Picture Size", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Picture Size", val);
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
						if (RemoteTarget == TARGET_REMOTE) AppRemoteMode.HandleSettingsChangeResult("Preview Size", val);
						else if (RemoteTarget == TARGET_SYNC) AppRemoteSync.HandleSettingsChangeResult("Preview Size", val);
					}
		        });         	

				break;
        }
	}};

	// posts the sending of the prepared file data
	private static final Handler SendFileDataHandler = new Handler() {
		// Posts SendFileData to the looper of the thread running this handler, so the chunked
		// write runs on a later looper pass, after the current message has been handled.
		@Override public void handleMessage(Message msg) {
			new Handler().post(new SendFileData());
	}};

    /**
     * Set by message -999 and checked by the file and folder sends; each clears it when it starts.
     */
    public static boolean CancelRequestAction = false;

    // handle file and folder requests
    public static final Handler FileFolderHandler = new Handler() {
		// Each request code picks the plain-file or the user-folder runner by
		// Util.isUserFolderMode at the moment the message is handled, so switching modes between
		// the request and its handling changes which storage is read.
		@Override public void handleMessage(Message msg) {
			Handler handler;
			switch (msg.what) {
				// Cancel only raises the flag. A running file or folder send checks it between
				// bytes and chunks, and each runner clears it when it starts and again in its
				// finally block, so a cancel sent before a runner starts is cleared by it.
				case -999:
					CancelRequestAction = true;
					break;

				// received request to get files list from camera
				case 20:
					handler = new Handler();
					// The runner is posted rather than run inline, so the folder listing starts
					// after this message has returned.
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

				// Code 90 here means rename, while on the settings handlers the same number means
				// GPS status; the two handlers have separate code spaces.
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

    /**
     * NV21 wrapper built over the camera's preview buffer when the buffered encode path is used.
     */
    public static YuvImage NewFrameYuv = null;
    /**
     * FrameSendEnd marks the end of the last send. RunFrameDataSend throttles against it using
     * AppShared.PreviewFrameRate in milliseconds, and RunFrameDataSendWeb uses the upload interval
     * in seconds.
     */
    public static long FrameSendStart = System.currentTimeMillis();
    public static long FrameSendEnd = System.currentTimeMillis();

    /**
     * Starts the device picker with request code 1. The chosen device is delivered to
     * HandlerActivity's onActivityResult, so that activity must handle request code 1.
     */
    public static void ShowDeviceListActivity(){
        Intent serverIntent = new Intent(HandlerContext, DeviceListActivity.class);
        HandlerActivity.startActivityForResult(serverIntent, 1);
    }

    /**
     * Any message saves the current NewFrameBitmap as a JPEG named by timestamp. The user-folder
     * variant writes through a DocumentFile and the content resolver instead of a file path.
     */
    public static final Handler PreviewSaveHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final Handler MainHandler = new Handler();
            if(Util.isUserFolderMode()){
                final PreviewSaveRunUserFolder runSave = new PreviewSaveRunUserFolder();
                MainHandler.post(runSave);
            }
            else {
                final PreviewSaveRun runSave = new PreviewSaveRun();
                MainHandler.post(runSave);
            }
        }
    };

    /**
     * JPEG quality kept as text. The frame runners parse it with Integer.parseInt, so a
     * non-numeric value makes them fail at the parse and the frame is not sent.
     */
    public static String PreviewQualityPref = "25";

    /**
     * Hands a focus position received from the remote to the camera screen on its UI thread. It
     * goes through AppCameraMode.mActivity rather than HandlerActivity, so that field must be set
     * for the request to apply.
     */
    private static class FocusPositionSet implements Runnable {
        public String FocusPosition;
        @Override
        public void run() {
            try {
                AppCameraMode.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandleRemoteFocusChangeRequest(FocusPosition);
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Replies FOCUSINFO:::values::: with CR LF, using the focus data the camera screen supplies.
     * Any exception, including a missing service, is only printed, and auto-feed is left off.
     */
    private static class FocusInfoSend implements Runnable {
        private final String header = "FOCUSINFO:::";
        private String values;

        @Override
        public void run(){
            try{
                values = AppCameraMode.GetFocusInfoData();
                String msgString =  header + values + ":::\r\n";
                byte[] data = msgString.getBytes();
                // connection mode 4 is wear, 1 is bluetooth, anything else is wifi
                if(AppShared.gConnectionMode != 4) {
                    if(AppShared.gConnectionMode == 1)
                    {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else{
                        AppCameraMode.WifiService.write(data);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches camera events by msg.what. Every branch returns except the code 11 toast branch,
     * which falls through into the frame branch, and the last branch, 102.
     */
    public static final Handler CameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgID = msg.what;

            // Writes only CR LF on the active link. Wear mode (4) sends nothing, and Wi-Fi is
            // skipped when its service is null.
            if(msgID == -9999){
                final byte[] data = "\r\n".getBytes();
                final Handler msgHandler = new Handler();
                msgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(AppShared.gConnectionMode != 4){
                            if(AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(data);
                            }
                            else if(AppCameraMode.WifiService != null){
                                AppCameraMode.WifiService.write(data);
                            }
                        }
                    }
                });
                return;
            }

            // arg1 carries the capture result: 8 for success, 11 or 12 for failure; any other
            // value is ignored.
            if(msgID == 7){
                int result_id = msg.arg1;

                if(result_id == 8){
                    final String msgString = "PHOTORESULT:::" + String.valueOf(8) + ":::\r\n";
                    final byte[] data = msgString.getBytes();

                    // The PHOTORESULT line is posted first and the thumbnail runner 400 ms later
                    // on the same handler, so the remote receives the result before the
                    // thumbnail's DATASTART header.
                    final Handler MainHandler = new Handler();
                    final Runnable InformCaptureSuccess = new Runnable() {
                        public void run() {
                            if (AppShared.gConnectionMode == 4) {
                                AppCameraMode.sendMessageToWear(msgString);
                            } else if (AppShared.gConnectionMode == 1) {
                                if(AppCameraMode.BluetoothService != null) AppCameraMode.BluetoothService.write(data);
                            } else {
                                if(AppCameraMode.WifiService != null) AppCameraMode.WifiService.write(data);
                            }
                        }
                    };
                    MainHandler.post(InformCaptureSuccess);

                    // The thumbnail is only prepared when a remote is connected; the success line
                    // above is posted in any case.
                    if(AppCameraMode.IsConnected()) {
                        if(Util.isUserFolderMode()){
                            final RunNewPhotoFrameSendUserFolder runSend = new RunNewPhotoFrameSendUserFolder();
                            MainHandler.postDelayed(runSend, 400);
                        }
                        else {
                            final RunNewPhotoFrameSend runSend = new RunNewPhotoFrameSend();
                            MainHandler.postDelayed(runSend, 400);
                        }
                    }
                }
                else if(result_id == 11 || result_id == 12){
                    String msgString = "PHOTORESULT:::" + String.valueOf(result_id) + ":::\r\n";
                    byte[] data = msgString.getBytes();
                    // Failure results are written at once, not posted, and need no thumbnail; in
                    // mode 1 this assumes a Bluetooth service exists.
                    if(AppShared.gConnectionMode == 4){
                        AppCameraMode.sendMessageToWear(msgString);
                    }
                    else if(AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else if(AppCameraMode.WifiService != null){
                        AppCameraMode.WifiService.write(data);
                    }
                }
                return;
            }

            // Code 11 turns auto-feed off and shows the camera error toast, then also runs the
            // frame branch below with the frame held in msg.obj.
            if (msgID == 11) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandleToastMessage(HandlerContext.getResources().getString(R.string.info_camera_error));
                    }
                });
            }

            if (msgID == 11 || msgID == 13) {
                // FrameData is a shared static. A frame that arrives before the previous runner
                // has read it replaces it, and the runner clears it when done.
                FrameData = (byte[])msg.obj;

                if(FrameData != null) {
                    final Handler MainHandler = new Handler();
                    // Wear mode decodes and scales the frame for the watch; every other mode uses
                    // the full encoder and the DATASTART protocol.
                    if(AppShared.gConnectionMode == 4){
                        final RunFrameDataSendWear runData = new RunFrameDataSendWear();
                        MainHandler.post(runData);
                    }
                    else {
                        final RunFrameDataSend runData = new RunFrameDataSend();
                        MainHandler.post(runData);
                    }
                }
                return;
            }

            // arg1 is the video event: 11, 32, 33 and 35 are forwarded as VIDEORESULT, 31 only
            // updates the local dialog, and 34 is the recording tick with the elapsed seconds in
            // arg2.
            if(msgID == 30) {
                int error_id = msg.arg1;
                if(error_id == 11 || error_id == 32 || error_id == 33 || error_id == 35){
                    String msgString = "VIDEORESULT:::" + String.valueOf(error_id) + ":::\r\n";
                    byte[] data = msgString.getBytes();

                    if (AppShared.gConnectionMode == 4) {
                        AppCameraMode.sendMessageToWear(msgString);
                    } else if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(data);
                    } else if (AppCameraMode.WifiService != null) {
                        AppCameraMode.WifiService.write(data);
                    }
                }

                if(error_id == 31) {
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppCameraMode.HandlerDialogMessage(31, "Video recording stopped.");
                        }
                    });
                }

                if(error_id == 34){
                    int seconds = msg.arg2;
                    String msgString = "VIDEORESULT:::" + String.valueOf(34) + ":::" + String.valueOf(seconds) + ":::\r\n";
                    byte[] data = msgString.getBytes();

                    // With neither service created there is no link, so the tick is dropped and
                    // the local dialog is not updated either.
                    if (AppCameraMode.BluetoothService == null && AppCameraMode.WifiService == null)return;

                    if (AppShared.gConnectionMode == 4) {
                        AppCameraMode.sendMessageToWear(msgString);
                    } else if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(data);
                        // Each recording tick sent over Bluetooth or Wi-Fi also sends a battery
                        // and disk report.
                        AppHandlers.SendBatteryAndDiskStatus();
                    } else if (AppCameraMode.WifiService != null) {
                        AppCameraMode.WifiService.write(data);
                        AppHandlers.SendBatteryAndDiskStatus();
                    }

                    String VideoStatus = "Video recording...";
                    // Seconds are shown as mm:ss: 125 gives 125/60 = 2 and 125%60 = 5, so the text
                    // reads "(02:05)". A negative value keeps the plain text.
                    if (seconds >= 0) VideoStatus = "Video recording (" + String.format("%02d:%02d", seconds / 60, seconds % 60) + ")";
                    final String ProgressText = VideoStatus;

                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppCameraMode.HandlerDialogMessage(34, ProgressText);
                        }
                    });
                }
                return;
            }

            // Maps a local video status in arg1 to dialog text. Codes other than 31 to 35 leave
            // the text null, and nothing is shown.
            if(msgID == 35) {
                final int AppVideoStatus = msg.arg1;
                String VideoStatus = null;
                if (AppVideoStatus == 31) {
                    VideoStatus = "Video recording stopped.";
                } else if (AppVideoStatus == 32) {
                    VideoStatus = "Video is ready for recording.";
                } else if (AppVideoStatus == 33) {
                    VideoStatus = "Error occurred, please try again.";
                } else if (AppVideoStatus == 34) {
                    int seconds = msg.arg2;
                    VideoStatus = "Video recording...";
                    if (seconds >= 0) VideoStatus = "Video recording (" + String.format("%02d:%02d", seconds / 60, seconds % 60) + ")";
                } else if (AppVideoStatus == 35) {
                    VideoStatus = "Video saved successfully.";
                }

                if (VideoStatus != null) {
                    final String ErrorMessage = VideoStatus;
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AppCameraMode.HandlerDialogMessage(AppVideoStatus, ErrorMessage);
                        }
                    });
                }
                return;
            }

            // Stops auto-feed and, while a preview exists, asks the helper to record video with
            // code 30. Without a preview, auto-feed stays off.
            if(msgID == 300) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (AppShared.AppPreview != null) {
                            MyCameraHelper.RequestVideoRecord(30);
                        }
                    }
                });
                return;
            }

            // A "cancel" entry in the Bundle cancels a pending capture. Without it, a capture is
            // requested with code 7, the number the capture-result branch above handles. With no
            // preview in either case, auto-feed is turned back on instead.
            if(msgID == 700) {
                Object cancel = msg.getData().get("cancel");
                if(cancel != null) {
                    int iPass = (Integer) cancel;
                    MyCameraPreview.AutoFeed = false;
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(AppShared.AppPreview != null){
                                MyCameraHelper.RequestPhotoTakeCancel();
                            }
                            else{
                                MyCameraPreview.AutoFeed = true;
                            }
                        }
                    });
                }
                else{
                    MyCameraPreview.AutoFeed = false;
                    HandlerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(AppShared.AppPreview != null)  {
                                MyCameraHelper.RequestPhotoTake(7);
                            }
                            else{
                                MyCameraPreview.AutoFeed = true;
                            }
                        }
                    });
                }
                return;
            }

            // These codes only stop auto-feed; nothing is sent and no UI runs.
            if(msgID == 100002 || msgID == 21) {
                MyCameraPreview.AutoFeed = false;
                return;
            }

            if(msgID == 15) {
                final int AppPhotoStatus = msg.arg1;
                // Statuses other than 8, 11 and 12 still reach the dialog, with empty text.
                String PhotoStatus = "";
                if (AppPhotoStatus == 8) {
                    PhotoStatus = "Photo saved successfully.";
                } else if (AppPhotoStatus == 11 || AppPhotoStatus == 12) {
                    PhotoStatus = "Error occurred, please try again.";
                }
                final String ErrorMessage = PhotoStatus;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandlerDialogMessage(AppPhotoStatus, ErrorMessage);
                    }
                });
                return;
            }

            // Preview switched off: auto-feed stops and the toggle is unchecked on the UI thread.
            if(msgID == 16) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.SetCameraPreviewStatus(false);
                        AppCameraMode.chkToggleCamera.setChecked(false);
                    }
                });
                return;
            }

            // Preview switched on. SettingsChangeSendResult also sends this code after a preview
            // size change has reinitialised the camera.
            if(msgID == 20) {
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.SetCameraPreviewStatus(true);
                        AppCameraMode.chkToggleCamera.setChecked(true);
                    }
                });
                return;
            }

            if(msgID == 101) {
                final Handler MainHandler = new Handler();
                // The Wi-Fi info reply is posted 200 ms later on this looper instead of being
                // written here.
                MainHandler.postDelayed(new RunWifiInfoSend(), 200);
                return;
            }

            if(msgID == 102) {
                // Auto-feed is turned on before the services restart on the UI thread; as the last
                // branch it needs no return.
                MyCameraPreview.AutoFeed = true;

                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppCameraMode.HandleRestartServices();
                    }
                });
            }
        }
    };

    /**
     * Smaller dispatcher for the web control screen: frames go to RunFrameDataSendWeb, which
     * uploads them instead of writing to a link, and the UI calls go to AppWebControlMode.
     */
    public static final Handler CameraHandlerWeb = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgID = msg.what;

            if (msgID == 11) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppWebControlMode.HandleToastMessage(HandlerContext.getResources().getString(R.string.info_camera_error));
                    }
                });
            }

            if (msgID == 11 || msgID == 13) {
                // Same sharing rule as the camera handler: the frame waits in FrameData until the
                // web runner reads and clears it.
                FrameData = (byte[])msg.obj;

                if(FrameData != null) {
                    final Handler MainHandler = new Handler();
                    final RunFrameDataSendWeb runData = new RunFrameDataSendWeb();
                    MainHandler.post(runData);
                }
                return;
            }

            if(msgID == 16) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppWebControlMode.SetCameraPreviewStatus(false);
                        AppWebControlMode.chkToggleCamera.setChecked(false);
                    }
                });
                return;
            }

            // Web captures use RequestPhotoTakeWeb with code 7 and depend on
            // AppWebControlMode.AppPreview rather than AppShared.AppPreview.
            if(msgID == 700) {
                MyCameraPreview.AutoFeed = false;
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(AppWebControlMode.AppPreview != null)  {
                            MyCameraHelper.RequestPhotoTakeWeb(7);
                        }
                        else{
                            MyCameraPreview.AutoFeed = true;
                        }
                    }
                });
                return;
            }

            if(msgID == 100002 || msgID == 21) {
                MyCameraPreview.AutoFeed = false;
                return;
            }

            if(msgID == 20) {
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppWebControlMode.SetCameraPreviewStatus(true);
                        AppWebControlMode.chkToggleCamera.setChecked(true);
                    }
                });
            }
        }
    };

    /**
     * Handler used for popup timing. DismissPopupListener and DismissPopup set it to null, so code
     * that posts to it must check it first.
     */
    public static Handler MyPopupHandler = new Handler();

    /**
     * Dismisses the popup on click and drops MyPopupHandler. MyPopup keeps its reference.
     */
    public static View.OnClickListener DismissPopupListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(MyPopup != null) MyPopup.dismiss();
            MyPopupHandler = null;
        }
    };

    /**
     * The runner is posted rather than run inline, so the settings message returns before the
     * camera parameter is applied and the SETTINGSRESULT reply is written.
     */
    private static void HandleSetCameraParameter(final int WhichParam, String ParamValue){
        final SettingsChangeSendResult runSet = new SettingsChangeSendResult();
        runSet.WhichSetting = WhichParam;
        runSet.SettingValue = ParamValue;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSet);
    }

    /**
     * ZoomMode is passed through unparsed; SetCameraZoom interprets it, and the runner replies
     * with the level it returns.
     */
    public static void HandleCameraZoomRequest(String ZoomMode){
        final ZoomChangeSendResult runSend = new ZoomChangeSendResult();
        runSend.ZoomMode = ZoomMode;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    public static void HandleCameraZoomToggleRequest(String CameraZoom){
        final ZoomToggleSendResult runSend = new ZoomToggleSendResult();
        runSend.CameraZoom = CameraZoom;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    /**
     * The runner is not given CameraSound; it replies with the state
     * AppCameraMode.HandleToggleSoundRequest returns.
     */
    public static void HandleSoundToggleRequest(String CameraSound){
        final SoundToggleSendResult runSend = new SoundToggleSendResult();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    public static void HandleGpsStatusRequest(String CameraGps){
        final GpsStatusSend runSend = new GpsStatusSend();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    /**
     * The target state is decided inside the runner as the inverse of AppShared.gSaveLocation, not
     * from CameraGps.
     */
    public static void HandleGpsToggleRequest(String CameraGps){
        final GpsToggleSendResult runSend = new GpsToggleSendResult();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    /**
     * settingType must be a decimal integer. Integer.parseInt throws NumberFormatException
     * otherwise, and this method does not catch it, so the exception reaches the handler.
     */
    private static void HandleSettingsRequest(final String settingType){
        final SettingsRequestSend runSend = new SettingsRequestSend();
        runSend.WhichSetting = settingType;

        // setting 1001 switches the camera instead of sending settings
        if(Integer.parseInt(runSend.WhichSetting) == 1001){
             HandlerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AppCameraMode.HandleChangeCamera();
                }
             });
        }
        else {
            final Handler MainHandler = new Handler();
            MainHandler.post(runSend);
        }
    }

    /**
     * The camera switch always runs on the UI thread, through HandlerActivity.
     */
    private static void HandleChangeCamera(){
        HandlerActivity.runOnUiThread(new Runnable() {
            public void run() {
                AppCameraMode.HandleChangeCamera();
            }
        });
    }

    /**
     * Auto-feed is stopped before the focus data is gathered, and FocusInfoSend does not turn it
     * back on.
     */
    private static void HandleFocusInfoRequest() {
        MyCameraPreview.AutoFeed = false;
        final FocusInfoSend runSend = new FocusInfoSend();
        final Handler MainHandler = new Handler();
        MainHandler.post(runSend);
    }

    /**
     * The position string is handed on unparsed; AppCameraMode interprets it.
     */
    private static void HandleFocusPositionSetRequest(String FocusPosition) {
        final FocusPositionSet runSet = new FocusPositionSet();
        runSet.FocusPosition = FocusPosition;
        final Handler MainHandler = new Handler();
        MainHandler.post(runSet);
    }

    // image save
    public static String CurrentPreviewRecordFolder = "";

    /**
     * Progress dialog that ClosePopupWindowAndDialog and DialogTimeoutAsynTask dismiss.
     */
    public static ProgressDialog MyProgress = null;
    // remote send message
    private static String delay_message;
    /**
     * Hold the arguments of the last SendRemoteMessageDelayedRun call. A second call before the
     * first delay ends overwrites them, so both posted runs then send the second message.
     */
    private static BluetoothServiceSync delay_bluetooth;
    private static WifiServiceSync delay_wifi;

    private static void HandleEvSetRequest(String value)
    {
        // The EV value is applied on a later looper pass; unlike the info requests, auto-feed is
        // not touched.
        EvSet set = new EvSet();
        set.Ev = value;
        new Handler().post(set);
    }

    private static void HandleEvInfoRequest()
    {
        // Auto-feed stays off after the EV info reply, as EvInfoSend does not restart it.
        MyCameraPreview.AutoFeed = false;
        EvInfoSend send = new EvInfoSend();
        new Handler().post(send);
    }

    private static void HandleColorEffectRequest()
    {
        // Color effect info also leaves auto-feed off; ColorEffectSet is the runner that turns it
        // back on.
        MyCameraPreview.AutoFeed = false;
        ColorEffectSend send = new ColorEffectSend();
        new Handler().post(send);
    }

    private static void HandleColorEffectSetRequest(String value)
    {
        ColorEffectSet set = new ColorEffectSet();
        set.ColorEffect = value;
        new Handler().post(set);
    }

    /**
     * For type 55 the result is "SETTINGSREQUEST:::55:::" followed by CR LF, since the line ending
     * is the second %s argument.
     */
    public static String GetSettingsRequestMessageString(int type)
    {
        return String.format("SETTINGSREQUEST:::%s:::%s", String.valueOf(type), "\r\n");
    }

    /**
     * Replies EVINFO:::values::: with CR LF from the camera's EV data. Wear mode sends nothing,
     * and any exception, including a null service, is only printed.
     */
    private static class EvInfoSend implements Runnable
    {
        private final String header = "EVINFO:::";
        private String values;

        @Override
        public void run()
        {
            try
            {
                values = AppCameraMode.GetEvInfoData();
                String message = header + values + ":::" + "\r\n";
                byte[] data = message.getBytes();
                if (AppShared.gConnectionMode != 4)
                {
                    if (AppShared.gConnectionMode == 1)
                    {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else
                    {
                        AppCameraMode.WifiService.write(data);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

	/**
	 * Replies COLOREFFECT:::list::: with CR LF, using the effect list from MyCameraHelper, with
	 * the same mode and error rules as EvInfoSend.
	 */
	private static class ColorEffectSend implements Runnable
    {
        private final String header = "COLOREFFECT:::";
        private String values;

        @Override
        public void run()
        {
            try
            {
                values = MyCameraHelper.GetColorEffectListString();
                String message = header + values + ":::" + "\r\n";
                byte[] data = message.getBytes();
                if (AppShared.gConnectionMode != 4)
                {
                    if (AppShared.gConnectionMode == 1)
                    {
                        AppCameraMode.BluetoothService.write(data);
                    }
                    else
                    {
                        AppCameraMode.WifiService.write(data);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

	/**
	 * The inner try catches errors from applying the effect. The outer finally then turns
	 * auto-feed back on and requests frame 13 whether the effect was applied or not, but only if
	 * auto-feed was off.
	 */
	private static class ColorEffectSet implements Runnable
    {
        public String ColorEffect;

        @Override
        public void run()
        {
            try
            {
                try
                {
                    AppCameraMode.HandleColorEffectSetRequest(ColorEffect);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            finally
            {
                if (!MyCameraPreview.AutoFeed)
                {
                    MyCameraPreview.AutoFeed = true;
                    MyCameraPreview.RequestPreviewFrame(13);
                }
            }
        }
    }

	/**
	 * Applies the EV value through the camera screen. Unlike ColorEffectSet, auto-feed is left as
	 * it is.
	 */
	private static class EvSet implements Runnable
    {
        public String Ev;

        @Override
        public void run()
        {
            try
            {
                AppCameraMode.HandleEvSetRequest(Ev);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes BATTERYDISK:::disk:::percent:::charging::: with CR LF over the link. It returns at
     * once while no app status exists, and any failure is only printed.
     */
    public static void SendBatteryAndDiskStatus()
    {
        try
        {
            if (Shared.gAppStatus == null) { return; }
            if ((System.currentTimeMillis() - Util.BatteryDiskStatusSentTime) > 5000) // refresh battery status after 5 sec.
            {
                // The refresh event is only raised when a listener is registered; the values sent
                // below are whatever the status object holds at this moment.
                if (Shared.gStatusEvents != null) { Shared.gStatusEvents.BatteryStatusEvent(); }
            }

            Util.GetMbToGb(Shared.gAppStatus.StorageStatus.Available);
            Util.GetMbToGb(Shared.gAppStatus.StorageStatus.AvailableSD);

            String message = "";

            if (Util.isUserFolderMode())
            {
                // User-folder mode reports the SD figure and other modes report internal storage.
                // Both are cast to int, so 1234.9 is sent as 1234.
                message = "BATTERYDISK:::" + String.valueOf((int) Shared.gAppStatus.StorageStatus.AvailableSD) + ":::" + String.valueOf((int) Shared.gAppStatus.BatteryStatus.Percent) + ":::" + String.valueOf(Shared.gAppStatus.BatteryStatus.Charging) + ":::";
            }
            else
            {
                message = "BATTERYDISK:::" + String.valueOf((int) Shared.gAppStatus.StorageStatus.Available) + ":::" + String.valueOf((int) Shared.gAppStatus.BatteryStatus.Percent) + ":::" + String.valueOf(Shared.gAppStatus.BatteryStatus.Charging) + ":::";
            }

            byte[] data = (message + "\r\n").getBytes();

            // Wear mode (4) gets no battery report; any mode other than 1 and 4 uses the Wi-Fi
            // service.
            if (AppShared.gConnectionMode != 4)
            {
                if (AppShared.gConnectionMode == 1)
                {
                    AppCameraMode.BluetoothService.write(data, 0, data.length, false);
                }
                else
                {
                    AppCameraMode.WifiService.write(data, 0, data.length, false);
                }
            }
            // The sent time is set after every report, so the battery refresh above only runs when
            // more than 5000 ms have passed since the previous report.
            Util.BatteryDiskStatusSentTime = System.currentTimeMillis();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a reduced copy for the wear device, or null if scaling throws.
     */
    private static Bitmap ScaleImageForWear(Bitmap bitmap)
    {
        Bitmap result = null;

        try
        {
            int iw = bitmap.getWidth();
            int ih = bitmap.getHeight();
            int factor = 1;

            while (iw > 325 && ih > 325) // shrink until one side is at most 325 px
            {
                // The factor grows on each pass and divides the sizes already reduced, so the
                // shrink compounds: 1280x960 becomes 640x480 (÷2), then 213x160 (÷3), and the loop
                // stops because 213 is not above 325.
                factor++;
                iw /= factor;
                ih /= factor;
            }

            // An input with a side of 325 or less never enters the loop and is scaled to its own
            // size.
            result = Bitmap.createScaledBitmap(bitmap, iw, ih, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    //region SEND REMOTE MESSAGE

    public static void SendRemoteMessage(String message, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        // Empty messages are dropped. Others get CR LF appended when it is missing, so "STATUS"
        // goes out as "STATUS" followed by CR LF.
        if (message.length() > 0)
        {
            if (!message.endsWith("\r\n")) { message += "\r\n"; }
            final byte[] send = message.getBytes();

            // The write happens on a later pass of this thread's looper, and the connection state
            // is checked then, not when this method is called.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (AppShared.gConnectionMode != 4)
                    {
                        if (AppShared.gConnectionMode == 1)
                        {
                            if (bluetooth != null)
                            {
                                // State 3 is the connected state, as in the handlers' state
                                // comments. In any other state the message is dropped without
                                // notice.
                                if (bluetooth.getState() == 3)
                                {
                                    bluetooth.write(send, 0, send.length);
                                }
                            }
                        }
                        else
                        {
                            if (wifi != null)
                            {
                                if (wifi.getState() == 3)
                                {
                                    // App mode 2 sends through write, every other app mode through
                                    // writeClient.
                                    if(AppShared.gAppMode == 2)
                                    {
                                        wifi.write(send, 0, send.length);
                                    }
                                    else
                                    {
                                        wifi.writeClient(send, 0, send.length);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores its arguments in the shared delay_* fields, unlike SendRemoteMessageDelayed, which
     * gives each pending send its own copy.
     */
    public static void SendRemoteMessageDelayedRun(String message, long delay, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        delay_message = message;
        delay_bluetooth = bluetooth;
        delay_wifi = wifi;
        Handler handler = new Handler();
        handler.postDelayed(new MessageDelaySendRun(), delay);
    }

    /**
     * Each call captures its own message and services in a MessageDelayedSend, so several delayed
     * sends can be pending together.
     */
    public static void SendRemoteMessageDelayed(String message, long delay, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        Handler handler = new Handler();
        handler.postDelayed(new MessageDelayedSend(message,bluetooth,wifi), delay);
    }

    /**
     * Starts true, and only modes 1 and 2 can clear it. In mode 1 a null Bluetooth service or one
     * not in state 3 gives false, and likewise Wi-Fi in mode 2; wear mode 4 and any other mode
     * return true without checking a service.
     */
    public static boolean IsRemoteConnected(BluetoothServiceSync bluetooth, WifiServiceSync wifi)
    {
        boolean result = true;

        if(AppShared.gConnectionMode == 1)
        {
            if(bluetooth == null) { result = false; }
        }

        if(AppShared.gConnectionMode == 1)
        {
            if(bluetooth != null && bluetooth.getState() != 3)
            {
                result = false;
            }
        }

        if(AppShared.gConnectionMode == 2)
        {
            if(wifi == null) { result = false; }
        }

        if(AppShared.gConnectionMode == 2)
        {
            if(wifi != null && wifi.getState() != 3)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * MyProgress is set to null only when it was showing, so a dialog that exists but is hidden
     * stays referenced. A non-null MyPopup is always set to null, even if dismiss throws.
     */
    public static void ClosePopupWindowAndDialog()
    {
        if (MyProgress != null)
        {
            if (MyProgress.isShowing())
            {
                try
                {
                    MyProgress.dismiss();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();

                }
                finally
                {
                    MyProgress = null;
                }
            }
        }

        if (MyPopup != null)
        {
            try
            {
                if (MyPopup != null)
                {
                    if (MyPopup.isShowing())
                    {
                        MyPopup.dismiss();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                MyPopup = null;
            }
        }
    }

    //endregion

    //region RUNNERS

    private static class PreviewSaveRun implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // An empty folder path means no record folder has been prepared yet. If creating
                // it fails, the save ends without writing anything.
                if(CurrentPreviewRecordFolder.length() < 1)
                {
                    if(!Util.CreatePreviewRecordFolder()) { return; }
                }

                // The name is the epoch time in milliseconds plus ".jpg", appended straight to
                // CurrentPreviewRecordFolder, so that path must end with a separator.
                String filepath = CurrentPreviewRecordFolder + String.valueOf(System.currentTimeMillis()) + ".jpg";

                FileOutputStream photo = null;
                // The file is opened before the bitmap is checked, so a null NewFrameBitmap still
                // leaves an empty JPEG file behind.
                photo = new FileOutputStream(filepath);

                if (NewFrameBitmap != null)
                {
                    // With FlipRemotePreview set, the rotated bitmap held by Util is written
                    // instead of the frame itself.
                    if (AppShared.FlipRemotePreview)
                    {
                        Util.RotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                    else
                    {
                        NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                }

                // close is only reached on success; an exception after the open is printed and
                // skips it.
                photo.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private static class PreviewSaveRunUserFolder implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                if(CurrentPreviewRecordFolder.length() < 1)
                {
                    // User-folder mode prepares its record folder through Util, which must set
                    // AppShared.gCurrentRecordingFolder for the createFile below.
                    if(!Util.CreatePreviewRecordUserFolder()) { return; }
                }

                String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";

                // The new document is stored in gCurrentDocumentFile, which the user-folder
                // new-photo runner and the "lastphoto" preview and file requests also read.
                AppShared.gCurrentDocumentFile = AppShared.gCurrentRecordingFolder.createFile("image", filename);
                // "w" opens the document for writing through the content resolver; the stream is
                // flushed and closed only on success.
                OutputStream photo = AppShared.gActivity.getContentResolver().openOutputStream(AppShared.gCurrentDocumentFile.getUri(), "w");

                if (NewFrameBitmap != null)
                {
                    if (AppShared.FlipRemotePreview)
                    {
                        Util.RotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                    else
                    {
                        NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, photo);
                    }
                }

                photo.flush();
                photo.close();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static class RequestNewFrameRun implements Runnable
    {
        @Override
        public void run()
        {
            // Without a camera or a connected web controller the run ends at once, and no further
            // frame is requested, which stops the web frame loop.
            if (MyCameraPreview.AppCamera == null) { return; }
            if (!AppShared.gWebControllerConnected) { return; }

            try
            {
                MyCameraPreview.AppCamera.startPreview();
            }
            catch (Exception ex)
            {
                // restart the preview if it could not be started
                MyCameraPreview.AppCamera.stopPreview();
                MyCameraPreview.AppCamera.startPreview();
            }
            // Frame code 13 is the same one the link runners use to ask the preview for the next
            // frame.
            MyCameraPreview.RequestPreviewFrame(13);
        }
    }

    public static class RunFrameDataSendWeb implements Runnable
    {
        @Override
        public void run()
        {
            Handler handler = new Handler();

            try
            {
                if (FrameData != null)
                {
                    // Offline: the end time is stamped and no RequestNewFrameRun is scheduled.
                    if (!UtilNetwork.IsOnline(HandlerContext))
                    {
                        FrameSendEnd = System.currentTimeMillis();
                    }
                    else
                    {
                        long elapsed = System.currentTimeMillis() - FrameSendEnd;
                        // The interval is in seconds: with gPreviewUploadInterval 5, a frame is
                        // uploaded only when at least 5000 ms have passed since FrameSendEnd.
                        if (elapsed >= AppShared.gPreviewUploadInterval * 1000)
                        {
                            AppShared.gDataProcessing = true;

                            // The int buffer is reallocated only when the preview size changed;
                            // 640x480 needs 307200 ints.
                            if (MyCameraPreview.PreviewDataInt.length != MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight)
                            {
                                MyCameraPreview.PreviewDataInt = new int[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight];
                            }

                            if (!MyCameraPreview.UsePreviewBuffer)
                            {
                                UtilGraphic.decodeYUV(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                // Unbuffered frames are decoded from FrameData, scaled to 160x120
                                // and encoded at quality 70 for upload.
                                NewFrameBitmap = Util.GetScaledBitmap(Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.RGB_565), 160, 120);

                                try
                                {
                                    NewFrameBos = new ByteArrayOutputStream();
                                    NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, NewFrameBos);
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                                    NewFrameBos.close();
                                }
                                catch (IOException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            else
                            {
                                // The buffered path reads the camera's shared NV21 buffer, not
                                // FrameData. It compresses to JPEG, decodes that back to a bitmap,
                                // scales to 160x120 and encodes again at quality 100.
                                NewFrameYuv = new YuvImage(MyCameraPreview.PreviewDataBuffer, ImageFormat.NV21, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, null);

                                try
                                {
                                    NewFrameBos = new ByteArrayOutputStream();
                                    NewFrameYuv.compressToJpeg(new Rect(0, 0, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight), 70, NewFrameBos);
                                    byte[] jpeg = NewFrameBos.toByteArray();
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                                    NewFrameBos.close();

                                    NewFrameBitmap = Util.GetScaledBitmap(bitmap, 160, 120);
                                    NewFrameBos = new ByteArrayOutputStream();
                                    NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, NewFrameBos);
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                                    NewFrameBos.close();
                                }
                                catch (IOException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            AppWebControlModeHelper.UploadPreviewData(HandlerContext);
                            FrameSendEnd = System.currentTimeMillis();
                            // After an upload the next frame is requested one full interval later.
                            handler.postDelayed(new RequestNewFrameRun(), AppShared.gPreviewUploadInterval * 1000);
                            return;
                        }

                        // Too early: the next frame is requested after a delay equal to the time
                        // already elapsed, not the time remaining. With 2000 ms elapsed, the retry
                        // comes 2000 ms later.
                        handler.postDelayed(new RequestNewFrameRun(), elapsed);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // The finally also runs after the return that follows an upload, so every path
                // clears the processing flag and releases FrameData.
                AppShared.gDataProcessing = false;
                FrameData = null;
            }
        }
    }

    /**
     * Dismisses the popup but, unlike ClosePopupWindowAndDialog, keeps the MyPopup reference.
     */
    public static class DismissPopup implements Runnable
    {
        @Override
        public void run()
        {
            if (MyPopup != null)
            {
                MyPopup.dismiss();
            }
            if (MyPopupHandler != null)
            {
                MyPopupHandler = null;
            }
        }
    }

    /**
     * Carries its own message and services, so pending delayed sends do not overwrite each other.
     */
    private static class MessageDelayedSend implements Runnable
    {
        private String _message;
        private BluetoothServiceSync _bluetooth;
        private WifiServiceSync _wifi;

        public MessageDelayedSend(String message, BluetoothServiceSync bluetooth, WifiServiceSync wifi)
        {
            _message = message;
            _bluetooth = bluetooth;
            _wifi = wifi;
        }

        @Override
        public void run()
        {
            try
            {
                if (_message.length() > 0)
                {
                    // The CR LF is appended at run time, so a message that already ends with it is
                    // sent unchanged.
                    if (!_message.endsWith("\r\n")) { _message = _message + "\r\n"; }
                    byte[] data = _message.getBytes();

                    if (AppShared.gConnectionMode != 4)
                    {
                        if (AppShared.gConnectionMode == 1)
                        {
                            // The state is checked when the run happens; a link that dropped
                            // during the delay makes the send a no-op.
                            if (_bluetooth != null && _bluetooth.getState() == 3)
                            {
                                _bluetooth.write(data, 0, data.length);
                            }
                        }
                        else if (_wifi != null && _wifi.getState() == 3)
                        {
                            if (AppShared.gAppMode == 2)
                            {
                                _wifi.write(data, 0, data.length);
                            }
                            else
                            {
                                _wifi.writeClient(data, 0, data.length);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the shared delay_* fields when it runs, so it sends whatever the most recent
     * SendRemoteMessageDelayedRun call stored.
     */
    private static class MessageDelaySendRun implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // A null delay_message throws here; the catch prints it and nothing is sent.
                if (delay_message.length() > 0)
                {
                    if (!delay_message.endsWith("\r\n")) { delay_message = delay_message + "\r\n"; }
                    byte[] data = delay_message.getBytes();

                    if (AppShared.gConnectionMode != 4)
                    {
                        if (AppShared.gConnectionMode == 1)
                        {
                            if (delay_bluetooth != null && delay_bluetooth.getState() == 3)
                            {
                                delay_bluetooth.write(data, 0, data.length);
                            }
                        }
                        else if (delay_wifi != null && delay_wifi.getState() == 3)
                        {
                            if (AppShared.gAppMode == 2)
                            {
                                delay_wifi.write(data, 0, data.length);
                            }
                            else
                            {
                                delay_wifi.writeClient(data, 0, data.length);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Execute with (startMillis, timeoutSeconds). It polls every 100 ms in the background until
     * the deadline passes or DialogTaskStatus is no longer TASK_STARTED, then dismisses MyProgress
     * in onPostExecute on the UI thread.
     */
    public static class DialogTimeoutAsynTask extends AsyncTask<Long, Integer, Long>
    {
        private Long _start_time_milliseconds;
        private Long _timeout_seconds;
        private Long _end_time_milliseconds;

        @Override
        protected Long doInBackground(Long... params)
        {
            _start_time_milliseconds = params[0];
            _timeout_seconds = params[1];
            // A start of 10000 with a timeout of 30 gives an end time of 40000 ms.
            _end_time_milliseconds = _start_time_milliseconds + (_timeout_seconds * 1000);
            int i = 0;
            // If DialogTaskStatus is not TASK_STARTED when the task begins, the loop never runs
            // and the dialog is closed at once.
            while (_end_time_milliseconds > System.currentTimeMillis() && DialogTaskStatus == TASK_STARTED)
            {
                // Whole seconds since start: 2500 ms after the start gives 2.
                i = (int) ((System.currentTimeMillis() - _start_time_milliseconds) / 1000);
                publishProgress(i);
                sleepTime();
            }
            // Returns the last elapsed-second count, or 0 when the loop never ran.
            return Long.valueOf(i);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            HandlerActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }

        @Override
        protected void onPostExecute(Long result)
        {
            // The status is reset whether the loop ended by timeout or because another thread
            // changed it, and the dialog is dismissed only if it is showing.
            DialogTaskStatus = TASK_NONE;
            if (MyProgress != null)
            {
                if (MyProgress.isShowing())
                {
                    MyProgress.dismiss();
                }
            }
            HandlerActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }

        private void sleepTime()
        {
            try
            {
                // An interrupt only cuts this 100 ms wait short; the loop condition is checked
                // again right away.
                Thread.sleep(100);

            }
            catch (java.lang.InterruptedException e)
            {
            }
        }
    }

    //endregion

    private static final Handler SendPreviewDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Posts to the main looper explicitly, so the payload write runs on the main thread
            // whichever thread sent the message.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new SendPreviewData());
        }
    };

    /**
     * Second half of each DATASTART or FILEPREVIEWCONTENT exchange: writes the bytes in
     * AppShared.AppPreview.PreviewData, then a ":::" CR LF trailer, only while the link is
     * connected (state 3).
     */
    private static class SendPreviewData implements Runnable {
        @Override
        public void run() {
            byte[] bytesTag = ":::\r\n".getBytes();
            if (AppShared.AppPreview.PreviewData != null) {
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {

                        if (AppCameraMode.BluetoothService != null && AppCameraMode.BluetoothService.getState() == 3) {
                            AppCameraMode.BluetoothService.write(AppShared.AppPreview.PreviewData, 0, AppShared.AppPreview.PreviewData.length, true);
                            AppCameraMode.BluetoothService.write(bytesTag, 0, bytesTag.length, false);
                        }
                    } else {
                        if (AppCameraMode.WifiService != null && AppCameraMode.WifiService.getState() == 3) {
                            AppCameraMode.WifiService.write(AppShared.AppPreview.PreviewData, 0, AppShared.AppPreview.PreviewData.length, true);
                            AppCameraMode.WifiService.write(bytesTag, 0, bytesTag.length, false);
                        }
                    }
                }
                // FrameSendEnd is updated even when nothing was written because the link was down,
                // so the frame throttle counts from this attempt.
                AppHandlers.FrameSendEnd = System.currentTimeMillis();
            }
            // The processing flag is cleared here whether or not there was data; RunFrameDataSend
            // leaves it set for this step.
            AppShared.gDataProcessing = false;
        }
    }

    private static final Handler SendPreviewDataWearHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Handler handler = new Handler();
            handler.post(new SendPreviewDataWear());
        }
    };

    private static class SendPreviewDataWear implements Runnable {
        @Override
        public void run() {
            // Sends nothing when no wear frame has been prepared.
            if (AppHandlers.NewFrameBitmapWear != null) {
                AppCameraMode.SendPhotoToWear(AppHandlers.NewFrameBitmapWear);
            }
        }
    }

    /**
     * Decodes the frame to RGB_565 and keeps a version of at most 325 px a side for the watch. The
     * send is left to SendPreviewDataWearHandler.
     */
    public static class RunFrameDataSendWear implements Runnable {

        @Override
        public void run() {
            try {
                // With no preview or no pending frame the run ends at once; the finally still
                // clears FrameData and the processing flag.
                if(AppShared.AppPreview == null || FrameData == null) return;
                AppShared.gDataProcessing = true;
                int iJpegQuality = Integer.parseInt(PreviewQualityPref);
                // The int buffer is reallocated only when the preview size changed.
                if (AppShared.AppPreview.PreviewDataInt.length != (AppShared.AppPreview.PreviewWidth*AppShared.AppPreview.PreviewHeight)) {
                    AppShared.AppPreview.PreviewDataInt = new int[AppShared.AppPreview.PreviewWidth*AppShared.AppPreview.PreviewHeight];
                }
                // The YUV decode into the int buffer runs only when DecodePreviewDataMethod2 is
                // off; otherwise the bitmap below is built from the buffer as it already stands.
                if (!AppShared.DecodePreviewDataMethod2) {
                    UtilGraphic.decodeYUV420SP(AppShared.AppPreview.PreviewDataInt, FrameData, AppShared.AppPreview.PreviewWidth, AppShared.AppPreview.PreviewHeight);
                }
                NewFrameBitmap = Bitmap.createBitmap(AppShared.AppPreview.PreviewDataInt, AppShared.AppPreview.PreviewWidth, AppShared.AppPreview.PreviewHeight, Bitmap.Config.RGB_565);
                if(AppShared.AppPreview.PreviewWidth<=325 && AppShared.AppPreview.PreviewHeight<=325) {
                    //Save full bitmap
                    AppHandlers.NewFrameBitmapWear = AppHandlers.NewFrameBitmap;
                } else {
                    //Scale bitmap down for wear
                    AppHandlers.NewFrameBitmapWear = ScaleImageForWear(AppHandlers.NewFrameBitmap);
                }
                // The send runs 50 ms later through its own handler, after this runner's finally
                // has cleared FrameData; the bitmap survives in NewFrameBitmapWear.
                AppHandlers.SendPreviewDataWearHandler.sendEmptyMessageDelayed(0, 50);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                FrameData = null;
            }
        }
    }

    /**
     * Builds a 200x150 JPEG thumbnail of the last saved photo, writes a DATASTART header, and
     * schedules SendPreviewData to write the bytes.
     */
    private static class RunNewPhotoFrameSend implements Runnable {

        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                // A bounds-only decode reads the photo's size without allocating pixels.
                BitmapFactory.decodeFile(AppShared.gLastPhotoPath, bitmapOptions);
                int width = bitmapOptions.outWidth;
                int height = bitmapOptions.outHeight;
                int scale = 1;
                // The shrink compounds: a 4000x3000 photo goes to 2000x1500 (scale 2), 666x500
                // (3), then 166x125 (4), where the width drops below 200, so inSampleSize is 4.
                while (true) {
                    if (width < PHOTO_WIDTH || height < PHOTO_HEIGHT) {
                        break;
                    }
                    scale++;
                    width /= scale;
                    height /= scale;
                }
                BitmapFactory.Options optsFinal = new BitmapFactory.Options();
                optsFinal.inSampleSize = scale;
                // A null result means the file could not be decoded, which leads to the early
                // return below.
                TempPhotoBitmap = BitmapFactory.decodeFile(AppShared.gLastPhotoPath, optsFinal);
                if(TempPhotoBitmap != null){
                    // Whatever the sampled size, the thumbnail is stretched to exactly 200x150.
                    NewPhotoBitmap = Bitmap.createScaledBitmap(TempPhotoBitmap, PHOTO_WIDTH, PHOTO_HEIGHT, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    NewPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                    // The JPEG is placed in AppShared.AppPreview.PreviewData, which
                    // SendPreviewData writes after the header.
                    AppShared.AppPreview.PreviewData = stream.toByteArray();
                    stream.close();
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                } else {
                    // Decode failed: nothing is sent and the remote gets no DATASTART for this
                    // photo.
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                    AppShared.gDataProcessing = false;
                    System.gc();
                    return;
                }
                // DATASTART
                String sDataToSend  = "DATASTART:::"
                        + String.valueOf(AppShared.AppPreview.PreviewData.length) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewWidth) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewHeight) + ":::";
                // The header carries the thumbnail's byte length with the preview width and
                // height, not the thumbnail's 200x150.
                byte[] bytesTag = (sDataToSend + "\r\n").getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        // the screen may have closed its service since the photo
                        if (AppCameraMode.BluetoothService != null) AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
                // The payload follows 50 ms after the header, through SendPreviewDataHandler on
                // the main looper.
                AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 50);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally runs after the early return as well, so both bitmaps are recycled
                // and the flag is cleared on every path; the null checks skip bitmaps already
                // released above.
                if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                    NewPhotoBitmap.recycle();
                    NewPhotoBitmap = null;
                }
                if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                    TempPhotoBitmap.recycle();
                    TempPhotoBitmap = null;
                }
                AppShared.gDataProcessing = false;
                System.gc();
            }
        }
    }

    /**
     * Same thumbnail protocol as RunNewPhotoFrameSend, but the photo is read from the document
     * last saved through the user folder.
     */
    private static class RunNewPhotoFrameSendUserFolder implements Runnable {

        @Override
        public void run() {
            try {
                // With no saved document the run returns before the processing flag is set; the
                // finally still runs.
                if (AppShared.gCurrentDocumentFile == null) {
                    return;
                }
                AppShared.gDataProcessing = true;
                // UriUtil produces the 200x150 bitmap directly, so no separate scaling step
                // follows.
                TempPhotoBitmap = UriUtil.getBitmapScaledFromUri(AppShared.gCurrentDocumentFile.getUri(),PHOTO_WIDTH,PHOTO_HEIGHT);
                if(TempPhotoBitmap != null){
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    TempPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                    AppShared.AppPreview.PreviewData = stream.toByteArray();
                    stream.close();
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                } else {
                    if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                        NewPhotoBitmap.recycle();
                        NewPhotoBitmap = null;
                    }
                    if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                        TempPhotoBitmap.recycle();
                        TempPhotoBitmap = null;
                    }
                    AppShared.gDataProcessing = false;
                    System.gc();
                    return;
                }
                String sDataToSend = "DATASTART:::"
                        + String.valueOf(AppShared.AppPreview.PreviewData.length) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewWidth) + ":::"
                        + String.valueOf(AppShared.AppPreview.PreviewHeight) + ":::";
                byte[] bytesTag = (sDataToSend + "\r\n").getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        // the screen may have closed its service since the photo
                        if (AppCameraMode.BluetoothService != null) AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
                AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 50);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (NewPhotoBitmap != null && !NewPhotoBitmap.isRecycled()) {
                    NewPhotoBitmap.recycle();
                    NewPhotoBitmap = null;
                }
                if (TempPhotoBitmap != null && !TempPhotoBitmap.isRecycled()) {
                    TempPhotoBitmap.recycle();
                    TempPhotoBitmap = null;
                }
                AppShared.gDataProcessing = false;
                System.gc();
            }
        }
    }

    /**
     * Replies WIFIINFO:::ip:::port::: with CR LF. On any exception it tries an ERROR:::ERROR
     * reply, written without the trailing CR LF.
     */
    private static class RunWifiInfoSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                // The IP and port are read from AppShared as they stand; a null IP is sent as the
                // text "null".
                String sDataToSend = "WIFIINFO:::" + AppShared.gWifiInfoIp + ":::";
                sDataToSend = sDataToSend + String.valueOf(AppShared.gWifiInfoPort) + ":::";
                byte[] bytesTag = (sDataToSend + "\r\n").getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
            } catch (Exception e) {
                String sDataToSend = "WIFIINFO:::ERROR:::ERROR:::";
                byte[] bytesTag = sDataToSend.getBytes();
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(bytesTag);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(bytesTag);
                        }
                    }
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
            }
        }
    }

    // Variables used for keeping runtime data
    public static int DebugSave = 0;

    /**
     * Time of the last frame that was sent over the link.
     */
    private static long FrameSentTimeOnSound = 0;

    /**
     * Encodes a preview frame as JPEG, optionally zipped, and sends a DATASTART header whose
     * payload SendPreviewDataHandler writes 20 ms later.
     */
    public static class RunFrameDataSend implements Runnable {
        @Override
        public void run() {
            try {
                if (AppShared.AppPreview == null || FrameData == null) return;

                // Throttle: with PreviewFrameRate 200, a frame that arrives 150 ms after the last
                // send is skipped, and frame 13 is requested again instead.
                if (System.currentTimeMillis() - FrameSendEnd < AppShared.PreviewFrameRate) {
                    MyCameraPreview.RequestPreviewFrame(13);

                    return;
                }

                AppShared.gDataProcessing = true;

                FrameSendStart = System.currentTimeMillis();

                // Every frame that passes the throttle also sends a battery and disk report ahead
                // of its header.
                SendBatteryAndDiskStatus();

                int PreviewQuality = Integer.parseInt(PreviewQualityPref);
                // Compression lowers the JPEG quality by 10, so 25 becomes 15.
                if (AppShared.CompressData) PreviewQuality = PreviewQuality - 10;
                // The int buffer is resized whenever the preview size changed, so the decoders
                // below get a buffer of width times height.
                if (MyCameraPreview.PreviewDataInt.length != MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight) {
                    MyCameraPreview.PreviewDataInt = new int[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight];
                }
                // Two encode paths: without the preview buffer, FrameData is decoded to RGB and
                // compressed through a Bitmap; with it, the shared NV21 buffer is compressed
                // directly by YuvImage.
                if (MyCameraPreview.UsePreviewBuffer == false) {
                    // With DecodePreviewDataMethod2 on, the first 19 frames after the counter
                    // starts are also saved twice under RootFolder/temp: once from the
                    // RenderScript decode and once from a direct decode of FrameData.
                    if (AppShared.DecodePreviewDataMethod2 == true) {
                        DebugSave++;
                        if (DebugSave < 20) {
                            try {
                                Bitmap bitmap;
                                bitmap = UtilGraphic.YuvToRGBRenderScript(HandlerContext, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                String fileName = AppShared.RootFolder + "temp/" + String.valueOf(System.currentTimeMillis()) + "_renderscript.jpg";
                                FileOutputStream fos = new FileOutputStream(fileName);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                fos.flush();
                                fos.close();
                                bitmap = null;

                                bitmap = BitmapFactory.decodeByteArray(FrameData, 0, FrameData.length);
                                if (bitmap != null) {
                                    fileName = AppShared.RootFolder + "temp/" + String.valueOf(System.currentTimeMillis()) + "_none.jpg";
                                    fos = new FileOutputStream(fileName);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                    fos.flush();
                                    fos.close();
                                    bitmap = null;
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // While recording (gVideoStatus 1), the frame may have the video size times
                    // VideoPreviewScale instead of the preview size. The right size is probed once
                    // and remembered in PreviewSizeChangedForVideoRecording.
                    if (AppShared.gVideoStatus == 1) {
                        // Size already probed: decode with the remembered size. An exception here
                        // clears the check flag, so the next frame probes again.
                        if (MyCameraPreview.PreviewSizeCheckForVideoRecording == true) {
                            try {
                                if (MyCameraPreview.PreviewSizeChangedForVideoRecording) {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataIntVideo, FrameData, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataIntVideo, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale, Bitmap.Config.ARGB_8888);
                                    if (MyCameraPreview.VideoPreviewScale > 1) {
                                        NewFrameBitmap = Util.GetScaledBitmap(NewFrameBitmap, MyCameraPreview.VideoWidth, MyCameraPreview.VideoHeight);
                                    }
                                }
                                else {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                                }
                            }
                            catch (Exception ex) {
                                MyCameraPreview.PreviewSizeCheckForVideoRecording = false;
                            }
                        }
                        else {
                            // First probe: try the preview size, then the scaled video size, then
                            // the preview size once more. The flag is set by whichever attempt
                            // succeeds.
                            try {
                                UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                                MyCameraPreview.PreviewSizeChangedForVideoRecording = false;
                            }
                            catch (Exception ex) {
                                try {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataIntVideo, FrameData, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataIntVideo, MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale, MyCameraPreview.VideoHeight * MyCameraPreview.VideoPreviewScale, Bitmap.Config.ARGB_8888);
                                    // A scale above 1 decodes a larger frame and then shrinks it
                                    // to the video size: 640x360 at scale 2 decodes 1280x720.
                                    if (MyCameraPreview.VideoPreviewScale > 1) {
                                        NewFrameBitmap = Util.GetScaledBitmap(NewFrameBitmap, MyCameraPreview.VideoWidth, MyCameraPreview.VideoHeight);
                                    }
                                    MyCameraPreview.PreviewSizeChangedForVideoRecording = true;
                                }
                                catch (Exception ex2) {
                                    UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                                    NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                                }
                            }
                            finally {
                                // After any probe outcome, later frames skip probing until a
                                // decode error clears the flag.
                                MyCameraPreview.PreviewSizeCheckForVideoRecording = true;
                            }
                        }
                    }
                    else {
                        UtilGraphic.decodeYUV420SP(MyCameraPreview.PreviewDataInt, FrameData, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight);
                        NewFrameBitmap = Bitmap.createBitmap(MyCameraPreview.PreviewDataInt, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, Bitmap.Config.ARGB_8888);
                    }

                    if (PreviewEvents != null) {
                        PreviewEvents.NewFrameImage(NewFrameBitmap);
                    }

                    try {
                        NewFrameBos = new ByteArrayOutputStream();
                        // PreviewQuality is the parsed preference after the compression reduction.
                        NewFrameBitmap.compress(Bitmap.CompressFormat.JPEG, PreviewQuality, NewFrameBos);
                        if (AppShared.gVideoStatus == 1) {
                            if (AppShared.CompressData) {
                                // While recording, zipping depends on the video width times scale
                                // exceeding 400 px; 640 is zipped and 320 is not.
                                if (MyCameraPreview.VideoWidth * MyCameraPreview.VideoPreviewScale > 400)
                                    MyCameraPreview.PreviewData = Util.ZipByteData(NewFrameBos.toByteArray());
                                else
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            }
                            else MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            NewFrameBos.close();
                        }
                        else {
                            if (AppShared.CompressData) {
                                // Outside recording, the preview width decides: a 640 px preview
                                // is zipped, a 320 px one is sent as plain JPEG.
                                if (MyCameraPreview.PreviewWidth > 400)
                                    MyCameraPreview.PreviewData = Util.ZipByteData(NewFrameBos.toByteArray());
                                else
                                    MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            }
                            else MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                            NewFrameBos.close();
                        }
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                else {
                    byte[] previewYuv = MyCameraPreview.PreviewDataBuffer;
                    NewFrameYuv = new YuvImage(previewYuv, ImageFormat.NV21, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight, null);
                    try {
                        NewFrameBos = new ByteArrayOutputStream();
                        // The buffered path never zips, though the header still reports the
                        // CompressData flag.
                        NewFrameYuv.compressToJpeg(new Rect(0, 0, MyCameraPreview.PreviewWidth, MyCameraPreview.PreviewHeight), PreviewQuality, NewFrameBos);
                        MyCameraPreview.PreviewData = NewFrameBos.toByteArray();
                        NewFrameBos.close();
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                // Frames go out only while sound is disabled; with sound enabled the frame is
                // encoded but no header is sent.
                if (AppCameraMode.IsSoundEnabled() == false) {
                    FrameSentTimeOnSound = System.currentTimeMillis();
                    String sCommand = "";
                    if (AppShared.gVideoStatus == 1) {
                        if (MyCameraPreview.PreviewSizeChangedForVideoRecording) {
                            // The fifth field is the CompressData flag. While recording with the
                            // remembered video size, the header carries the video dimensions
                            // instead of the preview's.
                            sCommand = "DATASTART:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.VideoWidth) + ":::" + String.valueOf(MyCameraPreview.VideoHeight) + ":::" + String.valueOf(AppShared.CompressData) + ":::";
                        }
                        else {
                            sCommand = "DATASTART:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::" + String.valueOf(AppShared.CompressData) + ":::";
                        }
                    }
                    else {
                        sCommand = "DATASTART:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::" + String.valueOf(AppShared.CompressData) + ":::";
                    }
                    sCommand += "\r\n";
                    byte[] commandBytes = sCommand.getBytes();

                    // Only modes 1 and 2 send, with the payload 20 ms after the header. The
                    // processing flag set above is cleared by SendPreviewData, not by this
                    // runner's finally.
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(commandBytes, 0, commandBytes.length, false);
                        SendPreviewDataHandler.sendEmptyMessageDelayed(0, 20);
                    }
                    else if (AppShared.gConnectionMode == 2) {
                        AppCameraMode.WifiService.write(commandBytes, 0, commandBytes.length, false);
                        SendPreviewDataHandler.sendEmptyMessageDelayed(0, 20);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // FrameData is released on every path, including the throttle return.
                FrameData = null;
            }
        }
    }

    /**
     * Writes NewFileData in 8192-byte chunks: 20000 bytes give Steps 20000/8192 = 2, rounded up to
     * 3, with chunks of 8192, 8192 and 3616.
     */
    private static class SendFileData implements Runnable {
        @Override
        public void run() {
            int Offset = 0;
            byte[] buffer = new byte[8192];
            if (NewFileData != null) {
                int Total = NewFileData.length;
                int Steps = Total / 8192;
                if (Steps * 8192 < Total) Steps = Steps + 1;
                for (int x = 0; x < Steps; x++) {
                    Offset = x * 8192;
                    buffer = new byte[8192];
                    for (int y = 0; y < 8192; y++) {
                        if (Offset + y >= Total) break;
                        buffer[y] = NewFileData[y + Offset];
                    }
                    if (AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            // The last chunk carries only the bytes left, so 20000 bytes go out
                            // as 20000.
                            AppCameraMode.BluetoothService.write(buffer, 0, Math.min(8192, Total - Offset));
                        }
                        else if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(buffer, 0, Math.min(8192, Total - Offset));
                        }
                    }
                }
                // The data is released after the loop, so a later send starts with NewFileData
                // null and does nothing unless it has been filled again.
                if (NewFileData != null) NewFileData = null;
            }
        }
    }

    public static class RunFileRenameSendUserFolder implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;

                // Only today's folder, named yyyy-MM-dd, is searched, and a missing folder is
                // created, so a file from another day gets a NOFILE reply.
                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();

                String sResult;

                Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                Uri treeUri = Uri.parse(AppShared.PrefUserFolder);
                DocumentFile userFolder = DocumentFile.fromTreeUri(AppShared.gContext, treeUri);
                AppShared.gCurrentRecordingFolder = userFolder.findFile(uRecordingFolder);
                if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists())
                    AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userFolder, uRecordingFolder);
                AppShared.gLastRequestedFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                if (AppShared.gLastRequestedFile != null && AppShared.gLastRequestedFile.exists()) {
                    // DocumentFile.renameTo takes the new display name; a false return becomes the
                    // ERROR reply.
                    if (AppShared.gLastRequestedFile.renameTo(AppShared.gFileNameRenameRequested))
                        sResult = "FILERENAME:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILERENAME:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    sResult = "FILERENAME:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }
            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILERENAME:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILERENAME:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                // Every outcome clears the requested name, drops the processing flag and asks for
                // frame 13.
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    public static class RunFileRenameSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();
                String FullPath = AppShared.gRootFolder + uRecordingFolder + "/";
                File RecordingFolder = new File(FullPath);
                File DataFile = new File(FullPath + AppShared.gFileNameRequested);
                String sResult;
                // The name is resolved against today's folder and must still lie inside it after
                // canonicalisation; a name such as "../x.jpg" resolves outside it and gets NOFILE.
                if (!DataFile.exists() || !isInsideFolder(RecordingFolder, DataFile)) {
                    sResult = "FILERENAME:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    File RenamedFile = new File(FullPath + AppShared.gFileNameRenameRequested);
                    // The new name must also resolve inside the folder; otherwise the rename is
                    // not tried and ERROR is sent.
                    if (isInsideFolder(RecordingFolder, RenamedFile) && DataFile.renameTo(RenamedFile))
                        sResult = "FILERENAME:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILERENAME:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }//-- end else

            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILERENAME:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILERENAME:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                // As in the user-folder variant, the finally clears the requested name and
                // restarts frames on every outcome.
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    /**
     * Sends a 200x150 JPEG preview of a file in today's user folder, or of the last saved
     * document, as a FILEPREVIEWCONTENT header followed by the payload.
     */
    public static class RunFilePreviewSendUserFolder implements Runnable {
        @Override
        public void run() {
            String sResult = "";
            Bitmap bmp = null;
            try {
                // "lastphoto", in any letter case, selects the last saved document; any other name
                // is looked up in today's folder.
                if (AppShared.gFileNameRequested.toLowerCase().equals("lastphoto"))
                    AppShared.gLastRequestedFile = AppShared.gCurrentDocumentFile;
                else {
                    CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                    String uRecordingFolder = DateStamp.toString();
                    Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                    Uri treeUri = Uri.parse(AppShared.PrefUserFolder);
                    DocumentFile userFolder = DocumentFile.fromTreeUri(AppShared.gContext, treeUri);
                    AppShared.gCurrentRecordingFolder = userFolder.findFile(uRecordingFolder);
                    if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists())
                        AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userFolder, uRecordingFolder);
                    AppShared.gLastRequestedFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                }//-- end else

                if (AppShared.gLastRequestedFile != null && AppShared.gLastRequestedFile.exists()) {
                    bmp = UriUtil.getBitmapScaledFromUri(AppShared.gLastRequestedFile.getUri(), PHOTO_WIDTH, PHOTO_HEIGHT);
                    // An undecodable file gets FILEERROR. The early return still runs the finally,
                    // which requests frame 13.
                    if (bmp == null) {
                        sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                        if (!(AppShared.gConnectionMode == 4)) {
                            if (AppShared.gConnectionMode == 1)
                                AppCameraMode.BluetoothService.write(sResult.getBytes());
                            else if (AppCameraMode.WifiService != null)
                                AppCameraMode.WifiService.write(sResult.getBytes());
                        }
                        return;
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                    MyCameraPreview.PreviewData = bos.toByteArray();
                    bos.close();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                        bmp = null;
                    }
                    // The header carries the JPEG length with the preview width and height. The
                    // payload follows 250 ms later.
                    sResult = "FILEPREVIEWCONTENT:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::";
                    sResult = sResult + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                    AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 250);
                } else {
                    sResult = "FILEPREVIEWCONTENT:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                    return;
                }
            } catch (IOException e) {
                sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(sResult.getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(sResult.getBytes());
                }
                e.printStackTrace();
            } finally {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    bmp = null;
                }
                // The processing flag is cleared here even though this runner never sets it.
                AppShared.gDataProcessing = false;
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    /**
     * File-path version of the preview runner; it samples the image while decoding instead of
     * loading it at full size.
     */
    public static class RunFilePreviewSend implements Runnable {
        @Override
        public void run() {
            String sResult = "";
            Bitmap bmp = null;
            Bitmap bmpFull = null;
            try {
                String FullFileName;
                // "lastphoto" uses gLastPhotoPath without the folder check; other names are built
                // from today's date folder.
                if (AppShared.gFileNameRequested.toLowerCase().equals("lastphoto"))
                    FullFileName = AppShared.gLastPhotoPath;
                else
                    FullFileName = AppShared.gRootFolder + DateFormat.format("yyyy-MM-dd", new Date()) + "/" + AppShared.gFileNameRequested;
                File DataFile = new File(FullFileName);
                // a requested name is only a file of the day's folder
                if (!DataFile.exists() || !DataFile.isFile() || (!AppShared.gFileNameRequested.toLowerCase().equals("lastphoto") && !isInsideFolder(new File(AppShared.gRootFolder + DateFormat.format("yyyy-MM-dd", new Date())), DataFile))) {
                    sResult = "FILEPREVIEWCONTENT:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                    return;
                } else {
                    //-- get rid of all unwanted pixels from bitmap instead of loading it first as full bitmap and later resizing to wanted preview size
                    // Read the image bounds only
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Only the bounds are decoded here, so outWidth and outHeight are set while no
                    // pixels are allocated.
                    BitmapFactory.decodeFile(FullFileName, options);
                    // Calculate inSampleSize
                    int iDesiredWidth = PHOTO_WIDTH;
                    int iDesiredHeigth = PHOTO_HEIGHT;
                    int width = options.outWidth;
                    int height = options.outHeight;
                    int inSampleSize = 1;
                    // The shrink compounds: 400x300 goes to 200x150 (2), which is not below the
                    // target, then to 66x50 (3), so inSampleSize is 3.
                    while ((width >= iDesiredWidth) && (height >= iDesiredHeigth)) {
                        inSampleSize = inSampleSize + 1;
                        width = width / inSampleSize;
                        height = height / inSampleSize;
                    }
                    // Decode bitmap with inSampleSize set
                    options = new BitmapFactory.Options();
                    options.inSampleSize = inSampleSize;
                    bmpFull = BitmapFactory.decodeFile(FullFileName, options);
                    if (bmpFull != null) {
                        // The sampled bitmap is stretched to exactly 200x150, whatever its aspect
                        // ratio.
                        bmp = Bitmap.createScaledBitmap(bmpFull, PHOTO_WIDTH, PHOTO_HEIGHT, true);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                        MyCameraPreview.PreviewData = bos.toByteArray();
                        bos.close();
                        if (bmpFull != null && !bmpFull.isRecycled()) {
                            bmpFull.recycle();
                            bmpFull = null;
                        }
                        if (bmp != null && !bmp.isRecycled()) {
                            bmp.recycle();
                            bmp = null;
                        }
                        sResult = "FILEPREVIEWCONTENT:::" + String.valueOf(MyCameraPreview.PreviewData.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::";
                        sResult = sResult + "\r\n";
                        if (!(AppShared.gConnectionMode == 4)) {
                            if (AppShared.gConnectionMode == 1)
                                AppCameraMode.BluetoothService.write(sResult.getBytes());
                            else if (AppCameraMode.WifiService != null)
                                AppCameraMode.WifiService.write(sResult.getBytes());
                        }
                        AppHandlers.SendPreviewDataHandler.sendEmptyMessageDelayed(0, 250);
                    } else {
                        sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                        if (!(AppShared.gConnectionMode == 4)) {
                            if (AppShared.gConnectionMode == 1)
                                AppCameraMode.BluetoothService.write(sResult.getBytes());
                            else if (AppCameraMode.WifiService != null)
                                AppCameraMode.WifiService.write(sResult.getBytes());
                        }
                        return;
                    }
                }//-- end else

            } catch (IOException e) {
                sResult = "FILEPREVIEWCONTENT:::FILEERROR:::" + "\r\n";
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(sResult.getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(sResult.getBytes());
                }
                e.printStackTrace();
            } finally {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    bmp = null;
                }
                if (bmpFull != null && !bmpFull.isRecycled()) {
                    bmpFull.recycle();
                    bmpFull = null;
                }
                AppShared.gDataProcessing = false;
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    /**
     * Deletes a named file in today's user folder and replies FILEDELETE with SUCCESS, ERROR or
     * NOFILE.
     */
    public static class RunFileDeleteSendUserFolder implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;

                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();

                String sResult;

                Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                Uri treeUri = Uri.parse(AppShared.PrefUserFolder);
                DocumentFile userFolder = DocumentFile.fromTreeUri(AppShared.gContext, treeUri);
                AppShared.gCurrentRecordingFolder = userFolder.findFile(uRecordingFolder);
                if (AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists())
                    AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userFolder, uRecordingFolder);
                AppShared.gLastRequestedFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                if (AppShared.gLastRequestedFile != null && AppShared.gLastRequestedFile.exists()) {
                    // DocumentFile.delete returns false on failure, which becomes the ERROR reply.
                    if (AppShared.gLastRequestedFile.delete())
                        sResult = "FILEDELETE:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILEDELETE:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    sResult = "FILEDELETE:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }
            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILEDELETE:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILEDELETE:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    /**
     * File-path delete with the same replies, limited to files inside today's folder.
     */
    public static class RunFileDeleteSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                CharSequence DateStamp = DateFormat.format("yyyy-MM-dd", new Date());
                String uRecordingFolder = DateStamp.toString();
                String FullPath = AppShared.gRootFolder + uRecordingFolder + "/";
                File RecordingFolder = new File(FullPath);
                File DataFile = new File(FullPath + AppShared.gFileNameRequested);
                String sResult;
                // A name that resolves outside today's folder is reported as NOFILE and is never
                // deleted.
                if (!DataFile.exists() || !isInsideFolder(RecordingFolder, DataFile)) {
                    sResult = "FILEDELETE:::NOFILE:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                } else {
                    if (DataFile.delete())
                        sResult = "FILEDELETE:::SUCCESS:::" + "\r\n";
                    else
                        sResult = "FILEDELETE:::ERROR:::" + "\r\n";
                    if (!(AppShared.gConnectionMode == 4)) {
                        if (AppShared.gConnectionMode == 1)
                            AppCameraMode.BluetoothService.write(sResult.getBytes());
                        else if (AppCameraMode.WifiService != null)
                            AppCameraMode.WifiService.write(sResult.getBytes());
                    }
                }//-- end else

            } catch (Exception e) {
                if (!(AppShared.gConnectionMode == 4)) {
                    if (AppShared.gConnectionMode == 1)
                        AppCameraMode.BluetoothService.write(("FILEDELETE:::ERROR:::" + "\r\n").getBytes());
                    else if (AppCameraMode.WifiService != null)
                        AppCameraMode.WifiService.write(("FILEDELETE:::ERROR:::" + "\r\n" + "\r\n").getBytes());
                }
                e.printStackTrace();
            } finally {
                AppShared.gDataProcessing = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * appended so that folder "/data/day" does not accept "/data/dayb/f". An IOException from
     * getCanonicalPath goes to the caller, whose catch sends an error reply.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

   /**
    * Sends a file as a FILECONTENT header, a 250 ms pause, then raw 8192-byte chunks; NOFILE or
    * FILEERROR replace the body when the file is missing or reading fails.
    */
   public static class RunFileSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                // Clears any cancel raised before this send started.
                CancelRequestAction = false;
                File theFile;
                // theFolder stays null for "lastphoto", which skips the folder check below.
                File theFolder = null;
                if(AppShared.gFileNameRequested.toLowerCase().equals("lastphoto")) {
                    theFile = new File(AppShared.gLastPhotoPath);
                }
                else {
                    String fileSep = "/";
                    CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                    theFolder = new File(AppShared.gRootFolder + sdf);
                    theFile = new File(AppShared.gRootFolder + sdf + fileSep + AppShared.gFileNameRequested);
                }
                // a requested name is only a file of the day's folder
                if (theFile.exists() && (theFolder == null || isInsideFolder(theFolder, theFile))) {
                    //File is valid
                    String cMsg = "";
                    cMsg = "FILECONTENT:::" +
                            String.valueOf((int)theFile.length()) + ":::" +
                            theFile.getName() + ":::";
                    cMsg += "\r\n";
                    byte[] bFileContent = cMsg.getBytes();

                    // A cancel before the header skips it. The body read then stops at once,
                    // because the loop tests the flag before writing the first byte.
                    if(!CancelRequestAction) {
                        if (AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                    }
                    // A 250 ms pause separates the header from the first data chunk.
                    Thread.sleep(250);
                    NewFileData = null;

                    fis = new FileInputStream(theFile);
                    is = new BufferedInputStream(fis);
                    bos = new ByteArrayOutputStream();
                    int i;

                    int nb = 0;
                    int size = 8192;
                    // Read the file and send it in chunks of "size" bytes whenever two chunks are buffered
                    i = is.read();
                    while (i != -1 && !CancelRequestAction) {
                        bos.write(i);
                        i = is.read();
                        // Bytes are read one at a time into bos. When it reaches 16384 bytes, the
                        // two full 8192-byte chunks are written and bos starts over.
                        if(bos.size() >= (size * 2)) {
                            NewFileData = bos.toByteArray();
                            if(NewFileData != null) {
                                byte[] sendData;
                                int dataLength = NewFileData.length;
                                nb = dataLength / size;
                                if ((nb * size) < dataLength) {
                                    nb++;
                                }
                                for (int idx = 0; idx < nb; idx++) {
                                    sendData = new byte[size];
                                    int start = idx * size;
                                    for (int b = 0; b < size; b++) {
                                        int idx2 = start + b;
                                        if (idx2 < dataLength) {
                                            sendData[b] = NewFileData[idx2];
                                        } else {
                                            break;
                                        }
                                    }
                                    if (AppShared.gConnectionMode != 4) {
                                        if (AppShared.gConnectionMode == 1) {
                                            // Inside the loop every chunk is full, since bos is
                                            // flushed at exactly 16384 bytes, so writing
                                            // sendData.length sends exactly the bytes read.
                                            AppCameraMode.BluetoothService.write(sendData, 0, sendData.length);
                                        } else {
                                            if (AppCameraMode.WifiService != null) {
                                                AppCameraMode.WifiService.write(sendData, 0, sendData.length);
                                            }
                                        }
                                    }
                                }
                                if(NewFileData != null) {
                                    NewFileData = null;
                                }
                            }
                            bos.flush();
                            bos.close();
                            bos = null;
                            bos = new ByteArrayOutputStream();
                        }
                    }
                    // Remainder below 16384 bytes: a 20000-byte file sends 16384 in the loop and
                    // leaves 3616 here, written as a single 3616-byte chunk.
                    if(bos.size() > 0) {
                        NewFileData = bos.toByteArray();
                    }
                    if(NewFileData != null && !CancelRequestAction) {
                        byte[] sendData;
                        int dataLength = NewFileData.length;
                        nb = dataLength / size;
                        if ((nb * size) < dataLength) {
                            nb++;
                        }
                        for (int idx = 0; idx < nb; idx++) {
                            // Cancel is checked before each remaining chunk.
                            if (CancelRequestAction) {
                                break;
                            }
                            sendData = new byte[size];
                            int start = idx * size;
                            for (int b = 0; b < size; b++) {
                                int idx2 = start + b;
                                if (idx2 < dataLength) {
                                    sendData[b] = NewFileData[idx2];
                                } else {
                                    break;
                                }
                            }
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(sendData, 0, Math.min(size, dataLength - start));
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(sendData, 0, Math.min(size, dataLength - start));
                                    }
                                }
                            }
                        }
                       if(NewFileData != null) {
                          NewFileData = null;
                       }
                    }                    
                    // Closing the buffered stream also closes the FileInputStream under it.
                    is.close();
                    is = null;
                    bos.flush();
                    bos.close();
                    bos = null;
                }
                else {
                    //Send no !!! File does NOT exist
                    String cMsg = "FILECONTENT:::NOFILE:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception, including a failed folder check or an interrupted sleep, ends in
                // a FILEERROR reply.
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;

                // The finally clears the cancel flag, the requested name and the processing flag,
                // then requests frame 13.
                CancelRequestAction = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    /**
     * User-folder variant of RunFileSend: same header, pause and chunk protocol, reading the
     * document through the content resolver.
     */
    public static class RunFileSendUserFolder implements Runnable {
        @Override
        public void run() {
            DocumentFile theFile = null;
            try {
                AppShared.gDataProcessing = true;
                CancelRequestAction = false;
                if(AppShared.gFileNameRequested.toLowerCase().equals("lastphoto")) {
                    // "lastphoto" sends the last saved document; other names are looked up with
                    // findFile in today's folder, which is created when missing.
                    theFile = AppShared.gCurrentDocumentFile;
                }
                else {
                    CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                    Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                    Uri userUri;
                    DocumentFile userDocFile;
                    userUri = Uri.parse(AppShared.PrefUserFolder);
                    userDocFile = DocumentFile.fromTreeUri(AppShared.gContext, userUri);
                    AppShared.gCurrentRecordingFolder = userDocFile.findFile(String.valueOf(sdf));
                    if(AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists()) {
                        AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userDocFile, String.valueOf(sdf));
                    }
                    theFile = AppShared.gCurrentRecordingFolder.findFile(AppShared.gFileNameRequested);
                    // The found document, or null, is also stored as gLastRequestedFile.
                    AppShared.gLastRequestedFile = theFile;
                }
                if (theFile != null && theFile.exists()) {
                    //File is valid
                    String cMsg = "";
                    cMsg = "FILECONTENT:::" +
                            String.valueOf((int)theFile.length()) + ":::" +
                            theFile.getName() + ":::";
                    cMsg += "\r\n";
                    byte[] bFileContent = cMsg.getBytes();

                    if(!CancelRequestAction) {
                        if (AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                    }
                    Thread.sleep(250);

                    InputStream fis;
                    NewFileData = null;

                    // The stream comes from the content resolver for the document's URI rather
                    // than from a file path.
                    fis = AppShared.gActivity.getContentResolver().openInputStream(theFile.getUri());
                    is = new BufferedInputStream(fis);
                    bos = new ByteArrayOutputStream();
                    int i;

                    int nb = 0;
                    int size = 8192;
                    // Read the file and send it in chunks of "size" bytes whenever two chunks are buffered
                    i = is.read();
                    while (i != -1 && !CancelRequestAction) {
                        bos.write(i);
                        i = is.read();
                        if(bos.size() >= (size * 2)) {
                            NewFileData = bos.toByteArray();
                            if(NewFileData != null) {
                                byte[] sendData;
                                int dataLength = NewFileData.length;
                                nb = dataLength / size;
                                if ((nb * size) < dataLength) {
                                    nb++;
                                }
                                for (int idx = 0; idx < nb; idx++) {
                                    sendData = new byte[size];
                                    int start = idx * size;
                                    for (int b = 0; b < size; b++) {
                                        int idx2 = start + b;
                                        if (idx2 < dataLength) {
                                            sendData[b] = NewFileData[idx2];
                                        } else {
                                            break;
                                        }
                                    }
                                    if (AppShared.gConnectionMode != 4) {
                                        if (AppShared.gConnectionMode == 1) {
                                            AppCameraMode.BluetoothService.write(sendData, 0, sendData.length);
                                        } else {
                                            if (AppCameraMode.WifiService != null) {
                                                AppCameraMode.WifiService.write(sendData, 0, sendData.length);
                                            }
                                        }
                                    }
                                }
                                if(NewFileData != null) {
                                    NewFileData = null;
                                }
                            }
                            bos.flush();
                            bos.close();
                            bos = null;
                            bos = new ByteArrayOutputStream();
                        }
                    }
                    if(bos.size() > 0) {
                        NewFileData = bos.toByteArray();
                    }
                    if(NewFileData != null && !CancelRequestAction) {
                        byte[] sendData;
                        int dataLength = NewFileData.length;
                        nb = dataLength / size;
                        if ((nb * size) < dataLength) {
                            nb++;
                        }
                        for (int idx = 0; idx < nb; idx++) {
                            if (CancelRequestAction) {
                                break;
                            }
                            sendData = new byte[size];
                            int start = idx * size;
                            for (int b = 0; b < size; b++) {
                                int idx2 = start + b;
                                if (idx2 < dataLength) {
                                    sendData[b] = NewFileData[idx2];
                                } else {
                                    break;
                                }
                            }
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(sendData, 0, Math.min(size, dataLength - start));
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(sendData, 0, Math.min(size, dataLength - start));
                                    }
                                }
                            }
                        }
                        if(NewFileData != null) {
                            NewFileData = null;
                        }
                    }
                    is.close();
                    is = null;
                    bos.flush();
                    bos.close();
                    bos = null;
                }
                else {
                    //Send no !!! File does NOT exist
                    String cMsg = "FILECONTENT:::NOFILE:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FILECONTENT:::FILEERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;
                CancelRequestAction = false;
                AppShared.gFileNameRequested = "";
                MyCameraPreview.RequestPreviewFrame(13);
                System.gc();
            }
        }
    }

    /**
     * Stream and buffers shared by RunFileSend and RunFileSendUserFolder; each runner reassigns
     * them at the start of its read.
     */
    private static ByteArrayOutputStream bos;
    /**
     * NewFileData holds the chunk data being sent, for the file runners and for SendFileData
     * alike.
     */
    private static byte[] NewFileData;
    private static FileInputStream fis;
    private static BufferedInputStream is;

    //Batch folder file send
    private static StringBuilder sb;

    /**
     * Lists one page of today's folder as Base64 entries, writes a FOLDERFILES header, then posts
     * the list body 400 ms later.
     */
    public static class RunFolderFilesSend implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                CancelRequestAction = false;
                CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                File theDir = new File(AppShared.gRootFolder + sdf);
                if (theDir.exists() && theDir.isDirectory()) {
                    sb = new StringBuilder();
                    // Files pass Util's send filter and are sorted by name in descending order,
                    // ignoring case, so timestamp names put the newest first.
                    File [] myFiles = theDir.listFiles(new Util.FolderFileFilterToSend());
                    Arrays.sort(myFiles, new Comparator<File>(){
                        public int compare(File f1, File f2) {
                            return f2.getName().toLowerCase()
                                    .compareTo(f1.getName().toLowerCase()); } });
                    // Files are sent in pages of 10, selected by gFolderFileSendIndex (1-based)
                    int idx = 0;
                    // Page 2 selects entries 11 to 20 (StartIdx 11, EndIdx 20); only entries that
                    // are files are counted.
                    int StartIdx = ((AppShared.gFolderFileSendIndex - 1) * 10) + 1;
                    int EndIdx = AppShared.gFolderFileSendIndex * 10;
                    for(File thisFile : myFiles) {
                        if(thisFile.isFile()) {
                            idx++;
                            if(idx >= StartIdx && idx <= EndIdx) {
                                if (sb.length() > 0) {
                                    // "|::|" separates entries, so it is only added before the
                                    // second and later ones.
                                    sb.append("|::|");
                                }
                                // Each entry is the file info string followed directly by the
                                // Base64 of the data Util returns for the file, with the video
                                // call used for names ending in "mp4".
                                sb.append(Util.GetFileInfoString(thisFile));
                                if (thisFile.getName().endsWith("mp4")) {
                                    sb.append(Base64.encodeBytes(Util.GetVideoFileData(thisFile)));
                                } else {
                                    sb.append(Base64.encodeBytes(Util.GetImageFileData(thisFile)));
                                }
                            }
                        }
                    }
                    if(sb != null && sb.length() > 0) {
                        // The list stays in AppShared.gFolderFileListData until
                        // SendFolderFilesData writes it.
                        AppShared.gFolderFileListData = sb.toString().getBytes();
                        AppShared.FileListDataLength = AppShared.gFolderFileListData.length;
                    }
                    else {
                        AppShared.gFolderFileListData = null;
                        AppShared.FileListDataLength = 0;
                    }

                    if(sb != null && sb.length() > 0) {
                        String cMsg = "";
                        // The header gives the list's byte length and the number of entries the
                        // filter returned, not only this page's count.
                        cMsg = "FOLDERFILES:::" +
                                String.valueOf(AppShared.FileListDataLength) + ":::" +
                                String.valueOf(myFiles.length) + ":::";
                        cMsg += "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(!CancelRequestAction) {
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(bFileContent);
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(bFileContent);
                                    }
                                }
                            }
                            // The list body follows 400 ms later, and a cancel raised before then
                            // stops it in SendFolderFilesData.
                            SendFolderFilesDataHandler.sendEmptyMessageDelayed(0, 400);
                        }
                    }
                    else {
                        String cMsg = "FOLDERFILES:::NOFILES:::" + "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                        // With no files on this page no list body follows, so the next frame is
                        // requested here instead.
                        MyCameraPreview.RequestPreviewFrame(13);
                    }
                }
                else {
                    //Send no !!! Folder does NOT exist
                    String cMsg = "FOLDERFILES:::NOFOLDER:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;
                CancelRequestAction = false;
                AppShared.gFolderNameRequested = "";
            }
        }
    }

    /**
     * Same paging and protocol as RunFolderFilesSend for today's user folder. listFiles is not
     * sorted here, so pages follow the order the document provider returns.
     */
    public static class RunFolderFilesSendUserFolder implements Runnable {
        @Override
        public void run() {
            try {
                AppShared.gDataProcessing = true;
                CancelRequestAction = false;
                CharSequence sdf = DateFormat.format("yyyy-MM-dd",  new Date());
                Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                Uri userUri;
                DocumentFile userDocFile = null;
                userUri = Uri.parse(AppShared.PrefUserFolder);
                userDocFile = DocumentFile.fromTreeUri(AppShared.gContext, userUri);
                AppShared.gCurrentRecordingFolder = userDocFile.findFile(String.valueOf(sdf));
                if(AppShared.gCurrentRecordingFolder == null || !AppShared.gCurrentRecordingFolder.exists()) {
                    // A missing day folder is created, so a new day answers NOFILES rather than
                    // NOFOLDER.
                    AppShared.gCurrentRecordingFolder = Util.CreateNewUserFolder(userDocFile, String.valueOf(sdf));
                }
                if (AppShared.gCurrentRecordingFolder.exists() &&
                        AppShared.gCurrentRecordingFolder.isDirectory()) {
                    sb = new StringBuilder();
                    DocumentFile [] myFiles = AppShared.gCurrentRecordingFolder.listFiles();
                    // Files are sent in pages of 10, selected by gFolderFileSendIndex (1-based)
                    int idx = 0;
                    int StartIdx = ((AppShared.gFolderFileSendIndex - 1) * 10) + 1;
                    int EndIdx = AppShared.gFolderFileSendIndex * 10;
                    for(DocumentFile thisFile : myFiles) {
                        if(thisFile.isFile()) {
                            idx++;
                            if(idx >= StartIdx && idx <= EndIdx) {
                                if (sb.length() > 0) {
                                    sb.append("|::|");
                                }
                                sb.append(Util.GetFileInfoStringUserFolder(thisFile));
                                if (thisFile.getName().endsWith("mp4")) {
                                    sb.append(Base64.encodeBytes(Util.GetVideoFileDataUserFolder(thisFile)));
                                } else {
                                    sb.append(Base64.encodeBytes(Util.GetImageFileDataUserFolder(thisFile)));
                                }
                            }
                        }
                    }
                    if(sb != null && sb.length() > 0) {
                        AppShared.gFolderFileListData = sb.toString().getBytes();
                        AppShared.FileListDataLength = AppShared.gFolderFileListData.length;
                    }
                    else {
                        AppShared.gFolderFileListData = null;
                        AppShared.FileListDataLength = 0;
                    }

                    if(sb != null && sb.length() > 0) {
                        String cMsg = "";
                        cMsg = "FOLDERFILES:::" +
                                String.valueOf(AppShared.FileListDataLength) + ":::" +
                                String.valueOf(myFiles.length) + ":::";
                        cMsg += "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(!CancelRequestAction) {
                            if (AppShared.gConnectionMode != 4) {
                                if (AppShared.gConnectionMode == 1) {
                                    AppCameraMode.BluetoothService.write(bFileContent);
                                } else {
                                    if (AppCameraMode.WifiService != null) {
                                        AppCameraMode.WifiService.write(bFileContent);
                                    }
                                }
                            }
                            SendFolderFilesDataHandler.sendEmptyMessageDelayed(0, 400);
                        }
                    }
                    else {
                        String cMsg = "FOLDERFILES:::NOFILES:::" + "\r\n";
                        byte[] bFileContent = cMsg.getBytes();
                        if(AppShared.gConnectionMode != 4) {
                            if (AppShared.gConnectionMode == 1) {
                                AppCameraMode.BluetoothService.write(bFileContent);
                            } else {
                                if (AppCameraMode.WifiService != null) {
                                    AppCameraMode.WifiService.write(bFileContent);
                                }
                            }
                        }
                        MyCameraPreview.RequestPreviewFrame(13);
                    }
                }
                else {
                    //Send no !!! Folder does NOT exist
                    String cMsg = "FOLDERFILES:::NOFOLDER:::" + "\r\n";
                    byte[] bFileContent = cMsg.getBytes();
                    if(AppShared.gConnectionMode != 4) {
                        if (AppShared.gConnectionMode == 1) {
                            AppCameraMode.BluetoothService.write(bFileContent);
                        } else {
                            if (AppCameraMode.WifiService != null) {
                                AppCameraMode.WifiService.write(bFileContent);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                if(AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(("FOLDERFILES:::FOLDERERROR:::" + "\r\n").getBytes());
                        }
                    }
                }
                e.printStackTrace();
            }
            finally {
                AppShared.gDataProcessing = false;
                CancelRequestAction = false;
                AppShared.gFolderNameRequested = "";
            }
        }
    }

    /**
     * Writes the prepared list in one call unless the request was cancelled; frame 13 is requested
     * either way.
     */
    private static class SendFolderFilesData implements Runnable {
        @Override
        public void run() {
            if(!CancelRequestAction) {
                if (AppShared.gConnectionMode != 4) {
                    if (AppShared.gConnectionMode == 1) {
                        AppCameraMode.BluetoothService.write(AppShared.gFolderFileListData, 0, AppShared.gFolderFileListData.length);
                    } else {
                        if (AppCameraMode.WifiService != null) {
                            AppCameraMode.WifiService.write(AppShared.gFolderFileListData, 0, AppShared.gFolderFileListData.length);
                        }
                    }
                }
            }
            MyCameraPreview.RequestPreviewFrame(13);
        }
    }
    // posts the sending of the prepared folder file list
    private static final Handler SendFolderFilesDataHandler = new Handler() {
        // Posts SendFolderFilesData to this handler's looper when the delayed message fires.
        @Override
        public void handleMessage(Message msg) {
            new Handler().post(new SendFolderFilesData());
        }
    }; //End of Handler

	/**
	 * Replies CAMERASETTINGS:::values::: for the requested setting code. Wear mode instead sends
	 * the message with the code appended to the "/settings" path.
	 */
	private static class SettingsRequestSend implements Runnable {
		public String WhichSetting;
		
        public void run()
        {
                try {
                		// Stop autofeed, if it's enabled
                		MyCameraPreview.AutoFeed = false;
    
                		// WhichSetting must parse as an int; a failure is caught and printed, and
                		// no reply is sent.
                		int intSetting = Integer.parseInt(WhichSetting);
                        final String dataToSend = Util.GetPreferenceValuesString(HandlerContext, intSetting, AppShared.gPreferences);
                        final String theMessage = "CAMERASETTINGS:::" + dataToSend + ":::";
                        byte[] theMessageBytes = (theMessage + "\r\n").getBytes();
                        if( AppShared.gConnectionMode == 4 ){
                    		final String wearMessage = theMessage + WhichSetting;
                    		AppCameraMode.sendMessageToWear( "/settings" , wearMessage);
                    	}
                        else if( AppShared.gConnectionMode == 1 ){
                        	AppCameraMode.BluetoothService.write(theMessageBytes);
                        }
                        else{
                        	AppCameraMode.WifiService.write(theMessageBytes);
                        }  
                } catch ( Exception e ) { e.printStackTrace(); }
                finally {
                	// Auto-feed was turned off at the start of the try, so in the usual case this
                	// restarts it and requests frame 13.
                	if(!MyCameraPreview.AutoFeed) {
			        	MyCameraPreview.AutoFeed = true;
			        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
			        }
                }
        }
	}
	
	private static class SettingsChangeSendResult implements Runnable {
		private final String settingsResult = "SETTINGSRESULT:::";
		public int WhichSetting;
		public String SettingValue;
		
        public void run()
        {
        	// The reply is SETTINGSRESULT:::code::: plus a status, 1 for success and 3 for
        	// failure, so a failed flash change gives "SETTINGSRESULT:::58:::3".
        	String outMessage = settingsResult + String.valueOf(WhichSetting) + ":::";
        	boolean result = false;
        	try {
        		// Auto-feed is stopped before the camera parameter changes, so no frame is being
        		// encoded while the camera is reconfigured.
        		MyCameraPreview.AutoFeed = false;	// Stop frame processing, if any
        		
        		if( WhichSetting == 55 ){	
                    result = MyCameraHelper.SetCameraPictureSize(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
            		HandlerActivity.runOnUiThread(new Runnable()
            		{
            		    public void run()
            		    {
            		    }
            		});
                }
            	else if( WhichSetting == 56 ){
                	result = MyCameraHelper.SetCameraJpegQuality(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if( WhichSetting == 57 ){
                	result = MyCameraHelper.SetCameraFocusMode( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if( WhichSetting == 58 ){
                	result = MyCameraHelper.SetCameraFlashMode( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if( WhichSetting == 73 ){
            		// No change is applied for this setting
            	}
            	else if( WhichSetting == 500 ){
                	result = MyCameraHelper.SetCameraVideoSize( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
            		HandlerActivity.runOnUiThread(new Runnable()
            		{
            		    public void run()
            		    {
            		    }
            		});
                }
            	else if( WhichSetting == 501 ){
                	result = MyCameraHelper.SetCameraVideoDuration( HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue );
                }
            	else if(WhichSetting == 513) {
        			result = MyCameraHelper.SetCameraPreviewQuality(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue);
            	}
            	else if(WhichSetting == 512) {
        			// A new preview size makes the UI thread reinitialise the camera, turn
        			// auto-feed on and send message 20 so the preview is marked as running.
        			result = MyCameraHelper.SetCameraPreviewSize(HandlerContext, MyCameraPreview.AppCamera, AppShared.gPreferences, SettingValue);
        			
        			// Reinitialize the camera with the new preview size and resume autofeed
        			HandlerActivity.runOnUiThread(new Runnable()
            		{
            		    public void run()
            		    {
            		    	AppCameraMode.initCamera();
            		    	MyCameraPreview.AutoFeed = true;
            		    	CameraHandler.sendEmptyMessage(20);
            		    }
            		});
     	
            	}
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
            	// The reply is built in the finally, so an exception while applying still sends
            	// status 3.
            	if(result)
            		outMessage += String.valueOf(1);
        		else
        			outMessage += String.valueOf(3);
				
	        	byte[] outMsg = (outMessage + "\r\n").getBytes();
	        	
	        	// Send message to the master device
	        	if(AppShared.gConnectionMode == 4){
	        		AppCameraMode.sendMessageToWear( "/settings-set" , outMessage);
	        	}
	        	else if( AppShared.gConnectionMode == 1)
	        		AppCameraMode.BluetoothService.write(outMsg);
	        	else
	        		AppCameraMode.WifiService.write(outMsg);

	        	// If the preview-size path has already turned auto-feed back on, this restart is
	        	// skipped.
	        	if(!MyCameraPreview.AutoFeed) {
		        	MyCameraPreview.AutoFeed = true;
		        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
		        }
        	}
        }
	}
	

	/**
	 * Replies ZOOMRESULT:::level::: with the int SetCameraZoom returns, or 0 when it throws, then
	 * restarts auto-feed if it is off.
	 */
	private static class ZoomChangeSendResult implements Runnable {
		private final String settingsResult = "ZOOMRESULT:::";
		public String ZoomMode;
		
        public void run()
        {
        	int result = 0;
        	try {
        		result = MyCameraHelper.SetCameraZoom(HandlerContext, MyCameraPreview.AppCamera, ZoomMode);
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
		        	if( AppShared.gConnectionMode == 1 )
		        		AppCameraMode.BluetoothService.write(outMsg);
		        	else
		        		AppCameraMode.WifiService.write(outMsg);
	        	}
	        	if(!MyCameraPreview.AutoFeed) {
		        	MyCameraPreview.AutoFeed = true;
		        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
		        }
        	}
        }
	}
	
	/**
	 * Replies ZOOMTOGGLERESULT:::true or false:::; false is sent when the toggle throws.
	 */
	private static class ZoomToggleSendResult implements Runnable {
		private final String settingsResult = "ZOOMTOGGLERESULT:::";
		public String CameraZoom;

        public void run()
        {
        	boolean result = false;
        	
        	try {
        		result = MyCameraHelper.SetCameraZoomToggle(HandlerContext, MyCameraPreview.AppCamera, CameraZoom);		
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
		        	if( AppShared.gConnectionMode == 1 )
		        		AppCameraMode.BluetoothService.write(outMsg);
		        	else
		        		AppCameraMode.WifiService.write(outMsg);
	        	}
	        	if(!MyCameraPreview.AutoFeed) {
		        	MyCameraPreview.AutoFeed = true;
		        	MyCameraPreview.RequestPreviewFrame(13); // Resume autofeed
		        }
        	}
        }
	}
	
	/**
	 * Replies SOUNDTOGGLERESULT with the state the camera screen returns. Unlike the zoom runners,
	 * it does not touch auto-feed.
	 */
	private static class SoundToggleSendResult implements Runnable {
		private final String settingsResult = "SOUNDTOGGLERESULT:::";
		public String SoundEnabled;
		
        public void run()
        {
        	boolean result = false;
        	try {
        		result = AppCameraMode.HandleToggleSoundRequest();
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
		        	if(AppShared.gConnectionMode == 1 )
		        		AppCameraMode.BluetoothService.write(outMsg);
		        	else
		        		AppCameraMode.WifiService.write(outMsg);
	        	}
        	}
        }
	}
	
	/**
	 * Reads AppShared.gSaveLocation without changing it and replies GPSSTATUS:::true or false:::.
	 */
	public static class GpsStatusSend implements Runnable {
		private final String settingsResult = "GPSSTATUS:::";
		public String GpsEnabled;
		
        public void run()
        {
        	boolean result = false;
        	try {
        		result = AppShared.gSaveLocation; 
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
	        		if( AppShared.gConnectionMode == 1 )
	        			AppCameraMode.BluetoothService.write(outMsg);
	        		else
	        			AppCameraMode.WifiService.write(outMsg);
	        	}
        	}
        }
	}
	
	private static class GpsToggleSendResult implements Runnable {
		private final String settingsResult = "GPSTOGGLERESULT:::";
		public String GpsEnabled;
		
        public void run()
        {
        	boolean result = false;
        	try {
        		// Asks for the opposite of the current gSaveLocation; the reply carries whatever
        		// HandleToggleGpsRequest returns, false if it throws.
        		result = AppCameraMode.HandleToggleGpsRequest(!AppShared.gSaveLocation);
        	}
        	catch ( Exception e ) { e.printStackTrace(); }
        	finally {
	        	String outMessage = settingsResult + String.valueOf(result);
	        	outMessage += ":::\r\n";
	        	byte[] outMsg = (outMessage).getBytes();
	        	
	        	// Send message to the master device
	        	if( AppShared.gConnectionMode != 4 ) {
		        	if(AppShared.gConnectionMode == 1 )
		        		AppCameraMode.BluetoothService.write(outMsg);
		        	else
		        		AppCameraMode.WifiService.write(outMsg);
	        	}
        	}
        }
	}
}
