/*
 * Runs the camera screen AppMain and the remote screen AppRemote end to end, with a Peer playing
 * the other phone on the shadow socket, plus photo cases on the camera alone. setUp clears
 * AppShared's static chat service and auto-feed flag and JpegCamera's switches, and tearDown stops
 * any chat service and closes the peer, so each test starts without a link. Link tests create the
 * Peer first, start a screen, pair through Connect, then alternate Send and Expect while
 * IdleMainUntil pumps the main looper until a view or a static flag changes. Camera tests start
 * through StartCamera, which plays the window's surface callbacks, and the JpegCamera shadow
 * supplies the picture bytes.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AppMain (camera) and AppRemote (remote) over BluetoothChatService; the test plays the other
 * phone on the socket that Robolectric's Bluetooth shadows hand out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LegacyBluetoothTest.JpegCamera.class)
public class LegacyBluetoothTest {

	/**
	 * Stays null in tests that open no link, which is why tearDown checks it.
	 */
	private Peer peer;

	@Before
	public void setUp() {
		// These are static fields, so they are reset before each test to keep an earlier test's
		// values from carrying over.
		AppShared.gChatService = null;
		AppShared.gAutoFeed = false;
		JpegCamera.noJpeg = false;
		JpegCamera.noDisplay = false;
	}

	@After
	public void tearDown() throws IOException {
		// Stops the chat service a screen left running so it does not outlive the test.
		if (AppShared.gChatService != null)
			AppShared.gChatService.stop();
		if (peer != null)
			peer.close();
	}

	@Test
	public void remoteWithoutBluetoothGoesBackToTheLauncher() {
		// Set before the activity is built, because the screen already redirects to AppSplash
		// during setup.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		AppRemote remote = Robolectric.buildActivity(AppRemote.class).setup().get();

		assertEquals(AppSplash.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
		assertTrue(remote.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void remoteShowsTheCamerasFrameAndPhotoResult() throws Exception {
		peer = new Peer();
		AppRemote remote = Robolectric.buildActivity(AppRemote.class).setup().get();
		Connect(remote, R.id.btnRemoteBluetoothFair);
		TextView status = remote.findViewById(R.id.txtvwRemoteStatus);

		// The refresh button must make the remote write 13 to the camera.
		remote.findViewById(R.id.btnRemoteRefreshCamera).performClick();
		peer.Expect("13");
		Bitmap red = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.JPEG, 75, jpeg);
		// The header gives the JPEG's byte count, here jpeg.size(), ahead of the raw bytes; the
		// frame itself is 200x150 while the header says 640:480.
		peer.Send(("DATASTART:" + jpeg.size() + ":640:480").getBytes());
		peer.Send(jpeg.toByteArray());
		IdleMainUntil(() -> status.getText().toString().startsWith("New frame"));
		// The intrinsic width of 200 shows that the remote displays the decoded JPEG at its own
		// size, not at the 640x480 named in the header.
		assertEquals(200, ((ImageView) remote.findViewById(R.id.imgvwRemote)).getDrawable().getIntrinsicWidth());

		remote.findViewById(R.id.btnRemoteTakePhoto).performClick();
		// Take photo must write 7, and the PHOTORESULT reply must turn into the saved-photo status
		// text.
		peer.Expect("7");
		peer.Send("PHOTORESULT:8".getBytes());
		IdleMainUntil(() -> status.getText().toString().equals("New photo is saved..."));

		ExitThroughTheDialog(remote, R.id.btnRemoteExit);
	}

	@Test
	public void cameraServesFramesAndPhotosToTheRemote() throws Exception {
		peer = new Peer();
		AppMain camera = StartCamera();
		Connect(camera, R.id.btnCameraBluetoothFair);

		// Receiving 13 must switch the camera's auto feed on before any preview frame is given to
		// it.
		peer.Send("13".getBytes());
		IdleMainUntil(() -> AppShared.gAutoFeed);
		// A zero-filled NV21 buffer for 640x480 needs 640*480 luma bytes plus half as many chroma
		// bytes: 307200 + 153600 = 460800.
		shadowOf(Preview.mCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// The frame the peer receives is 200 wide, so the camera scales the 640x480 preview down
		// before sending it.
		assertEquals(200, peer.ExpectFrame().getWidth());

		peer.Send("7".getBytes());
		// Receiving 7 must switch auto feed off before the photo is taken.
		IdleMainUntil(() -> !AppShared.gAutoFeed);
		// the camera keeps making frames while the photo is taken
		shadowOf(Preview.mCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// The paused clock is advanced 200 ms so that work the photo request delayed has run
		// before the focus callback is invoked.
		Main().idleFor(Duration.ofMillis(200));
		// A successful autofocus callback is what leads to takePicture, which JpegCamera answers
		// with a 640x480 JPEG.
		shadowOf(Preview.mCamera).invokeAutoFocusCallback(true, Preview.mCamera);
		peer.Expect("PHOTORESULT:8");
		File photo = new File(AppShared.gLastPhotoPath);
		// The photo lands in a folder under gRootFolder named by the current day in yyyy-MM-dd
		// form.
		assertEquals(AppShared.gRootFolder + DateFormat.format("yyyy-MM-dd", new Date()), photo.getParent());
		// Width 640 shows the saved file is the camera's full picture, not a scaled copy.
		assertEquals(640, BitmapFactory.decodeFile(photo.getPath()).getWidth());
		Main().idleFor(Duration.ofMillis(500));
		// After 500 ms more on the clock, the next frame after the photo result is read; it is 200
		// wide.
		assertEquals(200, peer.ExpectFrame().getWidth());	// its thumbnail

		ExitThroughTheDialog(camera, R.id.btnCameraExit);
	}

	@Test
	public void cameraSavesPhotosFromItsOwnButtonAndOpensTheLast() {
		AppMain camera = StartCamera();
		// Two photos in a row, to show that the second one after a finished first works the same
		// way: progress dialog shown, focus, success text, then the dialog closed 2 s later.
		for (int photo = 1; photo <= 2; photo++) {
			camera.findViewById(R.id.imgbtnCamera).performClick();
			Main().idle();
			ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue("dialog of photo " + photo, wait.isShowing());
			Main().idleFor(Duration.ofMillis(200));
			shadowOf(Preview.mCamera).invokeAutoFocusCallback(true, Preview.mCamera);
			IdleMainUntil(() -> "Photo saved successfully.".equals(shadowOf(wait).getMessage().toString()));
			Main().idleFor(Duration.ofMillis(2000));
			assertFalse(wait.isShowing());
		}

		// The image-view button must ask the media scanner about the last photo's folder and start
		// a chooser whose wrapped intent points at the last photo's file URI.
		camera.findViewById(R.id.btnImageview).performClick();
		// the media scanner is asked for today's folder
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(AppShared.gLastPhotoPath).getParent()));
		Intent chooser = shadowOf(camera).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(AppShared.gLastPhotoPath)), view.getData());
	}

	@Test
	public void remoteTurnedShowsThePhotoResultOnItsNewScreen() throws Exception {
		peer = new Peer();
		// recreate destroys and rebuilds the activity as a configuration change does, and get
		// returns the new instance, so the link and the status text must work on the rebuilt
		// screen.
		AppRemote remote = Robolectric.buildActivity(AppRemote.class).setup().recreate().get();
		Connect(remote, R.id.btnRemoteBluetoothFair);
		TextView status = remote.findViewById(R.id.txtvwRemoteStatus);

		remote.findViewById(R.id.btnRemoteTakePhoto).performClick();
		peer.Expect("7");
		peer.Send("PHOTORESULT:8".getBytes());
		IdleMainUntil(() -> status.getText().toString().equals("New photo is saved..."));
	}

	@Test
	public void cameraTurnedShowsTheLostLinkOnItsNewScreen() throws Exception {
		peer = new Peer();
		// Storage is marked mounted before the camera screen is built, as StartCamera does.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppMain camera = Robolectric.buildActivity(AppMain.class).setup().recreate().get();
		Connect(camera, R.id.btnCameraBluetoothFair);
		View pair = camera.findViewById(R.id.btnCameraBluetoothFair);
		// The pair button's background resource shows the link: bluetoothfairsrc once connected,
		// bluetooth_fair again after the peer closes.
		IdleMainUntil(() -> shadowOf(pair.getBackground()).getCreatedFromResId() == R.drawable.bluetoothfairsrc);

		// Closing the peer ends both streams, so the app's read on the socket fails.
		peer.close();
		IdleMainUntil(() -> shadowOf(pair.getBackground()).getCreatedFromResId() == R.drawable.bluetooth_fair);
	}

	@Test
	public void aPictureThatDoesNotDecodeIsReportedAndLeavesNoFile() {
		AppMain camera = StartCamera();
		// Set after StartCamera, so only the next takePicture gets an empty byte array in place of
		// a JPEG.
		JpegCamera.noJpeg = true;
		camera.findViewById(R.id.imgbtnCamera).performClick();
		Main().idleFor(Duration.ofMillis(200));
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		shadowOf(Preview.mCamera).invokeAutoFocusCallback(true, Preview.mCamera);
		IdleMainUntil(() -> "Error occurred, please try again.".equals(shadowOf(wait).getMessage().toString()));
		// File.list returns null for a missing directory, so this also requires the day's folder
		// to exist while it holds no file.
		assertEquals(0, new File(AppShared.gRootFolder + DateFormat.format("yyyy-MM-dd", new Date())).list().length);
		Main().idleFor(Duration.ofMillis(2000));
		assertFalse(wait.isShowing());
	}

	@Test
	public void surfaceGoneWhileFocusingEndsThePhotoWithAnError() {
		AppMain camera = StartCamera();
		camera.findViewById(R.id.imgbtnCamera).performClick();
		Main().idleFor(Duration.ofMillis(200));
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The surface is removed before any focus callback; the test never invokes autofocus, so
		// only the focusing timeout can end the photo.
		AppShared.gPreview.surfaceDestroyed(Preview.mHolder);
		// focusing gives up after 3 s
		Main().idleFor(Duration.ofMillis(3000));
		assertEquals("Error occurred, please try again.", shadowOf(wait).getMessage().toString());
		Main().idleFor(Duration.ofMillis(2000));
		assertFalse(wait.isShowing());
	}

	@Test
	public void aSurfaceTheCameraCannotShowLeavesNoCameraOpen() {
		// With noDisplay, setPreviewDisplay throws, and the camera screen must then leave
		// Preview.mCamera null.
		JpegCamera.noDisplay = true;
		StartCamera();
		assertNull(Preview.mCamera);
	}

	/**
	 * Marks storage mounted, builds AppMain, then plays the surface callbacks with a 640x480 size,
	 * the frame size used in the rest of the tests.
	 */
	private static AppMain StartCamera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppMain camera = Robolectric.buildActivity(AppMain.class).setup().get();
		// the window system makes the preview's surface
		AppShared.gPreview.surfaceCreated(Preview.mHolder);
		AppShared.gPreview.surfaceChanged(Preview.mHolder, 0, 640, 480);
		return camera;
	}

	/** The pairing button, then the device list's answer: the peer's address. */
	private void Connect(Activity activity, int pairButton) {
		activity.findViewById(pairButton).performClick();
		// The pairing button must open DeviceListActivity; the test answers it at once instead of
		// running the picker.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
		// The result goes back against the picker's own intent, carrying the peer's address as the
		// chosen device.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Peer.ADDRESS));
		// Pairing counts as done only once AppShared.gBluetoothState reads 3, so callers can Send
		// and Expect right after.
		IdleMainUntil(() -> AppShared.gBluetoothState == 3);
	}

	/** Yes in the exit dialog ends the screen and the process, with no second dialog. */
	private void ExitThroughTheDialog(Activity activity, int exitButton) {
		activity.findViewById(exitButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the Yes click posted before the finish and the process kill are checked.
		Main().idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static ShadowPausedLooper Main() {
		return (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
	}

	/** Runs the main looper until the condition holds, waiting for the app's threads. */
	private static void IdleMainUntil(BooleanSupplier condition) {
		// Gives up after 10 s; each round idles what is already due, then poll(50) waits up to 50
		// ms for a message that another thread, such as the app's socket reader, posts to the main
		// looper.
		long deadline = System.currentTimeMillis() + 10000;
		Main().idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Main().poll(50);
			Main().idle();
		}
	}

	/**
	 * The other phone, on the one socket the shadows give every device; a thread keeps what the
	 * app writes.
	 */
	static class Peer {
		/**
		 * The one device address used by every link test, in Peer and in Connect's result.
		 */
		static final String ADDRESS = "00:11:22:33:44:55";
		/**
		 * The socket's input feeder: bytes written here are what the app reads from the socket.
		 */
		private final OutputStream toApp;
		private final InputStream fromApp;
		/**
		 * Every byte the app has written, filled by the drain thread and read by the test thread,
		 * with the buffer itself as the lock on both sides.
		 */
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		/**
		 * Index into the received text just past the last match, so each Expect or ExpectFrame
		 * looks only at newer output and a repeated text must arrive again.
		 */
		private int readPos = 0;

		Peer() throws IOException {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// The adapter is switched on so it reports Bluetooth enabled when a screen asks.
			shadowOf(adapter).setEnabled(true);
			BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(AppShared.MY_UUID);
			toApp = shadowOf(socket).getInputStreamFeeder();
			fromApp = shadowOf(socket).getOutputStreamSink();
			// The sink's read blocks, so a separate daemon thread copies the app's output; it ends
			// when read returns 0 or -1 or throws after close, and as a daemon it does not keep
			// the JVM running.
			Thread drain = new Thread(() -> {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = fromApp.read(buffer)) > 0; )
						synchronized (received) {
							received.write(buffer, 0, n);
						}
				} catch (IOException e) {
				}
			});
			drain.setDaemon(true);
			drain.start();
		}

		void Send(byte[] data) throws IOException {
			toApp.write(data);
			// Flushed so the bytes reach the app's reader without waiting for more data.
			toApp.flush();
		}

		private String Received() {
			synchronized (received) {
				// ISO-8859-1 maps each byte to one char and back, so string indexes equal byte
				// offsets and ExpectFrame can cut JPEG bytes out of the text.
				return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		}

		void Expect(String text) {
			// Waits through IdleMainUntil so the main looper keeps running while the app produces
			// its output; after the wait readPos moves past the match, so with 13 found at 0 it
			// becomes 2.
			IdleMainUntil(() -> Received().indexOf(text, readPos) >= 0);
			readPos = Received().indexOf(text, readPos) + text.length();
		}

		/** The next "DATASTART:<len>:640:480" and its len bytes of JPEG. */
		Bitmap ExpectFrame() {
			Pattern header = Pattern.compile("DATASTART:(\\d+):640:480");
			IdleMainUntil(() -> {
				Matcher m = header.matcher(Received());
				// The wait lasts until both the header and its whole payload are there: a header
				// ending at index 30 with length 1200 needs at least 1230 chars received.
				return m.find(readPos) && Received().length() >= m.end() + Integer.parseInt(m.group(1));
			});
			Matcher m = header.matcher(Received());
			assertTrue(m.find(readPos));
			// Moves readPos to the end of the payload, so the next frame search starts after this
			// frame's bytes.
			readPos = m.end() + Integer.parseInt(m.group(1));
			byte[] jpeg = Received().substring(m.end(), readPos).getBytes(StandardCharsets.ISO_8859_1);
			Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			assertNotNull(frame);
			return frame;
		}

		/**
		 * Closing the feeder ends the app's input stream, and closing the sink ends the drain
		 * thread's read.
		 */
		void close() throws IOException {
			toApp.close();
			fromApp.close();
		}
	}

	/**
	 * The camera's picture is a real 640x480 JPEG (the stock shadow gives an empty one), or none
	 * with noJpeg; with noDisplay it cannot show a preview.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		static boolean noJpeg;
		static boolean noDisplay;
		@RealObject
		private Camera realCamera;

		@Implementation
		@Override
		protected void setPreviewDisplay(SurfaceHolder holder) {
			if (noDisplay)
				JpegCamera.<RuntimeException>Throw(new IOException("no display"));
			super.setPreviewDisplay(holder);
		}

		/** The camera's IOException, which the shadow's method cannot declare. */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void Throw(Throwable t) throws T {
			// The cast to T is unchecked and erased, so the throwable is thrown unchanged whatever
			// T is.
			throw (T) t;
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A blue 640x480 picture compressed as JPEG at quality 90; the shutter callback runs
			// first when given, and the raw callback is never called.
			Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLUE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			if (shutter != null)
				shutter.onShutter();
			// With noJpeg the JPEG callback gets an empty array, which cannot decode; otherwise it
			// gets the real JPEG bytes.
			jpeg.onPictureTaken(noJpeg ? new byte[0] : out.toByteArray(), realCamera);
		}
	}
}
