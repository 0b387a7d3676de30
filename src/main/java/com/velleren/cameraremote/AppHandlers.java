package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.PopupWindow;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * Static message handlers that route camera, remote and settings messages to the UI thread.
 */
public class AppHandlers
{
	public static PopupWindow MyPopup = null;
	public static byte [] FrameData;
	public static byte [] FrameData2;
	public static byte [] FrameData3;
	private static byte [] NewFileData;
	public static byte [] RemoteFileListData;
	public static Context HandlerContext = null;
	public static Activity HandlerActivity = null;
	public static MyCameraPreview.Events PreviewEvents = null;
	
	public static Bitmap NewFrameBitmap = null;
	private static BitmapFactory.Options NewFrameBitmapOption = new BitmapFactory.Options();
	public static ByteArrayOutputStream NewFrameBos = null;
	/**
	 * FrameNumber starts at 1 and stays within 1 to 2.
	 */
	public static int FrameNumber = 1, RemoteTarget = 0;
	/**
	 * BluetoothHandlerRemote dispatches only TARGET_REMOTE and TARGET_SYNC; the other targets get
	 * no callbacks from it.
	 */
	public static final int TARGET_REMOTE=0, TARGET_SYNC= 1, TARGET_CAMERA=2, TARGET_WEB=3, TARGET_CAMERA_2= 4, TARGET_REMOTE_2= 5;
	public static final int PopupDuration = 5000;
	/**
	 * Values stored in DialogTaskStatus: TASK_NONE when idle, TASK_STARTED while a connection is
	 * being made.
	 */
	public static final int TASK_NONE=-1, TASK_STARTED=0, TASK_ENDED=1, TASK_ERROR=2;
	public static int DialogTaskStatus = TASK_NONE;


	/////////////// Main camera mode ///////////////
	private static ByteArrayOutputStream bos; 
	private static BufferedInputStream is ;
	private static FileInputStream fis; 
	private static String delay_message = null;
	static private WifiServiceSync delay_wifi;
	static private BluetoothServiceSync delay_bluetooth;

	/////////////// Remote control ///////////////
	public static int RemotefileListCount = 0;
	public static Bitmap NewFrameBitmapWear = null;
	public static Bitmap TempFrameBitmap = null;
	public static Bitmap NewFrameBitmap2 = null;
	public static Bitmap NewFrameBitmap3 = null;
	public static Bitmap NewPhotoBitmap = null;
	public static Bitmap TempPhotoBitmap = null;
	private static StringBuilder sb = null;


