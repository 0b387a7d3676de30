/*
 * Runs this phone as the camera that a remote drives. onCreate publishes the screen in the
 * AppShared and AppHandlers statics, loads the settings, finds the views and starts the Wi-Fi and
 * Bluetooth services with the AppHandlers camera handlers; onStart and onStop open and release the
 * camera through SetCameraPreviewStatus. Watch requests arrive through WearHandler on the main
 * looper, and the static Handle* and Send* methods are the entry points for requests and answers.
 * Answers go over the link that AppShared.gConnectionMode picks (1 Bluetooth, 2 Wi-Fi, 4 watch).
 * Sound, location and the status dialog are started and stopped here and torn down in onDestroy.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.velleren.cameraremote.appx.Shared;
import com.velleren.cameraremote.soundprocess.AudioRecorder;
import com.velleren.cameraremote.soundprocess.IAudioRecordEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera mode: this phone's camera is driven by a remote. It listens over Wi-Fi (this device's
 * Wi-Fi address, a free port) and Bluetooth, shows the preview, and answers the remote's requests
 * through the AppHandlers handlers it hands to the services.
 */
public class AppCameraMode extends Activity {

	/**
	 * Static so the handlers and the restart code reach the running services; null before
	 * StartServices and after StopServices.
	 */
	public static WifiServiceSync WifiService;
	public static BluetoothServiceSync BluetoothService;
	/**
	 * The current instance, replaced by each onCreate; RestartActivity and the status dialog use
	 * it.
	 */
	public static Activity mActivity;
	// the watch's requests from WearListenerService; answers go back with sendMessageToWear
	public static Handler WearHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				// mRunning is false after onDestroy, so watch messages still queued for a closed
				// screen are dropped.
				if (!mRunning) return;
				switch (msg.what) {
				case AppSharedWear.MESSAGE_OPEN_ACTIVITY: // the watch's phone button while this screen is up
					// Mode 4 makes IsConnected follow wearConnected and SendZoomValues answer on
					// the watch's path; the frame request starts the feed that SendPhotoToWear
					// keeps going.
					AppShared.gConnectionMode = 4;
					wearConnected = true;
					MyCameraPreview.AutoFeed = true;
					MyCameraPreview.RequestPreviewFrame(13);
					break;
				case AppSharedWear.MESSAGE_CLOSE_ACTIVITY: // the watch screen closed
					wearConnected = false;
					// The screen is closed only for a watch session; if a Bluetooth or Wi-Fi
					// remote has since set the mode to 1 or 2, it stays open.
					if (AppShared.gConnectionMode == 4) mActivity.finish();
					break;
				case AppSharedWear.MESSAGE_ACTION_COMMAND:
					HandleWearAction(msg.getData().getInt("command"));
					break;
				case AppSharedWear.MESSAGE_SETTINGS_COMMAND:
					HandleWearSettingsRequest(msg.getData().getInt("command"));
					break;
				case AppSharedWear.MESSAGE_SETTINGS_SET: // "SETPICTURESIZE:::<value>" and the like
					HandleWearSettingsSet(msg.getData().getString("command"));
					break;
				case AppSharedWear.MESSAGE_MESSAGE:
					HandleToastMessage(msg.getData().getString("message"));
					break;
				}
			} catch (Exception ex) {
				// A failure in one message, such as a settings command without ':::', is printed
				// and later messages are still handled.
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Set from the start intent and by the watch's open and close messages; in mode 4 it alone
	 * decides IsConnected.
	 */
	public static boolean wearConnected = false;
	/**
	 * The last watch action code, stored even for codes that no case handles.
	 */
	public static int wearCommand = 0;
	public static CheckBox chkToggleCamera;

	private static Context mContext;
	private static LinearLayout mLayoutCameraView;
	private static TextView mTextStatus;
	private static ProgressDialog mDialog;
	/**
	 * true between onCreate and onDestroy; WearHandler and RestartActivity check it.
	 */
	private static boolean mRunning = false;
	private static MyLocationManager mLocationManager;
	private static AudioRecorder mAudioRecorder;
	private static boolean mSoundEnabled = false;
	/**
	 * The last PreviewData array written by SendSoundData, compared by reference so one frame
	 * array goes out once.
	 */
	private static byte[] mFrameSentOnSound;
	/**
	 * The audio callbacks post here, so SendSoundData runs on the main thread.
	 */
	private static final Handler mSoundHandler = new Handler(Looper.getMainLooper());

	/**
	 * Fits the preview view to the preview's aspect ratio, then asks for a frame if a remote is
	 * connected (the feed stopped while the preview was set up).
	 */
	public static Handler ResetCameraViewRatio = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Nothing is done until a preview exists and reports a size of at least 1 by 1.
				if (AppShared.AppPreview == null || MyCameraPreview.PreviewWidth < 1 || MyCameraPreview.PreviewHeight < 1) return;
				double previewRatio;
				// At 90 or 270 degrees the shown image is turned, so width and height swap:
				// 640x480 at 90 gives a ratio of 480 / 640 = 0.75.
				if (MyCameraPreview.CameraRotation == 90 || MyCameraPreview.CameraRotation == 270) {
					previewRatio = (double) MyCameraPreview.PreviewHeight / (double) MyCameraPreview.PreviewWidth;
				} else {
					previewRatio = (double) MyCameraPreview.PreviewWidth / (double) MyCameraPreview.PreviewHeight;
				}
				int width = mLayoutCameraView.getWidth();
				int height = mLayoutCameraView.getHeight();
				// Before layout the view reports 0 by 0; the size is then left as it is, but the
				// frame request below still runs.
				if (width > 0 && height > 0) {
					// The side that is too long is cut to the ratio: a 1080x1920 area with ratio
					// 0.75 keeps width 1080 (not above 1920 x 0.75 = 1440) and gets height 1080 /
					// 0.75 = 1440.
					if (width > height * previewRatio) width = (int) (height * previewRatio);
					else height = (int) (width / previewRatio);
					AppShared.AppPreview.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}
				if (IsConnected()) {
					MyCameraPreview.AutoFeed = true;
					MyCameraPreview.RequestPreviewFrame(13);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Status dialog: 1 closes it, 2 shows it or changes its text (obj).
	 */
	public static Handler AppDialogHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					if (mDialog != null) mDialog.dismiss();
					mDialog = null;
					break;
				case 2:
					// The first message creates an indeterminate dialog on mActivity; later texts
					// reuse it, so recording ticks update one dialog.
					if (mDialog == null) mDialog = ProgressDialog.show(mActivity, "", (CharSequence) msg.obj, true);
					else mDialog.setMessage((CharSequence) msg.obj);
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_camera_mode);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// These statics must be set before StartServices, whose services and status text use
		// mContext and the handlers' activity.
		mActivity = this;
		mContext = this;
		mRunning = true;
		AppHandlers.HandlerActivity = this;
		AppHandlers.HandlerContext = this;
		AppShared.gActivity = this;
		AppShared.gContext = this;
		AppShared.gResources = getResources();
		AppShared.gDisplay = getWindowManager().getDefaultDisplay();
		AppShared.gAppMode = 2;
		// the watch starts this screen (WearListenerService: EXTRA_MESSAGE 10000) in mode 4; otherwise the Wi-Fi service needs mode 2
		wearConnected = getIntent().getIntExtra(WearListenerService.EXTRA_MESSAGE, 0) == WearListenerService.ACTION_START_FROM_WEAR;
		AppShared.gConnectionMode = wearConnected ? 4 : 2;
		// nothing is sent yet to this screen's peer: a watch gets the camera's properties once the preview is up
		AppShared.CameraExtraPropSent = false;
		MyCameraPreview.CameraMode = MyCameraPreview.CameraModeMain;

		Util.LoadPreferenceSetting(this);
		Util.LoadDeviceRotation(this);
		Util.CheckAndCreateAppFolders();

		// The views are found before StartServices, which writes the listening text into
		// mTextStatus.
		mLayoutCameraView = (LinearLayout) findViewById(R.id.layoutCameraView);
		mTextStatus = (TextView) findViewById(R.id.textViewStatus);
		chkToggleCamera = (CheckBox) findViewById(R.id.chkToggleCamera);
		// Unchecking releases the camera; checking opens it again through initCamera.
		chkToggleCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SetCameraPreviewStatus(isChecked);
			}
		});

		// battery and disk figures for BATTERYDISK
		Shared.gAppStatus = new Shared.AppStatusData();
		// Handed out through Shared and called once now, so the battery and disk figures exist
		// before a remote asks for them.
		Shared.gStatusEvents = mStatusEvents;
		mStatusEvents.BatteryStatusEvent();

		// Location updates start only when gSaveLocation is set.
		if (AppShared.gSaveLocation) SetLocationManager(true);
		StartServices();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The camera is opened once: SetCameraPreviewStatus(true) does nothing while a preview
		// exists, and setChecked calls the listener only when the state changes.
		SetCameraPreviewStatus(true);
		chkToggleCamera.setChecked(true);
	}

	@Override
	public void onStop() {
		// the camera is released while the screen is away; onStart opens it again
		SetCameraPreviewStatus(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so watch messages and restart posts that arrive during teardown are
		// ignored.
		mRunning = false;
		StopServices();
		stopAudioRecorder();
		SetLocationManager(false);
		if (mDialog != null) mDialog.dismiss();
		mDialog = null;
		super.onDestroy();
	}

	private static void StartServices() {
		try {
			// Without Wi-Fi the empty address and port -1 make the status text show that there is
			// no Wi-Fi.
			if (UtilNetwork.IsWifiAvaiable(mContext)) {
				AppShared.gWifiInfoIp = UtilNetwork.GetWifiIpAddress2(mContext);
				// A free port is picked at each start, so the shown port can change after
				// HandleRestartServices.
				AppShared.gWifiInfoPort = UtilNetwork.GetSocketFreePort();
				// The last argument matches gAppMode: 2 on this side, 3 in AppRemoteMode.
				WifiService = new WifiServiceSync(mContext, AppHandlers.BluetoothHandlerCamera, AppHandlers.CameraSettingsHandlerCamera, AppHandlers.CameraHandler, AppHandlers.FileFolderHandler, 2);
				WifiService.ServerStart(AppShared.gWifiInfoPort, AppShared.gWifiInfoIp, Build.MODEL);
			} else {
				AppShared.gWifiInfoIp = "";
				AppShared.gWifiInfoPort = -1;
			}
			if (UtilNetwork.IsBluetoothAvailable()) {
				BluetoothService = new BluetoothServiceSync(mContext, AppHandlers.BluetoothHandlerCamera, AppHandlers.CameraSettingsHandlerCamera, AppHandlers.CameraHandler, AppHandlers.FileFolderHandler, AppShared.MY_UUID, 2);
				BluetoothService.start();
			}
		} catch (Exception ex) {
			// Both services share one try, so a Wi-Fi failure also skips Bluetooth; the listening
			// text is shown anyway.
			ex.printStackTrace();
		}
		HandleConnectionListening();
	}

	private static void StopServices() {
		try {
			// cleared first, so the state messages of the stop do not act on them
			WifiServiceSync wifi = WifiService;
			BluetoothServiceSync bluetooth = BluetoothService;
			WifiService = null;
			BluetoothService = null;
			if (wifi != null) wifi.stop();
			if (bluetooth != null) bluetooth.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void HandleRestartServices() {
		// The old services are stopped before new ones are made with a fresh port.
		StopServices();
		StartServices();
	}

	/**
	 * Called from the Wi-Fi socket thread when the remote's link is lost: the screen starts over
	 * and listens again.
	 */
	public static void RestartActivity() {
		// Read once, so the check in run compares against the instance seen when the loss was
		// reported.
		final Activity activity = mActivity;
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped when the screen was destroyed or replaced by a newer instance after the
				// post.
				if (mRunning && activity == mActivity) activity.recreate();
			}
		});
	}

	//region CAMERA

	public static void initCamera() {
		try {
			MyCameraPreview.CameraMode = MyCameraPreview.CameraModeMain;
			MyCameraHelper.GetCamerasAvailability(mContext);
			if (AppShared.AppPreview != null) {
				// An open camera is released and its view removed before the next one opens, which
				// HandleChangeCamera relies on.
				MyCameraPreview.StopPreviewReleaseCamera();
				mLayoutCameraView.removeView(AppShared.AppPreview);
				AppShared.AppPreview = null;
			}
			// Opened by MyCameraPreview.CameraId, which HandleChangeCamera changes first.
			Camera camera = MyCameraHelper.GetCameraInstanceById(mContext, MyCameraPreview.CameraId);
			AppShared.AppPreview = new MyCameraPreview(mContext, camera, AppHandlers.CameraHandler);
			mLayoutCameraView.addView(AppShared.AppPreview);
		} catch (Exception ex) {
			// On failure AppPreview can stay null, and the next SetCameraPreviewStatus(true) tries
			// again.
			ex.printStackTrace();
		}
	}

	/**
	 * true opens the camera and shows its preview if it is not shown; false releases the camera
	 * and removes the preview.
	 */
	public static void SetCameraPreviewStatus(boolean enable) {
		try {
			if (enable) {
				if (AppShared.AppPreview == null) initCamera();
			} else {
				// Disabling with no preview does nothing.
				if (AppShared.AppPreview == null) return;
				MyCameraPreview.StopPreviewReleaseCamera();
				mLayoutCameraView.removeView(AppShared.AppPreview);
				AppShared.AppPreview = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void HandleChangeCamera() {
		// With fewer than two cameras there is nothing to switch to.
		if (Camera.getNumberOfCameras() < 2) return;
		// An id that is neither the front nor the rear one switches to the front camera.
		if (MyCameraPreview.CameraId == MyCameraPreview.FrontCamId) MyCameraPreview.CameraId = MyCameraPreview.RearCamId;
		else MyCameraPreview.CameraId = MyCameraPreview.FrontCamId;
		initCamera();
	}

	/**
	 * position "x,y": the point the remote tapped, as a fraction (0 to 1) of the frame it shows.
	 * Focus and metering go to a small area around it.
	 */
	public static void HandleRemoteFocusChangeRequest(String position) {
		try {
			Camera camera = MyCameraPreview.AppCamera;
			if (camera == null) return;
			String[] xy = position.split(",");
			// camera areas run from -1000 to 1000
			int x = (int) (Float.parseFloat(xy[0]) * 2000) - 1000;
			int y = (int) (Float.parseFloat(xy[1]) * 2000) - 1000;
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			// 1000 is the highest area weight; the single area gets all of it.
			areas.add(new Camera.Area(new Rect(Math.max(-1000, x - 100), Math.max(-1000, y - 100), Math.min(1000, x + 100), Math.min(1000, y + 100)), 1000));
			Camera.Parameters p = camera.getParameters();
			if (MyCameraPreview.FocusAreaSupported) p.setFocusAreas(areas);
			if (MyCameraPreview.MeteringAreaSupported) p.setMeteringAreas(areas);
			camera.setParameters(p);
			// autoFocus with no callback only starts a focus run on the new area.
			if (MyCameraPreview.FocusAreaSupported) camera.autoFocus(null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * FOCUSINFO values: "<focus areas supported>,<metering areas supported>,<focus mode>".
	 */
	public static String GetFocusInfoData() {
		String mode = "";
		try {
			// Empty when no camera is open or reading fails; the two support flags are sent
			// anyway.
			if (MyCameraPreview.AppCamera != null) mode = MyCameraPreview.AppCamera.getParameters().getFocusMode();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return String.valueOf(MyCameraPreview.FocusAreaSupported) + "," + String.valueOf(MyCameraPreview.MeteringAreaSupported) + "," + mode;
	}

	/**
	 * EVINFO values, in the form of the colour effect list: "<supported>,<current EV>,<EV1>|<EV2>|..."
	 * with EVs as in MyCameraPreview.EvList.
	 */
	public static String GetEvInfoData() {
		int current = 0;
		try {
			if (MyCameraPreview.AppCamera != null && MyCameraPreview.EvOneStepCount > 0)
				current = MyCameraPreview.AppCamera.getParameters().getExposureCompensation() / MyCameraPreview.EvOneStepCount;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String list = MyCameraPreview.EvList == null ? "" : TextUtils.join("|", MyCameraPreview.EvList);
		return String.valueOf(MyCameraPreview.ExposureCompensationSupported) + "," + String.valueOf(current) + "," + list;
	}

	// value: an EV of MyCameraPreview.EvList
	public static void HandleEvSetRequest(String value) {
		try {
			// Reverse of GetEvInfoData: '2' with 3 steps per EV sets compensation 6; text that is
			// not a number is printed and nothing changes.
			MyCameraHelper.UpdateExposureCompensation(Integer.parseInt(value) * MyCameraPreview.EvOneStepCount);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void HandleColorEffectSetRequest(String value) {
		AppShared.ColorEffectCurrent = value;
		MyCameraHelper.UpdateColorEffect(value);
	}

	//endregion

	//region REMOTE

	public static boolean IsConnected() {
		// A watch session counts as connected only through wearConnected, not through the
		// services.
		if (AppShared.gConnectionMode == 4) return wearConnected;
		return AppHandlers.IsRemoteConnected(BluetoothService, WifiService);
	}

	// zoom ratios and the current zoom, as the CAMERASETTINGS answer for setting 75; the watch
	// gets them on /settings, as the answer to its settings request
	public static void SendZoomValues(long delay) {
		// The delay applies only to the remote message; the watch answer is sent at once.
		if (AppShared.gConnectionMode == 4) HandleWearSettingsRequest(WearListenerService.ACTION_REQUEST_SETTINGS_ZOOM);
		else AppHandlers.SendRemoteMessageDelayed("CAMERASETTINGS:::" + Util.GetPreferenceValuesString(mContext, AppSharedWear.MESSAGE_ZOOM_VALUES_REQUEST, AppShared.gPreferences) + ":::", delay, BluetoothService, WifiService);
	}

	public static void SendZoomEnabledStatus() {
		AppHandlers.SendRemoteMessage("ZOOMTOGGLERESULT:::" + String.valueOf(AppShared.gCameraZoomEnabled) + ":::", BluetoothService, WifiService);
	}

	public static void SendAfInfo(long delay) {
		AppHandlers.SendRemoteMessageDelayed("FOCUSINFO:::" + GetFocusInfoData() + ":::", delay, BluetoothService, WifiService);
	}

	public static void SendAeInfo(long delay) {
		AppHandlers.SendRemoteMessageDelayed("EVINFO:::" + GetEvInfoData() + ":::", delay, BluetoothService, WifiService);
	}

	public static void SendColorEffectValues(long delay) {
		AppHandlers.SendRemoteMessageDelayed("COLOREFFECT:::" + MyCameraHelper.GetColorEffectListString() + ":::", delay, BluetoothService, WifiService);
	}

	// a remote connected: it gets the camera's properties
	private static void SendCameraProperties() {
		// Reset so that the properties count as not yet sent for the new peer.
		AppShared.CameraExtraPropSent = false;
		// new Handler() uses the calling thread's looper, so the caller must run on a looper
		// thread; the send runs 100 ms later.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MyCameraPreview.SendCameraPropertiesToRemote();
			}
		}, 100L);
	}

	// the watch's /action commands, as the remote's 16, 13, CHANGECAMERA, 21, 7, 30 and 31
	private static void HandleWearAction(int command) {
		wearCommand = command;
		switch (command) {
		case WearListenerService.ACTION_COMMAND_STOP_PREVIEW:
			AppHandlers.CameraHandler.sendEmptyMessage(AppSharedWear.MESSAGE_PREVIEW_STOP_REQUSET);
			break;
		case WearListenerService.ACTION_COMMAND_START_PREVIEW:
			AppHandlers.CameraHandler.sendEmptyMessage(AppSharedWear.MESSAGE_PREVIEW_RESTART);
			// The restart is queued ahead of the frame request that starts the watch feed.
			MyCameraPreview.AutoFeed = true;
			MyCameraPreview.RequestPreviewFrame(13);
			break;
		case WearListenerService.ACTION_COMMAND_CHANGE_CAMERA:
			HandleChangeCamera();
			break;
		case WearListenerService.ACTION_COMMAND_PAUSE_PREVIEW:
			// Pausing stops only the feed chain in SendPhotoToWear; the preview keeps running.
			MyCameraPreview.AutoFeed = false;
			break;
		case WearListenerService.ACTION_COMMAND_TAKE_PICTURE:
			// The feed stops before a capture, and the restart is queued before the take request,
			// so the camera handler receives them in that order.
			MyCameraPreview.AutoFeed = false;
			AppHandlers.CameraHandler.sendEmptyMessage(AppSharedWear.MESSAGE_PREVIEW_RESTART);
			AppHandlers.CameraHandler.sendEmptyMessage(AppSharedWear.MESSAGE_PHOTO_TAKE_REQUEST);
			break;
		case WearListenerService.ACTION_COMMAND_RECORD_VIDEO:
			MyCameraPreview.AutoFeed = false;
			AppHandlers.CameraHandler.sendEmptyMessage(AppSharedWear.MESSAGE_PREVIEW_RESTART);
			AppHandlers.CameraHandler.sendEmptyMessage(AppSharedWear.MESSAGE_VIDEO_RECORD_REQUEST);
			break;
		case WearListenerService.ACTION_COMMAND_STOP_CANCEL:
			// A stop is passed on only through VideoEndTime, set to now.
			AppShared.VideoEndTime = System.currentTimeMillis();
			break;
		}
	}

	// the watch asks for a setting's values: the CAMERASETTINGS answer goes back on /settings
	private static void HandleWearSettingsRequest(int command) {
		int setting;
		switch (command) {
		case WearListenerService.ACTION_REQUEST_SETTINGS_PICTURE_SIZE: setting = AppSharedWear.MESSAGE_PICTURESIZE_REQUEST; break;
		case WearListenerService.ACTION_REQUEST_SETTINGS_VIDEO_SIZE: setting = AppSharedWear.MESSAGE_VIDEOSIZE_REQUEST; break;
		case WearListenerService.ACTION_REQUEST_SETTINGS_PREVIEW_SIZE: setting = AppSharedWear.MESSAGE_PREVIEWSIZE_REQUEST; break;
		case WearListenerService.ACTION_REQUEST_SETTINGS_FOCUS_MODE: setting = AppSharedWear.MESSAGE_FOCUSMODE_REQUEST; break;
		case WearListenerService.ACTION_REQUEST_SETTINGS_FLASH_MODE: setting = AppSharedWear.MESSAGE_FLASHMODE_REQUEST; break;
		case WearListenerService.ACTION_REQUEST_SETTINGS_ZOOM: setting = AppSharedWear.MESSAGE_ZOOM_VALUES_REQUEST; break;
		// An unknown command sends nothing.
		default: return;
		}
		SendSettingsHandlerMessage(AppSharedWear.MESSAGE_SETTINGS_REQUEST, String.valueOf(setting));
	}

	// "NAME:::value" from the watch, as the remote's set commands; SETTINGSRESULT goes back on /settings-set
	private static void HandleWearSettingsSet(String command) {
		// Split on ':::': 'SETZOOM:::3' gives the name SETZOOM and the value 3. An unknown name
		// leaves what at 0; a command without ':::' throws at setting[1], which WearHandler
		// prints.
		String[] setting = command.split(":::");
		int what = 0;
		if (setting[0].equals("SETPICTURESIZE")) what = AppSharedWear.MESSAGE_SET_PICTURESIZE;
		else if (setting[0].equals("SETVIDEOSIZE")) what = AppSharedWear.MESSAGE_SET_VIDEOSIZE;
		else if (setting[0].equals("SETPREVIEWSIZE")) what = AppSharedWear.MESSAGE_SET_PREVIEWSIZE;
		else if (setting[0].equals("SETFOCUSMODE")) what = AppSharedWear.MESSAGE_SET_FOCUSMODE;
		else if (setting[0].equals("SETFLASHMODE")) what = AppSharedWear.MESSAGE_SET_FLASHMODE;
		else if (setting[0].equals("SETZOOM")) what = AppSharedWear.MESSAGE_ZOOM_SET;
		// The watch feed stops while a setting changes.
		MyCameraPreview.AutoFeed = false;
		SendSettingsHandlerMessage(what, setting[1]);
	}

	private static void SendSettingsHandlerMessage(int what, String value) {
		Bundle bundle = new Bundle();
		// The settings handler reads the value under 'settingvalue'.
		bundle.putString("settingvalue", value);
		Message m = AppHandlers.CameraSettingsHandlerCamera.obtainMessage(what);
		m.setData(bundle);
		m.sendToTarget();
	}

	// a PHOTORESULT or VIDEORESULT line for the watch screen
	public static void sendMessageToWear(String message) {
		sendMessageToWear(WearListenerService.MESSAGE_PATH, message);
	}

	// to every connected node: the watch
	public static void sendMessageToWear(final String path, final String message) {
		Wearable.getNodeClient(mContext).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
			@Override
			public void onSuccess(List<Node> nodes) {
				// Each connected node gets the message; with no nodes nothing is sent. getBytes
				// uses the platform charset.
				for (Node node : nodes) Wearable.getMessageClient(mContext).sendMessage(node.getId(), path, message.getBytes());
			}
		});
	}

	// the frame as the JPEG asset "photo" of the data item /image, which the watch shows; the next frame follows once it is put
	public static void SendPhotoToWear(Bitmap bitmap) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// PreviewQualityPref is parsed as the JPEG quality, 0 to 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(AppHandlers.PreviewQualityPref), jpeg);
		PutDataMapRequest request = PutDataMapRequest.create(WearListenerService.IMAGE_PATH);
		request.getDataMap().putAsset(WearListenerService.IMAGE_KEY, Asset.createFromBytes(jpeg.toByteArray()));
		Wearable.getDataClient(mContext).putDataItem(request.asPutDataRequest()).addOnSuccessListener(new OnSuccessListener<DataItem>() {
			@Override
			public void onSuccess(DataItem dataItem) {
				// This chains the watch feed: each stored frame asks for the next, and turning
				// AutoFeed off or losing the watch ends the chain after the current frame.
				if (MyCameraPreview.AutoFeed && IsConnected()) MyCameraPreview.RequestPreviewFrame(13);
			}
		});
	}

	//endregion

	//region CONNECTION STATE

	private static void SetStatusText(String text) {
		if (mTextStatus != null) mTextStatus.setText(text);
	}

	public static void HandleNewDeviceConnected(String deviceName) {
		SetStatusText(mContext.getString(R.string.str_camera_connected, deviceName));
	}

	public static void HandleNewWifiClientConnected(String ip) {
		SetStatusText(mContext.getString(R.string.str_camera_connected, ip));
	}

	public static void HandleWifiConnected() {
		// The mode follows the link that connected last; WriteToRemote and SendZoomValues route by
		// it.
		AppShared.gConnectionMode = 2;
		SendCameraProperties();
	}

	public static void HandleBluetoothConnected() {
		AppShared.gConnectionMode = 1;
		SendCameraProperties();
	}

	public static void HandleWifiDisconnected() {
		// The feed stops so that no frames are requested for the lost link.
		MyCameraPreview.AutoFeed = false;
		HandleDefaultConnectionState();
	}

	public static void HandleBluetoothDisconnected() {
		MyCameraPreview.AutoFeed = false;
		HandleDefaultConnectionState();
	}

	public static void HandleConnectionListening() {
		// StartServices sets the port to -1 without Wi-Fi, so only a positive port shows the
		// address.
		String wifi = AppShared.gWifiInfoPort > 0 ? mContext.getString(R.string.str_camera_wifi, AppShared.gWifiInfoIp, AppShared.gWifiInfoPort) : mContext.getString(R.string.str_camera_no_wifi);
		SetStatusText(mContext.getString(R.string.str_camera_listening) + "\n" + wifi);
	}

	// a service that listens again (after a restart) shows as waiting
	public static void HandleDefaultConnectionState() {
		// State 1 is treated as listening here; with neither service in it the status reads
		// disconnected.
		if ((WifiService != null && WifiService.getState() == 1) || (BluetoothService != null && BluetoothService.getState() == 1)) HandleConnectionListening();
		else SetStatusText(mContext.getString(R.string.str_camera_disconnected));
	}

	public static void HandleToastMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Local status of a photo (8, 11, 12) or video (31-35) task; 34 is a recording tick, the
	 * others end the task and the dialog closes 2 s later.
	 */
	public static void HandlerDialogMessage(int code, String text) {
		// A pending close is cancelled first, so 34 ticks keep the dialog open while they come
		// less than 2 s apart, and an end code closes it 2 s after the last message.
		AppDialogHandler.removeMessages(1);
		AppDialogHandler.obtainMessage(2, text).sendToTarget();
		if (code != 34) AppDialogHandler.sendEmptyMessageDelayed(1, 2000);
	}

	//endregion

	//region GPS

	public static boolean HandleToggleGpsRequest(boolean enable) {
		// The flag, the stored preference and the location updates change together; the return
		// value is the new flag.
		AppShared.gSaveLocation = enable;
		Util.SavePreferenceBoolean(AppShared.gPreferences, "pref_camera_recordlocaiton_key", enable);
		SetLocationManager(enable);
		return AppShared.gSaveLocation;
	}

	// locations feed AppShared.gCurrentLocation (the photos' GPS tags)
	private static void SetLocationManager(boolean enable) {
		try {
			if (enable) {
				// Enabling again keeps the running manager.
				if (mLocationManager != null) return;
				mLocationManager = new MyLocationManager(5000, false);
				mLocationManager.setOnNewLocationListener(new MyLocationManager.OnNewLocationListener() {
					@Override
					public void onNewLocation(Location newLocation) {
						AppShared.gCurrentLocation = newLocation;
					}
				});
			} else if (mLocationManager != null) {
				mLocationManager.Close();
				mLocationManager = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//endregion

	//region SOUND

	public static boolean IsSoundEnabled() {
		return mSoundEnabled;
	}

	public static boolean HandleToggleSoundRequest() {
		// On stops the recorder and off starts it; the recorder object is made once and then
		// reused.
		if (mSoundEnabled) {
			stopAudioRecorder();
		} else {
			mSoundEnabled = true;
			if (mAudioRecorder == null) mAudioRecorder = new AudioRecorder(mAudioRecordEvent);
			mAudioRecorder.Start();
		}
		return mSoundEnabled;
	}

	// frees the microphone (for a video recording)
	public static void stopAudioRecorder() {
		mSoundEnabled = false;
		// The recorder object is kept for the next start.
		if (mAudioRecorder != null) mAudioRecorder.Stop();
	}

	private static final IAudioRecordEvent mAudioRecordEvent = new IAudioRecordEvent() {
		@Override
		public void AudioDataReady(short[] audioData, int bufferReadResult) {
			// 16-bit PCM, low byte first, as the remote's AudioPlayer plays it
			final byte[] data = new byte[bufferReadResult * 2];
			for (int i = 0; i < bufferReadResult; i++) {
				data[i * 2] = (byte) audioData[i];
				data[i * 2 + 1] = (byte) (audioData[i] >> 8);
			}
			// Posted to the main looper, so SendSoundData runs on the main thread.
			mSoundHandler.post(new Runnable() {
				public void run() {
					SendSoundData(data);
				}
			});
		}

		@Override
		public void AudioDataReady(final byte[] audioData, final int bufferReadResult) {
			mSoundHandler.post(new Runnable() {
				public void run() {
					// Only the first bufferReadResult bytes are sent.
					byte[] data = new byte[bufferReadResult];
					System.arraycopy(audioData, 0, data, 0, bufferReadResult);
					SendSoundData(data);
				}
			});
		}

		// Sound delivered as a ByteBuffer is not sent.
		@Override
		public void AudioDataReady(ByteBuffer audioData, int bufferReadResult) {
		}
	};

	/**
	 * SOUNDDATA line and its PCM bytes. With sound on, RunFrameDataSend only encodes the frame;
	 * the newest one goes out here after the sound.
	 */
	private static void SendSoundData(byte[] data) {
		try {
			// With sound off or no remote, the chunk is dropped.
			if (!mSoundEnabled || !IsConnected()) return;
			// The header carries the byte count of the PCM data that follows.
			WriteToRemote(("SOUNDDATA:::" + String.valueOf(data.length) + ":::\r\n").getBytes(), false);
			WriteToRemote(data, false);
			byte[] frame = MyCameraPreview.PreviewData;
			// Written only when PreviewData is a different array from the last one written, so a
			// frame goes out once even when several sound chunks follow.
			if (frame != null && frame != mFrameSentOnSound) {
				mFrameSentOnSound = frame;
				// Header fields: byte length, width, height and CompressData, each ended by ':::';
				// the frame bytes and a ':::' line follow it.
				WriteToRemote(("DATASTART:::" + String.valueOf(frame.length) + ":::" + String.valueOf(MyCameraPreview.PreviewWidth) + ":::" + String.valueOf(MyCameraPreview.PreviewHeight) + ":::" + String.valueOf(AppShared.CompressData) + ":::\r\n").getBytes(), false);
				// Only the frame write passes requestNext as true.
				WriteToRemote(frame, true);
				WriteToRemote(":::\r\n".getBytes(), false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void WriteToRemote(byte[] data, boolean requestNext) {
		// Mode 1 writes to Bluetooth; any other mode, the watch's 4 included, writes to the Wi-Fi
		// service if there is one.
		if (AppShared.gConnectionMode == 1) {
			if (BluetoothService != null) BluetoothService.write(data, 0, data.length, requestNext);
		} else if (WifiService != null) {
			WifiService.write(data, 0, data.length, requestNext);
		}
	}

	//endregion

	//region STATUS

	private static final Shared.StatusEvents mStatusEvents = new Shared.StatusEvents() {
		@Override
		public void BatteryStatusEvent() {
			try {
				// A null receiver reads the sticky battery intent once without registering
				// anything.
				Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				if (battery != null) {
					// Example: level 45 with scale 100 gives 45.0; a missing scale defaults to
					// 100.
					Shared.gAppStatus.BatteryStatus.Percent = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					// A full battery also counts as charging.
					Shared.gAppStatus.BatteryStatus.Charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
				}
				// MB free where the records go; the last external files dir is the SD card if any
				Shared.gAppStatus.StorageStatus.Available = new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() / 1048576;
				File[] dirs = mContext.getExternalFilesDirs(null);
				// With no external files dirs, or a null last one, the primary storage is measured
				// for the SD figure as well.
				File sd = dirs != null && dirs.length > 0 && dirs[dirs.length - 1] != null ? dirs[dirs.length - 1] : Environment.getExternalStorageDirectory();
				Shared.gAppStatus.StorageStatus.AvailableSD = new StatFs(sd.getPath()).getAvailableBytes() / 1048576;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	//endregion
}
