/*
 * Runs this phone as the remote that drives a camera phone. onCreate publishes the screen to
 * AppShared and AppHandlers and starts a Bluetooth service; a device picked in DeviceListActivity
 * is connected in onActivityResult, and the camera's WIFIINFO answer leads to ConnectWifi. Each
 * button builds a text request and passes it to SendRequest, which first checks the link that
 * gConnectionMode selects. The Handle* methods update the views and the static state (recording
 * flag, toggles, file list, setting values) from which the next requests are built.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velleren.cameraremote.soundprocess.AudioPlayer;

import net.iharder.Base64;

import java.util.ArrayList;

/**
 * Remote mode: the phone that drives one camera. It connects over Bluetooth (DeviceListActivity),
 * asks the camera for its Wi-Fi address (101) and moves to Wi-Fi, shows the frames, and sends each
 * request through AppHandlers.SendRemoteMessage. The answers come back through
 * AppHandlers.BluetoothHandlerRemote / CameraSettingsHandlerRemote to the Handle* methods below,
 * on the UI thread.
 */
public class AppRemoteMode extends Activity {

	// written by the camera-side handler; the connect dialog polls AppHandlers.DialogTaskStatus
	public static int DialogTaskStatus = AppHandlers.TASK_NONE;
	/**
	 * Static so that the handlers and SendRequest reach them; null until created, and cleared in
	 * onDestroy.
	 */
	public static WifiServiceSync WifiService;
	public static BluetoothServiceSync BluetoothService;

	/**
	 * The shown instance; Handle* methods return early or skip work when it is null.
	 */
	private static AppRemoteMode mActivity;
	private static MyImageViewForRemoteFrame imgvwRemoteFrame;
	private static TextView txtvwRemoteStatus, txtvwRemoteBattery, txtvwRemoteInfo;
	private static Button btnRemoteVideo;
	private static EditText edtRemoteValue, edtRemoteNewName;
	private static Spinner spnRemoteColorEffect, spnRemoteSetting, spnRemoteSettingValue, spnRemoteFiles;
	private static ImageView imgvwRemoteFile;

	/**
	 * The last states the camera reported; the buttons send the opposite, and the flags change
	 * only when the answer arrives.
	 */
	private static boolean VideoRecording = false, ZoomOn = false, SoundOn = false, GpsOn = false;
	/**
	 * Page number starting at 1, 10 files per page.
	 */
	private static int FolderPage = 1;
	/**
	 * Filled by HandleFolderFilesListReceived; positions in the file spinner index it directly.
	 */
	private static ArrayList<RemoteFile> RemoteFiles = new ArrayList<RemoteFile>();
	/**
	 * The values to send for the value spinner's entries, in the same order as its labels.
	 */
	private static ArrayList<String> SettingValues = new ArrayList<String>();
	/**
	 * The set command kept from the last read, so a set goes to the setting that was read.
	 */
	private static String SettingCommand = "";

