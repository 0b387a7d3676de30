/*
 * Robolectric tests of the web-controller remote path, where commands of the form
 * "target|action|value" arrive as push messages and open, drive and close the AppWebControlMode
 * screen while photos and preview frames go to a local WebControllerServer. setUp points the
 * settings at that server, registers the account, adds a rear camera, mounts external storage and
 * roots the app's files in a temporary folder, and tearDown undoes what later tests could trip on.
 * Each command goes through push, which drains the main looper before the asserts run. Uploads
 * finish on background threads, so the tests wait for them with WebControlPeer.IdleMainUntil.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.velleren.cameraremote.firebase.MyFirebaseMessagingService;
import com.velleren.webcontroller.WebControllerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebControlTest {

	/**
	 * Saved as the "gcm-account" setting; upload matches uploads on this email, so uploads sent
	 * for any other account are ignored.
	 */
	private static final String EMAIL = "ann@example.com";
	/**
	 * Each test gets a fresh folder that is deleted afterwards, so a saved photo never carries
	 * over into the next test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private WebControllerServer server;
	/**
	 * Set by openScreen or by a test that builds the screen itself; tearDown destroys it only when
	 * it was set.
	 */
	private ActivityController<AppWebControlMode> screen;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which StartServer then writes into the
		// settings.
		server = WebControlPeer.StartServer();
		PreferenceManager.getDefaultSharedPreferences(WebControlPeer.Context()).edit().putString("gcm-account", EMAIL).commit();
		WebControlPeer.AddRearCamera();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppShared.gRootFolder = folder.getRoot().getPath() + "/";
		// The flag is static and outlives a test, so each test starts disconnected.
		AppShared.gWebControllerConnected = false;
	}

	@After
	public void tearDown() {
		// Still null in gcmMessageRunsItsCommand, which never builds the screen.
		if (screen != null) screen.destroy();
		server.stop();
		ShadowCamera.clearCameraInfo();
	}

	private static void push(String command) {
		// A new service for each push, given a data message with From=web and Message set to the
		// command.
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("web@fcm").addData("From", "web").addData("Message", command).build());
		// Without this idle, work the handler posts to the main thread would still be pending when
		// the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The web screen, opened by app|open and in front (as the activity manager reports it). */
	private AppWebControlMode openScreen() {
		// Set as the open command would set it, before the screen is built.
		AppShared.gWebControllerConnected = true;
		Intent intent = new Intent(WebControlPeer.Context(), AppWebControlMode.class)
				.putExtra("commandTarget", "app").putExtra("commandAction", "open").putExtra("commandValue", "1");
		screen = Robolectric.buildActivity(AppWebControlMode.class, intent).setup();
		// Reports the screen as the top task, so later commands find it in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(WebControlPeer.Context(), AppWebControlMode.class);
		ActivityManager am = (ActivityManager) WebControlPeer.Context().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		return screen.get();
	}

	private WebControllerServer.Upload upload(String kind) {
		// Gives the first upload of that kind for EMAIL, or null, which lets IdleMainUntil poll
		// until one arrives.
		for (WebControllerServer.Upload u : server.getUploads()) {
			if (u.Kind.equals(kind) && EMAIL.equals(u.Email)) return u;
		}
		return null;
	}

	@Test
	public void openMessageOpensTheWebScreenWithItsCamera() {
		push("app|open|1");
		// getNextStartedActivity also removes the intent from the queue, so ask for it only once.
		Intent started = shadowOf(WebControlPeer.Context()).getNextStartedActivity();
		assertEquals(AppWebControlMode.class.getName(), started.getComponent().getClassName());
		assertTrue(AppShared.gWebControllerConnected);
		// the notification's intent states its mutability, which this SDK requires
		NotificationManager nm = (NotificationManager) WebControlPeer.Context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(shadowOf(nm).getNotification(1234).contentIntent).isImmutable());

		// Builds the screen from the very intent the message started.
		screen = Robolectric.buildActivity(AppWebControlMode.class, started).setup();
		assertNotNull(AppWebControlMode.AppPreview);
		assertTrue(AppWebControlMode.chkToggleCamera.isChecked());
		assertEquals(3, AppShared.gConnectionMode);
	}

	@Test
	public void actionMessageTakesAPhotoWithItsFlashAndSizeAndUploadsIt() {
		// Written before the screen opens, so the photo path sees the cloud upload turned on.
		PreferenceManager.getDefaultSharedPreferences(WebControlPeer.Context()).edit().putBoolean("web-upload-to-cloud", true).commit();
		openScreen();
		Camera camera = MyCameraPreview.AppCamera;

		// After this command the camera must have flash on and a picture 320 pixels wide.
		push("action|photo|1,1,s");
		Camera.Parameters params = camera.getParameters();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
		assertEquals(320, params.getPictureSize().width);

		// Moves the virtual clock 100 ms so the delayed focus request runs; the focus callback
		// then reports success.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// The photo is saved and sent on a background thread, so this waits up to 100 polls of 100
		// ms each.
		WebControlPeer.IdleMainUntil(() -> upload("photo") != null);
		assertTrue(new File(AppShared.gLastPhotoPath).exists());
		assertEquals(new File(AppShared.gLastPhotoPath).getName(), upload("photo").Name);
	}

	@Test
	public void previewIsUploadedAtTheInterval() throws Exception {
		openScreen();
		// Hands the preview a real Surface at 640 by 480, which Robolectric's holder cannot
		// supply.
		WebControlPeer.LayOutSurface(AppWebControlMode.AppPreview, 640, 480);
		push("setting|interval|1");
		// The interval is kept both in AppShared and in the "upload-interval" setting.
		assertEquals(1, AppShared.gPreviewUploadInterval);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(WebControlPeer.Context()).getInt("upload-interval", 0));

		// the screen asks for its first frame a second after opening; the interval runs on the wall clock
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Idling the looper moves only virtual time, so a real second must pass as well.
		Thread.sleep(1000);
		// Width times height times 3/2 is the size of a YUV 4:2:0 frame; at 640 by 480 that is
		// 460800 bytes.
		shadowOf(MyCameraPreview.AppCamera).invokePreviewCallback(new byte[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight * 3 / 2]);
		WebControlPeer.IdleMainUntil(() -> upload("preview") != null);
	}

	@Test
	public void toggleChangeAndCloseActOnTheScreen() {
		// A front camera and its feature give the change command a second camera to switch to.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(WebControlPeer.Context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		AppWebControlMode activity = openScreen();

		push("setting|toggle|0");
		assertNull(AppWebControlMode.AppPreview);
		assertFalse(AppWebControlMode.chkToggleCamera.isChecked());
		// The same value again brings the preview back, so the toggle flips state whatever its
		// value.
		push("setting|toggle|0");
		assertNotNull(AppWebControlMode.AppPreview);

		int before = MyCameraPreview.CameraId;
		push("setting|change|0");
		// With cameras 0 and 1, 1 - before is the other one: 0 gives 1 and 1 gives 0.
		assertEquals(1 - before, MyCameraPreview.CameraId);

		push("app|close|0");
		assertFalse(AppShared.gWebControllerConnected);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gcmMessageRunsItsCommand() {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).putExtra("message", "app|open|1");
		// handleIntent runs the service's work on the test thread, so the activity has started by
		// the next line.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		Intent started = shadowOf(WebControlPeer.Context()).getNextStartedActivity();
		assertEquals(AppWebControlMode.class.getName(), started.getComponent().getClassName());
	}
}
