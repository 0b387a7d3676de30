/*
 * Keeps process-wide static state that screens, connection services and handlers read and write
 * directly, grouped by area: Android handles, modes and flags, storage, preview buffers, camera
 * settings, video, links, file transfer, web and UI. No field here is guarded by a lock, and
 * gDataProcessing is the only one marked volatile. DataTimerClass adds a keep-alive loop on the
 * main looper that, while the camera-mode Wi-Fi link is idle, writes "busy" every DataInterval ms.
 * Start must be called for the loop to run, and it runs until Stop.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremote.remotedisplay.BluetoothService;
import com.velleren.cameraremote.remotedisplay.MyCameraPreview2;
import com.velleren.cameraremote.remotedisplay.WifiService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

/**
 * Static state shared by all screens, services and handlers.
 */
public class AppShared {

	/**
	 * Created once when the class initialises; getInstance returns this same object on every call,
	 * though every member shown is static.
	 */
	private static final AppShared Instance = new AppShared();

	public static AppShared getInstance() {
		return Instance;
	}

	// Android handles of the screen in front
	public static Context gContext;
	public static Activity gActivity;
	public static Resources gResources;
	public static Display gDisplay;
	public static Display display;
	public static SharedPreferences gPreferences;

	// modes and flags
	public static int gConnectionMode = 0;	// 0 none, 1 Bluetooth, 2 Wi-Fi, 3 web controller, 4 Wear
	public static int gAppMode = 0;			// 2 camera, 3 remote
	/**
	 * Volatile, so a write from one thread is seen by the others without locking.
	 */
	public static volatile boolean gDataProcessing = false;
	public static boolean gWebControllerConnected = false;
	/**
	 * AppRemoteSync sets this to true before it builds any SyncServiceData and back to false in
	 * onDestroy.
	 */
	public static boolean IsSyncRemoteMode = false;
	public static boolean CompressData = false;
	public static boolean FlipRemotePreview = false;
	public static boolean DecodePreviewDataMethod2 = false;
	public static boolean SaveInformation = false;
	public static boolean CameraExtraPropSent = false;
	public static boolean ShowAdView = false;
	public static int AdAction = 0;

	// storage, folders, files
	public static String RootFolder = Environment.getExternalStorageDirectory().toString() + "/cameraremote/";
	/**
	 * Built the same way as RootFolder, so both start equal, but they are separate fields and
	 * changing one leaves the other as it was.
	 */
	public static String gRootFolder = Environment.getExternalStorageDirectory().toString() + "/cameraremote/";
	public static String PrefUserFolder = "";
	/**
	 * Takes RootFolder's value at class initialisation; a later change to RootFolder does not
	 * carry over.
	 */
	public static String FvCurrentFolder = RootFolder;
	public static String FvParentFolder;
	public static String SelectedFilePath;
	public static String SelfieRecordFolder;
	public static DocumentFile gCurrentRecordingFolder;
	public static DocumentFile gCurrentDocumentFile;
	public static DocumentFile gLastRequestedFile;
	public static String gLastPhotoPath;
	public static String gVideoFilePath;

	// camera preview views and buffers
	public static Preview gPreview;
	public static MyCameraPreview AppPreview;
	public static MyCameraPreview2 AppPreview2;
	public static int gViewFinderWidth = 0;
	public static int gViewFinderHeight = 0;
	public static int gPreviewWidth = 0;
	public static int gPreviewHeight = 0;
	public static int[] gPreviewDataInt;
	public static byte[] gPreviewData;
	public static Camera.Parameters gParameters;
	public static byte[] gPreviewDataReceived;
	public static int PreviewFrameRate = 0;		// ms between sent frames, set by FRAMERATE
	public static int FrameNumber = 0;

	// zoom, colour effect, orientation, GPS
	public static boolean gCameraZoomEnabled = true;
	public static int gCameraZoomValue = 0;
	public static int gCameraZoomMax = 0;
	public static List<Integer> gCameraZoomValues;
	public static List<String> ColorEffectList;
	public static String ColorEffectCurrent = Camera.Parameters.EFFECT_NONE;
	public static int gOrientation = 0;
	public static int gDegrees = 0;
	public static boolean gSaveLocation = false;
	public static Location gCurrentLocation;
	public static boolean VideoHiSpeed = false;

	// video and screen cast
	public static int gVideoStatus = 0;			// 1 recording, 2 released
	public static long VideoStartTime = 0;
	public static long VideoEndTime = 0;
	public static boolean RecordSound = false;
	public static int ScreenCastQuality = 0;	// 1 high, 2 480p, other low
	public static int DisplayWidth = 0;
	public static int DisplayHeight = 0;
	public static int ScreenShareWidth = 0;
	public static int ScreenShareHeight = 0;
	public static int ScreenDensity = 0;
	public static int gImageFormat = 0;
	public static boolean IsScreenShareRunning = false;

