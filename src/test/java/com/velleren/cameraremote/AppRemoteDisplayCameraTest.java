/*
 * Exercises the cast's camera screen under Robolectric's camera shadow. Each test first calls
 * SelfiePeer.backAndFrontCameras and builds the screen, and most tests also call
 * SelfiePeer.surfaceReady on the shared preview at 480 by 640. Tests press the settings,
 * switch-camera, grid, flash and finish controls. They then check the open camera's parameters,
 * the saved preferences, shared fields in AppShared and MyCameraPreview2, and the static wake
 * lock.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import com.velleren.cameraremote.remotedisplay.MyCameraPreview2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The camera screen of the screen cast, as the cast screen's camera button opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRemoteDisplayCameraTest {

	private static void idle() {
		// Runs the main looper tasks that are already due, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesCameraAndKeepsTheChosenPictureSize() {
		SelfiePeer.backAndFrontCameras();
		AppRemoteDisplayCamera screen = Robolectric.buildActivity(AppRemoteDisplayCamera.class).setup().get();
		SelfiePeer.surfaceReady(AppShared.AppPreview2, 480, 640);
		idle();
		// The first camera opened is id 0, kept in back for the release check after the switch.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera back = MyCameraPreview2.AppCamera;

		// settings: the camera's picture sizes; 640x480 chosen
		screen.findViewById(R.id.imageViewSettings).performClick();
		idle();
		Spinner pictureSize = screen.findViewById(R.id.spinnerPictureSize);
		assertEquals(3, pictureSize.getCount());			// 320x240, 640x480, 800x600
		assertEquals("800x600", pictureSize.getSelectedItem());	// none saved yet: the largest
		pictureSize.setSelection(1);
		idle();
		screen.findViewById(R.id.buttonSettingsOk).performClick();
		idle();
		assertEquals("640x480", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("pref_preview2_picture_size", ""));
		// OK stores the choice in the default preferences and applies it to the open camera.
		assertEquals(640, back.getParameters().getPictureSize().width);

		screen.findViewById(R.id.imageViewSwitchCamera).performClick();
		// Switching reopens the camera, so the preview surface is reported ready again.
		SelfiePeer.surfaceReady(AppShared.AppPreview2, 480, 640);
		idle();
		// The old camera is released and camera 1 opened, with the saved 640 by 480 size applied
		// to it as well.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, MyCameraPreview2.CameraId);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(640, MyCameraPreview2.AppCamera.getParameters().getPictureSize().width);

		screen.findViewById(R.id.imageViewSettings).performClick();
		idle();
		// Settings reopened on the new camera still select the saved size, which AppShared also
		// holds.
		assertEquals("640x480", pictureSize.getSelectedItem());
		assertEquals("640x480", AppShared.Preview2PictureSize);
	}

	@Test
	public void gridFlashAndFinish() {
		SelfiePeer.backAndFrontCameras();
		AppRemoteDisplayCamera screen = Robolectric.buildActivity(AppRemoteDisplayCamera.class).setup().get();
		Camera.Parameters torch = MyCameraPreview2.AppCamera.getParameters();
		torch.set("flash-mode-values", "off,auto,on,torch");		// a camera with a torch
		MyCameraPreview2.AppCamera.setParameters(torch);
		SelfiePeer.surfaceReady(AppShared.AppPreview2, 480, 640);
		// Advancing the clock 600 ms also runs main-looper work delayed by up to that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		View grid = screen.findViewById(R.id.layoutGridLine);
		screen.findViewById(R.id.imageViewGrid).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		screen.findViewById(R.id.imageViewGrid).performClick();
		// The grid toggles between visible and invisible, not gone.
		assertEquals(View.INVISIBLE, grid.getVisibility());

		assertEquals("off", MyCameraPreview2.AppCamera.getParameters().getFlashMode());
		// With a torch among the modes, each press moves from off to auto, then to torch, then
		// back to off; on is skipped.
		for (String next : new String[] {"auto", "torch", "off"}) {
			screen.findViewById(R.id.imageViewFlash).performClick();
			assertEquals(next, MyCameraPreview2.AppCamera.getParameters().getFlashMode());
		}

		screen.findViewById(R.id.imageViewFinish).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void flashWithoutTorchGoesFromAutoToOff() {
		SelfiePeer.backAndFrontCameras();
		AppRemoteDisplayCamera screen = Robolectric.buildActivity(AppRemoteDisplayCamera.class).setup().get();
		Camera.Parameters noTorch = MyCameraPreview2.AppCamera.getParameters();
		noTorch.set("flash-mode-values", "off,auto,on");
		MyCameraPreview2.AppCamera.setParameters(noTorch);
		SelfiePeer.surfaceReady(AppShared.AppPreview2, 480, 640);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		// Without a torch, off goes to auto and auto goes back to off.
		for (String next : new String[] {"auto", "off"}) {
			screen.findViewById(R.id.imageViewFlash).performClick();
			assertEquals(next, MyCameraPreview2.AppCamera.getParameters().getFlashMode());
		}
	}

	@Test
	public void turnedScreenHoldsNoWakeLockAfterFinish() throws Exception {
		SelfiePeer.backAndFrontCameras();
		// recreate builds a second screen instance before finish is pressed.
		AppRemoteDisplayCamera screen = Robolectric.buildActivity(AppRemoteDisplayCamera.class).setup().recreate().get();
		screen.findViewById(R.id.imageViewFinish).performClick();
		Field lock = AppRemoteDisplayCamera.class.getDeclaredField("mWakeLock");
		lock.setAccessible(true);
		// The wake lock sits in a static field, so it is read with a null instance, and it must be
		// released after finish.
		assertFalse(((PowerManager.WakeLock) lock.get(null)).isHeld());
	}
}
