package com.velleren.cameraremote;

import android.app.Activity;
import android.widget.CheckBox;

public class AppWebControlMode extends Activity {

	public static MyCameraPreview AppPreview;
	public static CheckBox chkToggleCamera;

	public static void HandleToastMessage(String message) {
		// pending: issue 12
	}

	public static void SetCameraPreviewStatus(boolean enable) {
		// pending: issue 12
	}

	public static void handleUpload(boolean upload) {
		// pending: issue 12
	}
}