	/**
	 * 200 by 150 keeps a 4:3 ratio.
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
			switch (msg.what)
			{
			case 4: // device name
				// Bundle.getString gives null for a missing key, and the null is passed on
				// unchanged.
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
				// Runs on the handler thread before the state is read, so popups and dialogs close
				// on every state change, including connecting and listening.
				ClosePopupWindowAndDialog();
				Bundle b = msg.getData();
				// Bundle.getInt gives 0 for a missing key, so a message without "state" is handled
				// as disconnected, and one without "mode" matches neither transport.
				int arg2 = b.getInt("state");
				int arg1 = b.getInt("mode");

				// state: 0 none, 1 listen, 2 connecting, 3 connected; mode: 1 bluetooth, 2 wifi
				switch (arg2)
				{
				case 0 : 
					if(arg1==2)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								AppCameraMode.HandleWifiDisconnected();
							}
						});
					}
					else if(arg1==1)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								AppCameraMode.HandleBluetoothDisconnected();
							}
						});
					}
					// Reset even when mode is neither 1 nor 2, and even on the camera side,
					// because both remote screens share these status fields.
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
				case 2 : 
					// Marks a connection attempt in progress; states 0 and 3 clear it back to
					// TASK_NONE.
					AppRemoteMode.DialogTaskStatus = TASK_STARTED;
					AppRemoteSync.DialogTaskStatus = TASK_STARTED;
					break;
				case 3 : 
					if(arg1==2)
					{
						HandlerActivity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								AppCameraMode.HandleWifiConnected();
							}
						});
					}
					else if(arg1==1)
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
			switch (msg.what)
			{
			case 4: // device name
				final String connected_device = msg.getData().getString("device_name");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// RemoteTarget is read when the runnable runs on the UI thread, not when
						// the message arrived. Any target other than TARGET_REMOTE or TARGET_SYNC
						// drops the message.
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
				ClosePopupWindowAndDialog();

				Bundle b = msg.getData();
				int arg2 = b.getInt("state");
				int arg1 = b.getInt("mode");

				// state: 0 none, 1 listen, 2 connecting, 3 connected; mode: 1 bluetooth, 2 wifi
				switch (arg2)
				{
				case 0 : 
					if(arg1==1)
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
					else if(arg1==2)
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
					AppRemoteMode.DialogTaskStatus = TASK_NONE;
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
					AppRemoteMode.DialogTaskStatus = TASK_STARTED;
					AppRemoteSync.DialogTaskStatus = TASK_STARTED;
					break;
				case 3 : 
					if(arg1==2)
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
					// Plain if rather than else-if; the effect is the same because mode has only
					// one value.
					if(arg1==1)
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
					AppRemoteMode.DialogTaskStatus = TASK_NONE;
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
			case 9: // new frame
				if(RemoteTarget==TARGET_REMOTE)
				{
					// Posts a redraw only when none is already queued, so frames that arrive
					// faster than they are drawn collapse into one pending redraw instead of
					// piling up. Only what 0 is checked, so other message codes on that handler do
					// not block it.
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
				// Cycles 1, 2, 1, 2 and is advanced after the redraw is requested, whichever
				// target is active or none.
				FrameNumber++;
				if(FrameNumber>2) FrameNumber=1;
				break;
			case 26: // file contents received
				// Once a result arrives, a received length still at 0 becomes -1 and a nonzero
				// length is kept. Cases 14 and 36 do the same; cases 25 and 99 do not touch it.
				if(AppShared.FileReceivedLength==0) AppShared.FileReceivedLength=-1;
				final int photo_result = msg.getData().getInt("result");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleFileContentsReceived(photo_result);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleFileContentsReceived(photo_result);
						}
					}
				});
				break;
			case 30: // file data receiving status
				// Called on the handler thread, not through runOnUiThread, unlike the result cases
				// around it.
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
				if(AppShared.FileReceivedLength==0) AppShared.FileReceivedLength=-1;
				final int photo_result1 = msg.getData().getInt("result");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandlePhotoActionResult(photo_result1);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandlePhotoActionResult(photo_result1);
						}
					}
				});
				break;
			case 25: // folder files list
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
				Bundle b15 = msg.getData();
				final int arg25 = b15.getInt("result");
				final int arg15 = b15.getInt("result2");
				final boolean batt_charging = b15.getBoolean("result3");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// Battery and disk status reach only the remote screen; under TARGET_SYNC
						// it is dropped.
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleBatteryDiskStatusReceived(arg25,arg15, batt_charging);
						}
					}
				});
				break;
			case 36: // video action result
				if(AppShared.FileReceivedLength==0) AppShared.FileReceivedLength=-1;
				Bundle b13 = msg.getData();
				final int arg23 = b13.getInt("result");
				final int arg13 = b13.getInt("result2");
				HandlerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if(RemoteTarget==TARGET_REMOTE)
						{
							AppRemoteMode.HandleVideoActionResult(arg23,arg13);
						}
						else if(RemoteTarget==TARGET_SYNC)
						{
							AppRemoteSync.HandleVideoActionResult(arg23,arg13);
						}
					}
				});
				break;
			case 99: // file action result
				// Stores the result in AppShared.gFileActionResult before the UI runs, so readers
				// of that field see it even if the runnable has not run yet.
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
			switch (msg.what)
			{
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
				// All these codes share one setter, and msg.what is passed through to identify the
				// parameter. A new code needs a case here and support in HandleSetCameraParameter.
				HandleSetCameraParameter(msg.what, msg.getData().getString("settingvalue"));
				break;
			case 2000: 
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
				HandleEvInfoRequest();
				break;
			case 2102: 
				// value is read but not acted on
				msg.getData().getString("settingvalue");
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
}
