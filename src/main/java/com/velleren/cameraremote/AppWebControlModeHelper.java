package com.velleren.cameraremote;

import android.content.Context;

public class AppWebControlModeHelper {

	public static void UploadPreviewData(Context context) {
		// pending: issue 12
	}
}
