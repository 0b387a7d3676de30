package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Multi-camera remote: a list of cameras (AppRemoteSyncServices.ServiceList), each with its own
 * Bluetooth and Wi-Fi link. A tap on a row selects that camera: it streams its frames to the view
 * above the list and the others are stopped. A camera is reached over Bluetooth first; its Wi-Fi
 * button asks it for its Wi-Fi address (101) and switches the row to Wi-Fi.
 */
public class AppRemoteSync extends Activity {

	public static int DialogTaskStatus = AppHandlers.TASK_NONE;
	public static AppRemoteSyncListAdapter SyncListAdapter;
	public static SyncServiceData SelectedSyncServiceData;

	private static Context mContext;
	private static ImageView mImageFrame;
	private static TextView mTextStatus;

	// what 0: show the newest frame (AppHandlers.NewFrameBitmap)
	public static Handler DisplayNewFrameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && mImageFrame != null && AppHandlers.NewFrameBitmap != null) {
				mImageFrame.setImageBitmap(AppHandlers.NewFrameBitmap);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_remote_sync);

		mContext = this;
		// before any SyncServiceData is built: its services keep their handlers only in sync mode
		AppShared.IsSyncRemoteMode = true;
		AppShared.gAppMode = 3;
		AppHandlers.RemoteTarget = AppHandlers.TARGET_SYNC;
		AppHandlers.HandlerContext = this;
		AppHandlers.HandlerActivity = this;
		AppShared.gActivity = this;
		AppShared.gContext = this;
		AppShared.gResources = getResources();
		// the parser keeps the frame size in MyCameraPreview; its static Handlers need this
		// (main) thread, not the socket thread of the first frame
		MyCameraPreview.PreviewSizeChanged = false;

		mImageFrame = (ImageView) findViewById(R.id.imageViewFrame);
		mTextStatus = (TextView) findViewById(R.id.textViewStatus);
		SyncListAdapter = new AppRemoteSyncListAdapter(this, R.layout.layout_remote_sync_list_item, AppRemoteSyncServices.ServiceList);
		((ListView) findViewById(R.id.listViewCameras)).setAdapter(SyncListAdapter);

		((Button) findViewById(R.id.buttonAddCamera)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppRemoteSyncServices.AddServiceItem(new SyncServiceData(mContext));
				SyncListAdapter.notifyDataSetChanged();
			}
		});
		((Button) findViewById(R.id.buttonTakePhoto)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SelectedSyncServiceData == null) return;
				AppHandlers.SendRemoteMessage(String.valueOf(7), SelectedSyncServiceData.Bluetooth, SelectedSyncServiceData.Wifi);
			}
		});
	}

	@Override
	protected void onDestroy() {
		for (SyncServiceData item : AppRemoteSyncServices.ServiceList) {
			item.CloseConnection();
		}
		AppRemoteSyncServices.ServiceList.clear();
		SelectedSyncServiceData = null;
		SyncListAdapter = null;
		mImageFrame = null;
		mTextStatus = null;
		AppShared.IsSyncRemoteMode = false;
		super.onDestroy();
	}

	// the device picked for the selected row (AppHandlers.ShowDeviceListActivity, request 1)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1 || resultCode != Activity.RESULT_OK || SelectedSyncServiceData == null) return;
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		SyncServiceData item = SelectedSyncServiceData;
		// a row that switched to Wi-Fi has no Bluetooth service: it gets a new one
		item.SetupServices();
		if (item.Bluetooth == null) return;
		item.Bluetooth.Device = AppShared.gBluetoothAdapter.getRemoteDevice(address);
		item.SetBluetooth();
		SyncListAdapter.notifyDataSetChanged();
	}

	// Bluetooth button of the selected row: pick a device, then onActivityResult connects it
	public static void HandleBluetoothConnection() {
		if (SelectedSyncServiceData == null) return;
		AppHandlers.ShowDeviceListActivity();
	}

	// Wi-Fi button of the selected row: the camera answers 101 with its Wi-Fi address (WIFIINFO)
	public static void HandleWifiConnection() {
		if (SelectedSyncServiceData == null) return;
		AppHandlers.SendRemoteMessage(String.valueOf(101), SelectedSyncServiceData.Bluetooth, SelectedSyncServiceData.Wifi);
	}

	// WIFIINFO of the selected camera: its row switches to Wi-Fi at that address
	public static void HandleWifiInfoReceived() {
		SyncServiceData item = SelectedSyncServiceData;
		if (item == null) return;
		if (AppShared.gWifiInfoPort < 1) {
			HandleToastMessage(mContext.getString(R.string.str_sync_no_wifi));
			return;
		}
		// a row that switched to Bluetooth has no Wi-Fi service: it gets a new one
		item.SetupServices();
		if (item.Wifi == null) return;
		item.Wifi.TcpAddress = AppShared.gWifiInfoIp;
		item.Wifi.TcpPort = AppShared.gWifiInfoPort;
		item.SetWifi();
		SyncListAdapter.notifyDataSetChanged();
	}

	//region CONNECTION STATE

	private static void SetStatusText(String text) {
		if (mTextStatus != null) mTextStatus.setText(text);
	}

	// the rows show the state of their links
	private static void RefreshList() {
		if (SyncListAdapter != null) SyncListAdapter.notifyDataSetChanged();
	}

	public static void HandleConnectedDeviceName(String name) {
		SetStatusText(mContext.getString(R.string.str_sync_connected, name));
		RefreshList();
	}

	public static void HandleConnectedWifiName(String name) {
		SetStatusText(mContext.getString(R.string.str_sync_connected, name));
		RefreshList();
	}

	public static void HandleBluetoothConnected() {
		RefreshList();
	}

	public static void HandleWifiConnected() {
		RefreshList();
	}

	public static void HandleBluetoothDisconnected() {
		SetStatusText(mContext.getString(R.string.str_sync_disconnected));
		RefreshList();
	}

	public static void HandleWifiDisconnected() {
		SetStatusText(mContext.getString(R.string.str_sync_disconnected));
		RefreshList();
	}

	public static void HandleConnectionListening() {
		RefreshList();
	}

	public static void HandleDefaultConnectionState() {
		RefreshList();
	}

	public static void HandleToastMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	//endregion

	//region RESULTS OF THE SELECTED CAMERA

	// 8 saved; 11 no camera, 12 not saved
	public static void HandlePhotoActionResult(int result) {
		SetStatusText(mContext.getString(result == 8 ? R.string.str_sync_photo_saved : R.string.str_sync_photo_error));
	}

	// 34 recording (seconds), 32 ready, 35 saved; 11 and 33 errors
	public static void HandleVideoActionResult(int result, int seconds) {
		if (result == 34) SetStatusText(mContext.getString(R.string.str_sync_video_recording, seconds / 60, seconds % 60));
		else if (result == 32) SetStatusText(mContext.getString(R.string.str_sync_video_ready));
		else if (result == 35) SetStatusText(mContext.getString(R.string.str_sync_video_saved));
		else SetStatusText(mContext.getString(R.string.str_sync_video_error));
	}

	// a download runs: AppShared.FileReceivedLength of AppShared.FileLength bytes
	public static void HandleFileDataReceivingStatus() {
		SetStatusText(mContext.getString(R.string.str_sync_receiving, AppShared.FileReceivedLength, AppShared.FileLength));
	}

	// 1 saved (AppShared.gFileNameRequested), 2 no such file, 3 error
	public static void HandleFileContentsReceived(int result) {
		if (result == 1) SetStatusText(mContext.getString(R.string.str_sync_file_saved, AppShared.gFileNameRequested));
		else SetStatusText(mContext.getString(result == 2 ? R.string.str_sync_no_file : R.string.str_sync_file_error));
	}

	// 1 the list is in AppShared.gFolderFileListData, 2 no files, 3 error
	public static void HandleFolderFilesListReceived(int result) {
		if (result == 3) SetStatusText(mContext.getString(R.string.str_sync_file_error));
		else SetStatusText(mContext.getString(R.string.str_sync_files, result == 1 ? AppShared.gFolderFilesCount : 0));
	}

	// rename or delete: 1 done, 2 no such file, 3 error
	public static void HandleFileActionResult(int result) {
		if (result == 1) SetStatusText(mContext.getString(R.string.str_sync_file_done));
		else SetStatusText(mContext.getString(result == 2 ? R.string.str_sync_no_file : R.string.str_sync_file_error));
	}

	private static String OnOff(boolean on) {
		return mContext.getString(on ? R.string.str_sync_on : R.string.str_sync_off);
	}

	public static void HandleZoomToggleResult(boolean result) {
		SetStatusText(mContext.getString(R.string.str_sync_zoom, OnOff(result)));
	}

	public static void HandleZoomChangeResult(int value) {
		SetStatusText(mContext.getString(R.string.str_sync_zoom, String.valueOf(value)));
	}

	public static void HandleGpsToggleResult(boolean result) {
		SetStatusText(mContext.getString(R.string.str_sync_gps, OnOff(result)));
	}

	public static void HandleSoundToggleResult(boolean result) {
		SetStatusText(mContext.getString(R.string.str_sync_sound, OnOff(result)));
	}

	// the camera sends its setting values on connect; this screen has no settings to fill with them
	public static void HandleSettingsReceivedResult(String values) {
	}

	// values: the setting's name; result 1 changed, 3 not
	public static void HandleSettingsChangeResult(String values, int result) {
		SetStatusText(mContext.getString(result == 1 ? R.string.str_sync_setting_changed : R.string.str_sync_setting_not_changed, values));
	}

	//endregion
}
