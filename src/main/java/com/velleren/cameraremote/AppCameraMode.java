package com.velleren.cameraremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.CheckBox;

public class AppCameraMode extends Activity {

	public static WifiServiceSync WifiService;
	public static BluetoothServiceSync BluetoothService;
	public static Activity mActivity;
	public static Handler WearHandler;
	public static boolean wearConnected = false;
	public static int wearCommand = 0;
	public static CheckBox chkToggleCamera;
	public static Handler ResetCameraViewRatio = new Handler();
	public static Handler AppDialogHandler = new Handler();

	public static String GetEvInfoData() {
		// pending: issue 5
		return "";
	}

	public static String GetFocusInfoData() {
		// pending: issue 5
		return "";
	}

	public static void HandleBluetoothConnected() {
		// pending: issue 5
	}

	public static void HandleBluetoothDisconnected() {
		// pending: issue 5
	}

	public static void HandleChangeCamera() {
		// pending: issue 5
	}

	public static void HandleColorEffectSetRequest(String value) {
		// pending: issue 5
	}

	public static void HandleConnectionListening() {
		// pending: issue 5
	}

	public static void HandleDefaultConnectionState() {
		// pending: issue 5
	}

	public static void HandleEvSetRequest(String value) {
		// pending: issue 5
	}

	public static void HandleNewDeviceConnected(String deviceName) {
		// pending: issue 5
	}

	public static void HandleNewWifiClientConnected(String ip) {
		// pending: issue 5
	}

	public static void HandleRemoteFocusChangeRequest(String position) {
		// pending: issue 5
	}

	public static void HandleRestartServices() {
		// pending: issue 5
	}

	public static void HandleToastMessage(String message) {
		// pending: issue 5
	}

	public static boolean HandleToggleGpsRequest(boolean enable) {
		// pending: issue 5
		return false;
	}

	public static boolean HandleToggleSoundRequest() {
		// pending: issue 5
		return false;
	}

	public static void HandleWifiConnected() {
		// pending: issue 5
	}

	public static void HandleWifiDisconnected() {
		// pending: issue 5
	}

	public static void HandlerDialogMessage(int code, String text) {
		// pending: issue 5
	}

	public static boolean IsConnected() {
		// pending: issue 5
		return false;
	}

	public static boolean IsSoundEnabled() {
		// pending: issue 5
		return false;
	}

	public static void RestartActivity() {
		// pending: issue 5
	}

	public static void SendAeInfo(long delay) {
		// pending: issue 5
	}

	public static void SendAfInfo(long delay) {
		// pending: issue 5
	}

	public static void SendColorEffectValues(long delay) {
		// pending: issue 5
	}

	public static void SendPhotoToWear(Bitmap bitmap) {
		// pending: issue 5
	}

	public static void SendZoomEnabledStatus() {
		// pending: issue 5
	}

	public static void SendZoomValues(long delay) {
		// pending: issue 5
	}

	public static void SetCameraPreviewStatus(boolean enable) {
		// pending: issue 5
	}

	public static void initCamera() {
		// pending: issue 5
	}

	public static void sendMessageToWear(String message) {
		// pending: issue 5
	}

	public static void sendMessageToWear(String path, String message) {
		// pending: issue 5
	}

	public static void stopAudioRecorder() {
		// pending: issue 5
	}
}