	// draws the newest frame (AppHandlers.NewFrameBitmap); bound to the main looper, as a socket
	// thread may be the first to load this class
	public static Handler DisplayNewFrameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// what 0 marks a new frame; other what values are ignored.
			if (msg.what == 0 && imgvwRemoteFrame != null && AppHandlers.NewFrameBitmap != null) {
				imgvwRemoteFrame.setImageBitmapNoLayoutRequest(AppHandlers.NewFrameBitmap);
				// the frame that Refresh waited for
				if (txtvwRemoteStatus.getText().toString().equals(mActivity.getString(R.string.str_remote_wait))) {
					// Puts back the connected text of the current mode.
					ShowStatus(AppShared.gConnectionMode == 1 ? R.string.str_remote_bt_connected : R.string.str_remote_wifi_connected);
				}
			}
		}
	};

	// one entry of the camera's file list
	private static class RemoteFile {
		String Name;
		long Length;
		long Modified;
		Bitmap Thumb;

		/**
		 * ArrayAdapter shows this text for each file in the spinner.
		 */
		public String toString() {
			return Name + " (" + Util.GetFileSizeString(Length) + ", " + AppShared.formatDate.format(Modified) + ")";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_remote_mode);
		mActivity = this;
		AppShared.gContext = this;
		AppShared.gActivity = this;
		AppShared.gResources = getResources();
		AppHandlers.HandlerActivity = this;
		AppHandlers.HandlerContext = this;
		AppHandlers.RemoteTarget = AppHandlers.TARGET_REMOTE;
		AppShared.gAppMode = 3;
		AppShared.IsSyncRemoteMode = false;
		// the parser keeps the frame size in MyCameraPreview; its static Handlers need this
		// (main) thread, not the socket thread of the first frame
		MyCameraPreview.PreviewSizeChanged = false;

		imgvwRemoteFrame = (MyImageViewForRemoteFrame) findViewById(R.id.imgvwRemoteFrame);
		txtvwRemoteStatus = (TextView) findViewById(R.id.txtvwRemoteStatus);
		txtvwRemoteBattery = (TextView) findViewById(R.id.txtvwRemoteBattery);
		txtvwRemoteInfo = (TextView) findViewById(R.id.txtvwRemoteInfo);
		btnRemoteVideo = (Button) findViewById(R.id.btnRemoteVideo);
		edtRemoteValue = (EditText) findViewById(R.id.edtRemoteValue);
		edtRemoteNewName = (EditText) findViewById(R.id.edtRemoteNewName);
		spnRemoteColorEffect = (Spinner) findViewById(R.id.spnRemoteColorEffect);
		spnRemoteSetting = (Spinner) findViewById(R.id.spnRemoteSetting);
		spnRemoteSettingValue = (Spinner) findViewById(R.id.spnRemoteSettingValue);
		spnRemoteFiles = (Spinner) findViewById(R.id.spnRemoteFiles);
		imgvwRemoteFile = (ImageView) findViewById(R.id.imgvwRemoteFile);
		// A recreated screen starts with no recording and an empty file list; the toggle flags
		// keep their last values.
		VideoRecording = false;
		RemoteFiles.clear();

		findViewById(R.id.btnRemoteBluetooth).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteWifi).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteRefresh).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteTakePhoto).setOnClickListener(ButtonListener);
		btnRemoteVideo.setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteZoomToggle).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteSound).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteGps).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteGpsStatus).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteFocusInfo).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteEvInfo).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteSetFocus).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteSetEv).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteSetColorEffect).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteReadSetting).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteSetSetting).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteFiles).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteFilesNext).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteDownload).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemotePreview).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteDelete).setOnClickListener(ButtonListener);
		findViewById(R.id.btnRemoteRename).setOnClickListener(ButtonListener);
		spnRemoteFiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner's adapter is built from RemoteFiles, so the position indexes it
				// directly.
				imgvwRemoteFile.setImageBitmap(RemoteFiles.get(position).Thumb);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// the Bluetooth service listens for a camera until one is picked
		AppShared.gBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter no service is made, and every SendRequest then reports not connected.
		if (AppShared.gBluetoothAdapter == null) {
			txtvwRemoteStatus.setText(R.string.str_remote_no_bluetooth);
		} else {
			// The last argument 3 marks the remote side, matching gAppMode; no camera or file
			// handlers are passed.
			BluetoothService = new BluetoothServiceSync(this, AppHandlers.BluetoothHandlerRemote, AppHandlers.CameraSettingsHandlerRemote, null, null, AppShared.MY_UUID, 3);
			BluetoothService.start();
		}
	}

	@Override
	protected void onDestroy() {
		// no loss report (and restart) for the links closed here
		AppShared.gConnectionMode = 0;
		if (WifiService != null) {
			WifiService.stop();
			WifiService = null;
		}
		if (BluetoothService != null) {
			BluetoothService.stop();
			BluetoothService = null;
		}
		AudioPlayer.getInstance().StopPlay();
		// Cleared only while this is still the current instance, so a newer screen keeps its
		// reference.
		if (mActivity == this) mActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// a camera picked in DeviceListActivity
				if (resultCode == Activity.RESULT_OK && BluetoothService != null) {
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					BluetoothDevice device = AppShared.gBluetoothAdapter.getRemoteDevice(address);
					txtvwRemoteStatus.setText(R.string.str_remote_connecting);
					BluetoothService.connect(device);
				}
				break;
			case 2:
				// Bluetooth enabled
				if (resultCode == Activity.RESULT_OK) {
					// Once Bluetooth is on, the device list opens as if the button were pressed
					// again.
					AppHandlers.ShowDeviceListActivity();
				} else {
					Toast.makeText(this, R.string.str_remote_bt_not_enabled, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	// over the link of the connection mode, as SendRemoteMessage picks it; with that link down the status says so
	private static void SendRequest(String message) {
		// State 3 counts as connected. Example: mode 1 with Bluetooth in state 3 sends; mode 2
		// with no Wi-Fi service shows not connected and sends nothing.
		boolean up = AppShared.gConnectionMode == 1 ? BluetoothService != null && BluetoothService.getState() == 3
				: WifiService != null && WifiService.getState() == 3;
		if (up) AppHandlers.SendRemoteMessage(message, BluetoothService, WifiService);
		else ShowStatus(R.string.str_remote_not_connected);
	}

	private static String GetSelectedFileName() {
		int position = spnRemoteFiles.getSelectedItemPosition();
		// Nothing selected gives -1, and a position past the list also gives null.
		if (position < 0 || position >= RemoteFiles.size()) return null;
		return RemoteFiles.get(position).Name;
	}

	private static void ShowStatus(int resId, Object... args) {
		// Dropped when no screen is shown.
		if (mActivity != null) txtvwRemoteStatus.setText(mActivity.getString(resId, args));
	}

	private final View.OnClickListener ButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String name;
			switch (v.getId()) {
				case R.id.btnRemoteBluetooth:
					if (AppShared.gBluetoothAdapter == null) {
						HandleToastMessage(getString(R.string.str_remote_no_bluetooth));
					} else if (!AppShared.gBluetoothAdapter.isEnabled()) {
						startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
					} else {
						AppHandlers.ShowDeviceListActivity();
					}
					break;
				case R.id.btnRemoteWifi:
					// ask over the link that is up; the answer (WIFIINFO) moves the remote to Wi-Fi
					if (WifiService != null && WifiService.getState() == 3) break;
					if (BluetoothService != null && BluetoothService.getState() == 3) {
						// Mode 1 makes SendRequest check and use Bluetooth; with Bluetooth down
						// the request is refused as not connected.
						AppShared.gConnectionMode = 1;
					}
					SendRequest("101");
					break;
				case R.id.btnRemoteRefresh:
					// DisplayNewFrameHandler replaces this wait text when the next frame arrives.
					ShowStatus(R.string.str_remote_wait);
					SendRequest("13");
					break;
				case R.id.btnRemoteTakePhoto:
					ShowStatus(R.string.str_remote_photo_taking);
					SendRequest("7");
					break;
				case R.id.btnRemoteVideo:
					// Start or stop follows the last state the camera reported, not the button
					// text.
					SendRequest(VideoRecording ? "31" : "30");
					break;
				case R.id.btnRemoteZoomToggle:
					// Sends the opposite of the confirmed state: with ZoomOn false the request is
					// 'TOGGLEZOOM:::true'.
					SendRequest("TOGGLEZOOM:::" + !ZoomOn);
					break;
				case R.id.btnRemoteSound:
					SendRequest("TOGGLESOUND:::" + !SoundOn);
					break;
				case R.id.btnRemoteGps:
					SendRequest("TOGGLEGPS:::" + !GpsOn);
					break;
				case R.id.btnRemoteGpsStatus:
					// Sends the current flag; the answer sets it.
					SendRequest("GPSSTATUS:::" + GpsOn);
					break;
				case R.id.btnRemoteFocusInfo:
					SendRequest("FOCUSINFO");
					break;
				case R.id.btnRemoteEvInfo:
					SendRequest("EVINFO");
					break;
				case R.id.btnRemoteSetFocus:
					SendRequest("FOCUSPOSITION:::" + edtRemoteValue.getText().toString());
					break;
				case R.id.btnRemoteSetEv:
					SendRequest("SETEV:::" + edtRemoteValue.getText().toString());
					break;
				case R.id.btnRemoteSetColorEffect:
					if (spnRemoteColorEffect.getSelectedItem() != null) {
						SendRequest("SETCOLOREFFECT:::" + spnRemoteColorEffect.getSelectedItem().toString());
					}
					break;
				case R.id.btnRemoteReadSetting:
					int which = spnRemoteSetting.getSelectedItemPosition();
					// Both resource arrays are read at the same position, so commands and request
					// ids must be in the same order.
					SettingCommand = getResources().getStringArray(R.array.remote_setting_commands)[which];
					SendRequest(AppHandlers.GetSettingsRequestMessageString(getResources().getIntArray(R.array.remote_setting_requests)[which]));
					break;
				case R.id.btnRemoteSetSetting:
					int position = spnRemoteSettingValue.getSelectedItemPosition();
					// Nothing is sent until a read has filled the values.
					if (position >= 0 && position < SettingValues.size()) {
						SendRequest(SettingCommand + ":::" + SettingValues.get(position));
					}
					break;
				case R.id.btnRemoteFiles:
					FolderPage = 1;
					SendRequest("FOLDERFILES:::" + FolderPage);
					break;
				case R.id.btnRemoteFilesNext:
					// pages of 10 files; after the last page the first comes again
					FolderPage = FolderPage * 10 < AppShared.gFolderFilesCount ? FolderPage + 1 : 1;
					SendRequest("FOLDERFILES:::" + FolderPage);
					break;
				case R.id.btnRemoteDownload:
					name = GetSelectedFileName();
					if (name != null) {
						// PrepareFileData saves the file under the requested name
						AppShared.gFileNameRequested = name;
						SendRequest("FILEREQUEST:::" + name);
					}
					break;
				case R.id.btnRemotePreview:
					name = GetSelectedFileName();
					if (name != null) {
						AppShared.gFileNameRequested = name;
						// Kept as well, so the preview status can show the name.
						SendRequest("FILEPREVIEWREQUEST:::" + name);
					}
					break;
				case R.id.btnRemoteDelete:
					name = GetSelectedFileName();
					if (name != null) SendRequest("FILEDELETE:::" + name);
					break;
				case R.id.btnRemoteRename:
					name = GetSelectedFileName();
					String newName = edtRemoteNewName.getText().toString().trim();
					// An empty new name sends nothing.
					if (name != null && newName.length() > 0) SendRequest("FILERENAME:::" + name + ":::" + newName);
					break;
			}
		}
	};

	// Wi-Fi link to the address of the camera's WIFIINFO
	private static void ConnectWifi() {
		AppShared.gConnectionMode = 2;
		// An existing Wi-Fi service is reused for a later WIFIINFO.
		if (WifiService == null) {
			WifiService = new WifiServiceSync(mActivity, AppHandlers.BluetoothHandlerRemote, AppHandlers.CameraSettingsHandlerRemote, null, null, 3);
		}
		ShowStatus(R.string.str_remote_wifi_connecting, AppShared.gWifiInfoIp, AppShared.gWifiInfoPort);
		// the dialog ends when the link is up (state 3 resets DialogTaskStatus) or after 15 s
		AppHandlers.MyProgress = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.str_remote_connecting));
		AppHandlers.DialogTaskStatus = AppHandlers.TASK_STARTED;
		new AppHandlers.DialogTimeoutAsynTask().execute(System.currentTimeMillis(), 15L);
		// Address and port come from the camera's WIFIINFO, stored in AppShared before this runs.
		WifiService.connect(AppShared.gWifiInfoIp, AppShared.gWifiInfoPort);
	}

	//region CONNECTION

	public static void HandleBluetoothConnected() {
		ShowStatus(R.string.str_remote_bt_connected);
	}

	public static void HandleBluetoothDisconnected() {
		ShowStatus(R.string.str_remote_bt_disconnected);
	}

	public static void HandleConnectedDeviceName(String name) {
		AppShared.gConnectedDeviceName = name;
		ShowStatus(R.string.str_remote_connected_to, name);
	}

	public static void HandleConnectedWifiName(String name) {
		ShowStatus(R.string.str_remote_connected_to, name);
	}

	public static void HandleConnectionListening() {
		ShowStatus(R.string.str_remote_listening);
	}

	public static void HandleDefaultConnectionState() {
		ShowStatus(R.string.str_remote_not_connected);
	}

	public static void HandleWifiConnected() {
		ShowStatus(R.string.str_remote_wifi_connected);
	}

	// also a Wi-Fi connect that failed: the remote goes on over the Bluetooth link that is up
	public static void HandleWifiDisconnected() {
		if (BluetoothService != null && BluetoothService.getState() == 3) {
			AppShared.gConnectionMode = 1;
			ShowStatus(R.string.str_remote_bt_connected);
		} else {
			ShowStatus(R.string.str_remote_wifi_disconnected);
		}
	}

	public static void HandleWifiInfoReceived() {
		// ConnectWifi needs the screen for its dialog.
		if (mActivity != null) ConnectWifi();
	}

	public static void HandleToastMessage(String message) {
		if (mActivity != null) Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
	}

	// called from a socket thread when the link is lost: the screen starts again, listening
	public static void RestartActivity() {
		final Activity activity = mActivity;
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Recreates the instance seen at the call; onDestroy clears mActivity, so a
				// destroyed screen stops at the null check.
				activity.recreate();
			}
		});
	}

	//endregion

	//region RESULTS

	public static void HandlePhotoActionResult(int result) {
		// 8 means saved; any other code shows an error.
		if (result == 8) ShowStatus(R.string.str_remote_photo_saved);
		else ShowStatus(R.string.str_remote_photo_error);
	}

	public static void HandleVideoActionResult(int result, int seconds) {
		// 32 (ready) and 34 (tick) set recording on; 35 (saved) and any other code set it off, and
		// the button text follows.
		switch (result) {
			case 32:
				VideoRecording = true;
				ShowStatus(R.string.str_remote_video_ready);
				break;
			case 34:
				VideoRecording = true;
				ShowStatus(R.string.str_remote_video_recording, seconds);
				break;
			case 35:
				VideoRecording = false;
				ShowStatus(R.string.str_remote_video_saved);
				break;
			default:
				VideoRecording = false;
				ShowStatus(R.string.str_remote_video_error);
				break;
		}
		if (btnRemoteVideo != null) btnRemoteVideo.setText(VideoRecording ? R.string.str_remote_video_stop : R.string.str_remote_video);
	}

	public static void HandleBatteryDiskStatusReceived(int disk, int battery, boolean charging) {
		if (txtvwRemoteBattery != null) {
			// Format arguments in order: battery, the charging text or empty, disk.
			txtvwRemoteBattery.setText(mActivity.getString(R.string.str_remote_battery, battery, charging ? mActivity.getString(R.string.str_remote_charging) : "", disk));
		}
	}

	// the list of one page: entries joined by "|::|", each "<name>:::<length>:::<lastModified>:::<Base64 thumbnail>"
	public static void HandleFolderFilesListReceived(int result) {
		if (mActivity == null) return;
		RemoteFiles.clear();
		// 1 is a list, 2 means no files and any other code is an error; the spinner is rebuilt in
		// every case, so an error empties it.
		if (result == 1 && AppShared.gFolderFileListData != null) {
			for (String item : new String(AppShared.gFolderFileListData).split("\\|::\\|")) {
				// Limit -1 keeps an empty last field, so an entry without a thumbnail still has
				// four fields.
				String[] f = item.split(":::", -1);
				if (f.length < 4) continue;
				RemoteFile file = new RemoteFile();
				file.Name = f[0];
				// A bad number or thumbnail keeps the fields read so far, and the entry is still
				// added.
				try {
					file.Length = Long.parseLong(f[1]);
					file.Modified = Long.parseLong(f[2]);
					if (f[3].length() > 0) {
						byte[] thumb = Base64.decode(f[3]);
						file.Thumb = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				RemoteFiles.add(file);
			}
			// The page count rounds up: 25 files give (25 + 9) / 10 = 3.
			ShowStatus(R.string.str_remote_files_page, FolderPage, (AppShared.gFolderFilesCount + 9) / 10, AppShared.gFolderFilesCount);
		} else if (result == 2) {
			ShowStatus(R.string.str_remote_no_files);
		} else {
			ShowStatus(R.string.str_remote_files_error);
		}
		spnRemoteFiles.setAdapter(new ArrayAdapter<RemoteFile>(mActivity, android.R.layout.simple_spinner_item, RemoteFiles));
		// The first thumbnail matches the spinner's first selection.
		imgvwRemoteFile.setImageBitmap(RemoteFiles.isEmpty() ? null : RemoteFiles.get(0).Thumb);
	}

	private static final Handler ProgressHandler = new Handler(Looper.getMainLooper());
	private static final Runnable ProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// FileReceivedLength passes FileLength once the transfer has ended
			if (AppShared.FileReceivedLength >= 0 && AppShared.FileReceivedLength <= AppShared.FileLength) {
				ShowStatus(R.string.str_remote_file_receiving, AppShared.gFileNameRequested, AppShared.FileReceivedLength, AppShared.FileLength);
				// Repeats every 500 ms until the count leaves the range or the loop is removed.
				ProgressHandler.postDelayed(this, 500);
			}
		}
	};

	// a download has started (runs on the handler's thread)
	public static void HandleFileDataReceivingStatus() {
		if (mActivity == null) return;
		// Removed first, so only one progress loop runs per download.
		ProgressHandler.removeCallbacks(ProgressRunnable);
		ProgressHandler.post(ProgressRunnable);
	}

	public static void HandleFileContentsReceived(int result) {
		// Ends the progress text before the result replaces it.
		ProgressHandler.removeCallbacks(ProgressRunnable);
		if (result == 1) ShowStatus(R.string.str_remote_file_saved, AppShared.gFileNameRequested);
		else if (result == 2) ShowStatus(R.string.str_remote_no_file);
		else ShowStatus(R.string.str_remote_file_error);
	}

	// the preview of a file (FILEPREVIEWCONTENT) in AppHandlers.NewPhotoBitmap
	public static void HandleFilePreviewReceived(int result) {
		if (result == 1 && imgvwRemoteFile != null) {
			imgvwRemoteFile.setImageBitmap(AppHandlers.NewPhotoBitmap);
			ShowStatus(R.string.str_remote_file_preview, AppShared.gFileNameRequested);
		} else if (result == 2) {
			ShowStatus(R.string.str_remote_no_file);
		} else {
			ShowStatus(R.string.str_remote_file_error);
		}
	}

	// rename or delete: the list is read again on success
	public static void HandleFileActionResult(int result) {
		if (result == 1) {
			ShowStatus(R.string.str_remote_file_action_done);
			// The same page is read again to show the change.
			SendRequest("FOLDERFILES:::" + FolderPage);
		} else if (result == 2) {
			ShowStatus(R.string.str_remote_no_file);
		} else {
			ShowStatus(R.string.str_remote_file_action_error);
		}
	}

	public static void HandleZoomToggleResult(boolean result) {
		ZoomOn = result;
		ShowStatus(result ? R.string.str_remote_zoom_on : R.string.str_remote_zoom_off);
	}

	public static void HandleZoomChangeResult(int value) {
		ShowStatus(R.string.str_remote_zoom_value, value);
	}

	public static void HandleSoundToggleResult(boolean result) {
		SoundOn = result;
		// the camera's SOUNDDATA is played by AudioPlayer while the sound is on
		if (!result) AudioPlayer.getInstance().StopPlay();
		ShowStatus(result ? R.string.str_remote_sound_on : R.string.str_remote_sound_off);
	}

	public static void HandleGpsToggleResult(boolean result) {
		// Toggle and status answers both set the flag through the same method.
		HandleGpsStatusResult(result);
	}

	public static void HandleGpsStatusResult(boolean result) {
		GpsOn = result;
		ShowStatus(result ? R.string.str_remote_gps_on : R.string.str_remote_gps_off);
	}

	public static void HandleFocusInfoResult(String values) {
		if (txtvwRemoteInfo != null) txtvwRemoteInfo.setText(mActivity.getString(R.string.str_remote_focus, values));
	}

	public static void HandleEvInfoResult(String values) {
		if (txtvwRemoteInfo != null) txtvwRemoteInfo.setText(mActivity.getString(R.string.str_remote_ev, values));
	}

	// "<true|false>,<current>,<effect>|<effect>|..."
	public static void HandleColorEffectResult(String values) {
		if (mActivity == null || values == null) return;
		// Limit 3 keeps the effect list in one field. Example: 'true,none,none|mono|sepia' gives
		// three effects with 'none' selected; 'false,...' leaves the spinner empty.
		String[] v = values.split(",", 3);
		ArrayList<String> effects = new ArrayList<String>();
		if (v.length == 3 && v[0].trim().equals("true")) {
			for (String effect : v[2].split("\\|")) effects.add(effect);
		}
		spnRemoteColorEffect.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, effects));
		if (v.length > 1 && effects.contains(v[1])) spnRemoteColorEffect.setSelection(effects.indexOf(v[1]));
	}

	// "<setting id>|<label=value,...>|<current value>"; zoom lists ratios, its value is the index
	public static void HandleSettingsReceivedResult(String values) {
		if (mActivity == null || values == null) return;
		// Example: '5|Low=640x480,High=1280x720|1280x720' gives labels Low and High, values
		// 640x480 and 1280x720, and selects High; fewer than three parts are ignored.
		String[] d = values.trim().split("\\|", -1);
		if (d.length < 3) return;
		ArrayList<String> labels = new ArrayList<String>();
		SettingValues.clear();
		String[] entries = d[1].split(",");
		for (int i = 0; i < entries.length; i++) {
			String[] e = entries[i].split("=", 2);
			labels.add(e[0]);
			// An entry without '=' sends its index: zoom '1.0,1.5,2.0' gives values 0, 1 and 2, so
			// a current '1' selects 1.5.
			SettingValues.add(e.length > 1 ? e[1] : String.valueOf(i));
		}
		spnRemoteSettingValue.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, labels));
		int current = SettingValues.indexOf(d[2]);
		// A current value not in the list leaves the first entry selected and shows no status.
		if (current >= 0) {
			spnRemoteSettingValue.setSelection(current);
			ShowStatus(R.string.str_remote_setting_read, spnRemoteSetting.getSelectedItem(), labels.get(current));
		}
	}

	public static void HandleSettingsChangeResult(String values, int result) {
		// 1 means changed; any other code means failed.
		ShowStatus(result == 1 ? R.string.str_remote_setting_changed : R.string.str_remote_setting_failed, values);
	}

	//endregion
}
