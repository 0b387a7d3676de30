package com.velleren.cameraremote;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Camera screen driven by the web controller through push messages (connection mode 3). Its
 * MyCameraPreview reports to AppHandlers.CameraHandlerWeb, which uploads a preview frame every
 * AppShared.gPreviewUploadInterval seconds while the controller is connected.
 */
public class AppWebControlMode extends Activity {

	public static MyCameraPreview AppPreview;
	public static CheckBox chkToggleCamera;

	private static Activity mActivity;
	private static Context mContext;
	private static FrameLayout mLayoutCameraView;
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	View.OnClickListener chkToggleCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SetCameraPreviewStatus(chkToggleCamera.isChecked());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_web_control_mode);

		mActivity = this;
		mContext = this;
		AppShared.gActivity = this;
		AppShared.gContext = this;
		AppShared.gResources = getResources();
		AppShared.gDisplay = getWindowManager().getDefaultDisplay();
		AppHandlers.HandlerActivity = this;
		AppHandlers.HandlerContext = this;
		Util.LoadPreferenceSetting(this);
		Util.CheckAndCreateAppFolders();

		// frames and photo results go to CameraHandlerWeb
		AppShared.gConnectionMode = 3;
		MyCameraPreview.CameraMode = MyCameraPreview.CameraModeMain;

		mLayoutCameraView = (FrameLayout) findViewById(R.id.layoutCameraView);
		chkToggleCamera = (CheckBox) findViewById(R.id.chkToggleCamera);
		chkToggleCamera.setOnClickListener(chkToggleCameraListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("commandTarget") != null) {
			HandleRemoteCommand(extras.getString("commandTarget"), extras.getString("commandAction"), extras.getString("commandValue"));
		}
	}

	@Override
	protected void onDestroy() {
		SetCameraPreviewStatus(false);
		super.onDestroy();
	}

	/**
	 * app|open starts the camera and the preview upload; app|close closes the screen.
	 */
	public static void HandleRemoteCommand(String target, String action, String value) {
		if (!target.equalsIgnoreCase("app")) return;
		if (action.equalsIgnoreCase("open")) {
			SetCameraPreviewStatus(true);
		} else if (action.equalsIgnoreCase("close")) {
			SetCameraPreviewStatus(false);
			mActivity.finish();
		}
	}

	public static void HandleToastMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * true opens the camera when no preview exists and asks for the first frame to upload; false
	 * releases the camera and removes the preview.
	 */
	public static void SetCameraPreviewStatus(boolean show) {
		try {
			if (show) {
				if (AppPreview == null) {
					MyCameraHelper.GetCamerasAvailability(mContext);
					if (MyCameraPreview.HasFrontCam || MyCameraPreview.HasRearCam) {
						Camera camera = MyCameraHelper.GetCameraInstanceById(mContext, MyCameraPreview.CameraId);
						AppPreview = new MyCameraPreview(mContext, camera, AppHandlers.CameraHandlerWeb);
						mLayoutCameraView.addView(AppPreview);
						// RunFrameDataSendWeb asks for the frames after this one
						mHandler.postDelayed(new AppHandlers.RequestNewFrameRun(), 1000L);
					}
				}
			} else {
				if (AppPreview == null) return;
				MyCameraPreview.StopPreviewReleaseCamera();
				mLayoutCameraView.removeView(AppPreview);
				AppPreview = null;
			}
			chkToggleCamera.setChecked(AppPreview != null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Switches between the rear and the front camera.
	 */
	public static void HandleChangeCamera() {
		if (!MyCameraPreview.HasFrontCam || !MyCameraPreview.HasRearCam) return;
		MyCameraPreview.CameraId = (MyCameraPreview.CameraId == MyCameraPreview.RearCamId) ? MyCameraPreview.FrontCamId : MyCameraPreview.RearCamId;
		SetCameraPreviewStatus(false);
		SetCameraPreviewStatus(true);
	}

	/**
	 * Uploads the photo just saved (a file, or a document in the user folder) to the web-controller
	 * server. Runs on the photo save thread. Both callers pass false, and nothing reads it.
	 */
	public static void handleUpload(boolean upload) {
		try {
			InputStream is;
			String name;
			if (Util.isUserFolderMode()) {
				is = mContext.getContentResolver().openInputStream(AppShared.gCurrentDocumentFile.getUri());
				name = AppShared.gCurrentDocumentFile.getName();
			} else {
				is = new FileInputStream(AppShared.gLastPhotoPath);
				name = new File(AppShared.gLastPhotoPath).getName();
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			AppWebControlModeHelper.Upload("photo", name, bos.toByteArray());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
