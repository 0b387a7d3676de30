package com.velleren.cameraremote;

import android.app.Activity;
import android.os.Handler;

public class AppRemoteSync extends Activity {

	public static int DialogTaskStatus = AppHandlers.TASK_NONE;
	public static Handler DisplayNewFrameHandler = new Handler();
	public static AppRemoteSyncListAdapter SyncListAdapter;
	public static SyncServiceData SelectedSyncServiceData;

	public static void HandleBluetoothConnected() {
		// pending: issue 7
	}

	public static void HandleBluetoothDisconnected() {
		// pending: issue 7
	}

	public static void HandleConnectedDeviceName(String name) {
		// pending: issue 7
	}

	public static void HandleConnectedWifiName(String name) {
		// pending: issue 7
	}

	public static void HandleConnectionListening() {
		// pending: issue 7
	}

	public static void HandleDefaultConnectionState() {
		// pending: issue 7
	}

	public static void HandleFileActionResult(int result) {
		// pending: issue 7
	}

	public static void HandleFileContentsReceived(int result) {
		// pending: issue 7
	}

	public static void HandleFileDataReceivingStatus() {
		// pending: issue 7
	}

	public static void HandleFolderFilesListReceived(int result) {
		// pending: issue 7
	}

	public static void HandleGpsToggleResult(boolean result) {
		// pending: issue 7
	}

	public static void HandlePhotoActionResult(int result) {
		// pending: issue 7
	}

	public static void HandleSettingsChangeResult(String values, int result) {
		// pending: issue 7
	}

	public static void HandleSettingsReceivedResult(String values) {
		// pending: issue 7
	}

	public static void HandleSoundToggleResult(boolean result) {
		// pending: issue 7
	}

	public static void HandleToastMessage(String message) {
		// pending: issue 7
	}

	public static void HandleVideoActionResult(int result, int seconds) {
		// pending: issue 7
	}

	public static void HandleWifiConnected() {
		// pending: issue 7
	}

	public static void HandleWifiDisconnected() {
		// pending: issue 7
	}

	public static void HandleWifiInfoReceived() {
		// pending: issue 7
	}

	public static void HandleZoomChangeResult(int value) {
		// pending: issue 7
	}

	public static void HandleZoomToggleResult(boolean result) {
		// pending: issue 7
	}

	public static void HandleBluetoothConnection() {
		// pending: issue 7
	}

	public static void HandleWifiConnection() {
		// pending: issue 7
	}
}
