/*
 * Opens a Robolectric camera and default preferences before each test, then drives
 * AppCameraSettings. Choosing a preview quality in its list dialog must update the stored
 * preference, the row's summary and AppHandlers.PreviewQualityPref, and stopping and restarting
 * the screen must not duplicate its rows.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class AppCameraSettingsTest {

	@Before
	public void openCamera() {
		WebControlPeer.AddRearCamera();
		Camera camera = Camera.open();
		// Static camera state, cleared again in closeCamera along with the camera info.
		MyCameraPreview.AppCamera = camera;
		MyCameraPreview.CameraParameters = camera.getParameters();
		AppShared.gPreferences = PreferenceManager.getDefaultSharedPreferences(WebControlPeer.Context());
	}

	@After
	public void closeCamera() {
		MyCameraPreview.AppCamera = null;
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void chosenPreviewQualityIsShownKeptAndPublished() {
		AppCameraSettings activity = Robolectric.buildActivity(AppCameraSettings.class).setup().get();
		ListPreference quality = (ListPreference) activity.findPreference("pref_camera_previewquality_key");
		assertEquals("Normal (70)", quality.getSummary().toString());

		// the user taps the row, then "Low (50)" in its dialog
		activity.getListView().performItemClick(null, indexOf(activity, quality), 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = dialog.getListView();
		items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
		// the dialog posts its own dismiss to its window, which Robolectric doesn't run
		dialog.dismiss();
		// Idling runs the posted work of the choice before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("50", AppShared.gPreferences.getString("pref_camera_previewquality_key", ""));
		assertEquals("Low (50)", quality.getSummary().toString());
		assertEquals("50", AppHandlers.PreviewQualityPref);
	}

	@Test
	public void comingBackShowsEachPreferenceOnce() {
		ActivityController<AppCameraSettings> controller = Robolectric.buildActivity(AppCameraSettings.class).setup();
		controller.pause().stop().restart().start().resume();
		// The restarted screen still holds exactly 10 preferences.
		assertEquals(10, controller.get().getPreferenceScreen().getPreferenceCount());
	}

	private static int indexOf(AppCameraSettings activity, ListPreference pref) {
		for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++) {
			if (activity.getPreferenceScreen().getPreference(i) == pref) return i;
		}
		// -1 when the preference is not on the screen.
		return -1;
	}
}