	// Bluetooth, Wi-Fi, Wi-Fi Direct
	public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static BluetoothAdapter gBluetoothAdapter;
	public static BluetoothChatService gChatService;
	public static int gBluetoothState = 0;		// 0 none, 1 listen, 2 connecting, 3 connected
	public static String gConnectedDeviceName;
	public static List<BluetoothServiceSync> gBluetoothList;
	public static List<WifiServiceSync> gWifiList;
	public static BluetoothService gBluetoothService2;
	public static BluetoothService.BluetoothEvent gBluetoothEvent;
	public static WifiService gWifiService2;
	public static WifiService.WifiEvent gWifiEvent;
	public static String gWifiIp;
	public static int gWifiPort = 0;
	public static String gWifiInfoIp = "";
	/**
	 * -1 means no WIFIINFO has arrived; AppRemoteSync.HandleWifiInfoReceived treats any port below
	 * 1 as "no Wi-Fi" and shows a toast instead of switching the row.
	 */
	public static int gWifiInfoPort = -1;
	public static String gRemoteAddress = "";
	public static String gRemoteName;
	public static String WiFiDirectGroupOwnerIp;
	public static int WiFiDirectGroupOwnerPort = 0;
	public static String WiFiDirectClientIp;
	public static int WiFiDirectClientPort = 0;

	// remote file and folder transfer
	public static String gFileNameRequested = "";
	public static String gFileNameRenameRequested;
	public static String gFolderNameRequested = "";
	public static int gFolderFileSendIndex = 1;
	public static byte[] gFolderFileListData;
	public static int FileListDataLength = 0;
	public static int FileListReceivedLength = 0;
	public static int gFolderFilesCount = 0;
	public static int FileLength = 0;
	public static int FileReceivedLength = 0;
	public static int gFileActionResult = 0;

	// web, GCM, account
	public static String gGcmAccount = "";
	public static String gGcmRegistrationId = "";
	public static boolean gWebUploadToCloud = false;
	public static int gPreviewUploadInterval = 2;	// seconds
	public static String gWebControllerHost = "127.0.0.1";	// web-controller server, settings "web-controller-host"/"-port"
	public static int gWebControllerPort = 8080;
	public static boolean gAutoFeed = false;

	// selfie and UI
	public static int SelfTimerValue = 3;
	public static boolean TimelapseRunning = false;
	public static int SelfieTotalPhotoNumber = 1;
	public static boolean gSoundTriggerEnabled = false;
	public static Bitmap MyImageFragmentBitmap;
	public static final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static String Preview2VideoSize = "";
	public static String Preview2PictureSize = "";

	/**
	 * Returns a new timer on each call; each has its own Handler and Runnable, so Stop on one does
	 * not stop another.
	 */
	public static DataTimerClass GetNewDataTimer() {
		return new DataTimerClass();
	}

	/**
	 * Link keep-alive of a WifiServiceSync. While the camera's Wi-Fi link is idle (no frame feed
	 * and no request for DataInterval ms) it sends "busy", which the remote takes as a sign of
	 * life (WifiServiceSync.DataLastReceived) and a sync remote echoes back.
	 */
	public static class DataTimerClass {
		/**
		 * Serves as both the idle threshold and the repeat period of the check.
		 */
		private static final long DataInterval = 5000;
		/**
		 * Bound to the main looper, so the runnable runs on the main thread whichever thread calls
		 * Start.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					WifiServiceSync wifi = AppCameraMode.WifiService;
					// runs on the main thread like the other sends, and never while the feed runs,
					// so it cannot fall between a header and its payload
					if (gAppMode == 2 && gConnectionMode == 2 && wifi != null && wifi.getState() == 3
							&& !MyCameraPreview.AutoFeed
							&& System.currentTimeMillis() - WifiServiceSync.DataLastReceived >= DataInterval) {
						// Sent only when the app is in camera mode (2), the link is Wi-Fi (2), the
						// service reports state 3, the feed is off and at least 5000 ms have
						// passed since DataLastReceived. For example, with the last data at 10000
						// ms, a check at 14000 skips the send and a check at 19000 sends.
						wifi.write("busy\r\n".getBytes());
					}
				} catch (Exception ex) {
					// The exception is printed and swallowed, so the reschedule below still runs.
					ex.printStackTrace();
				}
				// Reposts after every run, whether or not anything was sent, so the checks repeat
				// every 5000 ms until Stop removes them.
				mHandler.postDelayed(this, DataInterval);
			}
		};

		public void Start() {
			// Clears pending posts first, so a second call to Start restarts the delay instead of
			// starting a second chain. The first check comes DataInterval ms later.
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, DataInterval);
		}

		public void Stop() {
			// Removes only pending posts of this instance's runnable.
			mHandler.removeCallbacks(mRunnable);
		}
	}
}
