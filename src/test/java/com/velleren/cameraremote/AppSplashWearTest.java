/*
 * Drives the watch screen AppSplashWear against a real AppCameraMode screen inside one Robolectric
 * process. Before each test, setUp points both root folders at a fresh temporary directory,
 * registers a back camera and clears the static WearHandler fields. It then builds the watch,
 * presses its phone button, builds camera mode from the intent the application was asked to start,
 * and gives the phone camera zoom values and a surface. Each test presses a watch control and
 * waits in idleUntil, which gives the background send threads real time to run, until the phone's
 * effect or the watch's reply appears. tearDown checks that closing the watch finishes camera mode
 * without starting it again.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The watch screen drives camera mode through the one-process Wear data layer: its phone button
 * has WearListenerService start camera mode, and the watch and the phone talk as the program joins
 * them. The camera is AppCameraModeTest's shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppCameraModeTest.CameraWithPictures.class)
public class AppSplashWearTest {
	private ActivityController<AppSplashWear> watch;
	private ActivityController<AppCameraMode> phone;

	@Before
	public void setUp() throws Exception {
		// A new temporary directory each test, so the day folder holds only this test's photos.
		AppShared.gRootFolder = Files.createTempDirectory("wear").toFile().getPath() + "/";
		AppShared.RootFolder = AppShared.gRootFolder;
		// Shared static of AppCameraModeTest's shadow; cleared so no preview frame is left over
		// from an earlier test.
		AppCameraModeTest.CameraWithPictures.frame = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 faces back; camera mode opens it.
		ShadowCamera.addCameraInfo(0, back);
		// static handlers an earlier test's screens made
		AppSplashWear.WearHandler = null;
		AppSettingsWear.WearHandler = null;

		watch = Robolectric.buildActivity(AppSplashWear.class).setup();
		// The watch reports "Connected." before any button is pressed.
		assertEquals("Connected.", text());
		// the phone button: WearListenerService starts camera mode
		watch.get().findViewById(R.id.imageViewPhone).performClick();
		Application application = RuntimeEnvironment.getApplication();
		// A one-slot array lets the lambda store the intent it polls for.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity consumes each intent, so the loop keeps polling until the service
		// has started one.
		idleUntil(() -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
		assertEquals(AppCameraMode.class.getName(), started[0].getComponent().getClassName());
		// Built from that intent, so camera mode receives whatever extras the service set.
		phone = Robolectric.buildActivity(AppCameraMode.class, started[0]).setup();
		// the phone's camera zooms
		Camera.Parameters parameters = MyCameraPreview.AppCamera.getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "3");
		// Four ratios for zoom steps 0 to 3, matching max-zoom 3 and the seek bar maximum the zoom
		// tests wait for.
		parameters.set("zoom-ratios", "100,150,200,300");
		MyCameraPreview.AppCamera.setParameters(parameters);
		AppCameraModeTest.showSurface();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@After
	public void tearDown() throws Exception {
		// closing the watch closes camera mode, and starts nothing again
		watch.pause().stop().destroy();
		idleUntil(() -> phone.get().isFinishing());
		assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
		phone.pause().stop().destroy();
	}

	@Test
	public void startTakesAPhotoOnThePhoneAndTheWatchGetsItsResult() throws Exception {
		AppCameraModeTest.CameraWithPictures.nextJpeg = AppCameraModeTest.jpeg(320, 240);
		watch.get().findViewById(R.id.imageButtonStart).performClick();
		idleUntil(() -> "Photo saved.".equals(text()));
		// Photos go in a folder named by today's date, yyyy-MM-dd, under gRootFolder.
		File day = new File(AppShared.gRootFolder + DateFormat.format("yyyy-MM-dd", new Date()));
		assertEquals(1, day.listFiles().length);
		// the next press takes another photo
		assertEquals(0, AppSharedWear.AppStatus & 0x200);
	}

	@Test
	public void settingsGetThePhonesPictureSizesAndSetOne() throws Exception {
		watch.get().findViewById(R.id.imageViewSettings).performClick();
		// The settings screen the watch asked to start, built with that intent.
		Intent intent = shadowOf(watch.get()).getNextStartedActivity();
		ActivityController<AppSettingsWear> settings = Robolectric.buildActivity(AppSettingsWear.class, intent).setup();
		RecyclerView menu = settings.get().findViewById(R.id.recycler_setting_menu);
		RecyclerView values = settings.get().findViewById(R.id.recycler_setting_values);
		rows(menu).get(1).performClick(); // Picture Size
		idleUntil(() -> values.getVisibility() == View.VISIBLE);
		List<String> sizes = new ArrayList<String>();
		// Each value row's title, in list order.
		for (View row : rows(values)) sizes.add(((TextView) row.findViewById(R.id.txtSettingTitle)).getText().toString());
		assertEquals(Arrays.asList("320x240", "640x480", "800x600"), sizes);

		// Index 1 selects 640x480.
		rows(values).get(1).performClick();
		idleUntil(() -> "Changed.".equals(ShadowToast.getTextOfLatestToast()));
		// The choice is stored in the phone's preferences under the picture size key.
		assertEquals("640x480", AppShared.gPreferences.getString("pref_camera_picturesize_key", ""));
		settings.pause().stop().destroy();
	}

	@Test
	public void thePhonesFrameReachesTheWatch() throws Exception {
		// w*h*3/2 bytes is one YUV 4:2:0 preview frame; for 320x240 that is 115200 bytes, all zero
		// here.
		AppCameraModeTest.CameraWithPictures.frame = new byte[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight * 3 / 2];
		watch.get().findViewById(R.id.imageButtonRefresh).performClick();
		ImageView preview = watch.get().findViewById(R.id.imagePreivew);
		idleUntil(() -> preview.getDrawable() != null);
		// Cleared once shown, so camera mode has no frame to send after this point.
		AppCameraModeTest.CameraWithPictures.frame = null;
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The watch shows the frame at the phone preview's full width.
		assertEquals(MyCameraPreview.PreviewWidth, shown.getWidth());
		assertEquals(View.GONE, watch.get().findViewById(R.id.layoutPhone).getVisibility());
	}

	@Test
	public void zoomPanelTakesThePhonesZoomValuesAndSetsItsZoom() throws Exception {
		watch.get().findViewById(R.id.imageViewZoom).performClick();
		assertEquals(View.VISIBLE, watch.get().findViewById(R.id.layoutZoom).getVisibility());
		SeekBar seekBar = watch.get().findViewById(R.id.seekBarZoom);
		// The maximum arrives from the phone's zoom values, which is 3 here.
		idleUntil(() -> seekBar.getMax() == 3);
		// the values arriving leave the phone's zoom as it was
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(4);
		}
		assertEquals(0, MyCameraPreview.AppCamera.getParameters().getZoom());
		assertEquals(0, seekBar.getProgress());
		// the user's seek sets it
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idleUntil(() -> MyCameraPreview.AppCamera.getParameters().getZoom() == seekBar.getProgress() && seekBar.getProgress() > 0);
	}

	@Test
	public void aZoomAndAPressRightAfterItSendEachTheirOwnCommand() throws Exception {
		watch.get().findViewById(R.id.imageViewZoom).performClick();
		SeekBar seekBar = watch.get().findViewById(R.id.seekBarZoom);
		idleUntil(() -> seekBar.getMax() == 3);
		// the data layer's lock keeps the send threads fetching the node list meanwhile
		synchronized (Wearable.class) {
			seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			// Both commands are issued while their send threads are blocked on the lock; once it
			// is released, each must still reach the phone.
			watch.get().findViewById(R.id.imageButtonRefresh).performClick();
		}
		idleUntil(() -> seekBar.getProgress() > 0 && MyCameraPreview.AppCamera.getParameters().getZoom() == seekBar.getProgress());
	}

	private String text() {
		// The watch's status line.
		return ((TextView) watch.get().findViewById(R.id.textInfo)).getText().toString();
	}

	private static List<View> rows(RecyclerView list) {
		// The list creates its child rows only once measured and laid out; only rows fitting in
		// 400x800 are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		return rows;
	}

	/** Runs the main looper (and lets the send threads run) until done. */
	private static void idleUntil(BooleanSupplier done) throws Exception {
		// Up to 500 rounds: 5 s of looper time and at least 1 s of real sleep, after which the
		// test fails with "timed out".
		for (int i = 0; i < 500; i++) {
			if (done.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
		fail("timed out");
	}
}
