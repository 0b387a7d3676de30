package com.velleren.cameraremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Surface;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

/**
 * Camera mode as the program starts it, with a loopback socket as the remote phone that speaks
 * the line protocol; Robolectric's Bluetooth sockets play a remote over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppCameraModeTest.CameraWithPictures.class, AppCameraModeTest.ListeningAdapter.class, AppCameraModeTest.FailingRecorder.class})
public class AppCameraModeTest {

	/** The camera: it focuses at once, takePicture hands over a real JPEG, a preview request gets {@link #frame} while previewing. */
	@Implements(Camera.class)
	public static class CameraWithPictures extends ShadowCamera {
		/**
		 * Handed unchanged to the JPEG callback on every takePicture; tests assign it before
		 * sending 7, and setUp does not reset it.
		 */
		static byte[] nextJpeg;
		/**
		 * Posted to one-shot preview callbacks; setUp sets it back to null, so frames flow only in
		 * tests that assign a buffer.
		 */
		static byte[] frame;
		@RealObject Camera real;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Runs synchronously on the caller's thread, shutter first and then the JPEG callback;
			// the raw callback is never invoked.
			if (shutter != null) shutter.onShutter();
			jpeg.onPictureTaken(nextJpeg, real);
		}

		@Implementation
		@Override
		protected void autoFocus(final Camera.AutoFocusCallback callback) {
			// Focus success is posted to the main looper, so the callback runs only when the test
			// idles that looper, as read, quiet and awaitClosed do.
			if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, real));
		}

		@Implementation
		@Override
		protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
			// The base shadow still records the callback; a frame is then posted only when one is
			// set and the camera is previewing.
			super.setOneShotPreviewCallback(callback);
			if (frame != null && callback != null && isPreviewing())
				new Handler(Looper.getMainLooper()).post(() -> callback.onPreviewFrame(frame, real));
		}
	}

	/** Keeps the server socket the Bluetooth service listens on, so the test can connect to it. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		static BluetoothServerSocket server;

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Keeps the newest server socket, overwriting any earlier one, and still returns it to
			// the caller.
			return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	/** A recorder that the device fails to start, with failStart. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		static boolean failStart;

		@Implementation
		@Override
		protected void start() {
			// Thrown before the base start, so the base start never runs when armed.
			if (failStart) throw new IllegalStateException("start failed");
			super.start();
		}
	}

	private ActivityController<AppCameraMode> controller;
	private Socket remote;
	// Where the helpers read answers from; the Bluetooth tests point it at the fake Bluetooth
	// socket's output sink instead.
	private InputStream in;

	@Before
	public void setUp() throws Exception {
		File root = Files.createTempDirectory("camera").toFile();
		// A fresh folder per test, ending in a slash because paths are built by appending names to
		// it, as today() does.
		AppShared.gRootFolder = root.getPath() + "/";
		AppShared.RootFolder = AppShared.gRootFolder;
		CameraWithPictures.frame = null;
		FailingRecorder.failStart = false;
		// Static state outlives a test, so it is reset before each one.
		AppShared.PreviewFrameRate = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a back and a front camera
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		// Camera id 0 faces back and id 1 faces front; cameraChanges expects id 1 after a switch.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// this device's Wi-Fi address
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// setup() runs create, start, resume and visible, after which MyCameraPreview.AppCamera is
		// open, so its parameters can only be changed from here on.
		controller = Robolectric.buildActivity(AppCameraMode.class).setup();
		// the camera's exposure range and colour effects
		Camera.Parameters parameters = MyCameraPreview.AppCamera.getParameters();
		// Exposure steps from -4 to 4 at 0.5 EV each span -2 to +2 EV;
		// exposureFocusAreaAndColourEffectAreSet relies on these values.
		parameters.set("max-exposure-compensation", 4);
		parameters.set("min-exposure-compensation", -4);
		parameters.set("exposure-compensation-step", "0.5");
		parameters.set("effect-values", "none,mono,sepia");
		MyCameraPreview.AppCamera.setParameters(parameters);
		showSurface();
		connect();
	}

	// the system shows the preview's surface
	static void showSurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return Shadow.newInstanceOf(Surface.class);
			}
		};
		AppShared.AppPreview.surfaceCreated(holder);
		AppShared.AppPreview.surfaceChanged(holder, ImageFormat.NV21, 640, 480);
	}

	private void connect() throws Exception {
		// The port is read at call time, so a reconnect after 102 reaches the port the camera
		// listens on then.
		remote = new Socket("127.0.0.1", AppShared.gWifiInfoPort);
		in = remote.getInputStream();
		// the camera's properties come once the remote is connected
		readLine("COLOREFFECT:::");
		// One second of looper time lets the handlers posted during the connection finish before a
		// test sends anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@After
	public void tearDown() throws Exception {
		// Skipped when a test, such as the one leaving after a Bluetooth photo, has already
		// destroyed the activity.
		if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		remote.close();
		ShadowAudioRecord.clearSource();
		MyCameraPreview.CameraId = 0;	// CHANGECAMERA leaves the front camera chosen; the next screens start on the back one
	}

	@Test
	public void frameStreamsAfter13() throws Exception {
		// NV21 size, a full luma plane plus half again for chroma, e.g. 640x480 gives 307200 +
		// 153600 = 460800 bytes.
		CameraWithPictures.frame = new byte[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight * 3 / 2];
		send("13");
		// Index 1 is the payload length, 2 the frame width and 4 a flag that is false here.
		String[] header = readLine("DATASTART").split(":::");
		assertEquals(String.valueOf(MyCameraPreview.PreviewWidth), header[2]);
		assertEquals("false", header[4]);
		Bitmap frame = decode(read(Integer.parseInt(header[1])));
		assertEquals(MyCameraPreview.PreviewWidth, frame.getWidth());
		// An empty prefix returns the very next line, so this proves the ::: line follows the
		// payload directly.
		assertEquals(":::", readLine(""));
	}

	@Test
	public void streamPausesStopsAndKeepsTheFrameRate() throws Exception {
		CameraWithPictures.frame = new byte[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight * 3 / 2];
		Camera camera = MyCameraPreview.AppCamera;
		// a pause or stop right behind 13 holds the stream back
		for (String stop : new String[] {"21", "100004", "16"}) {
			send("13");
			send(stop);
			assertEquals("", quiet());
		}
		assertTrue(shadowOf(camera).isReleased());
		// the camera comes back a second later; then 2 s of stream bring a frame at most every 200 ms
		send("FRAMERATE:::200");
		quiet();
		showSurface();
		// Pieces minus one counts the DATASTART headers; more than one shows the stream resumed,
		// and at most 8 keeps it near the 200 ms rate.
		int frames = quiet().split("DATASTART").length - 1;
		assertTrue("frames: " + frames, frames > 1 && frames <= 8);
	}

	@Test
	public void pauseDuringAFrameHoldsTheStream() throws Exception {
		CameraWithPictures.frame = new byte[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight * 3 / 2];
		send("13");
		// the status line goes out with the frame's header; the payload is still to come
		readLine("BATTERYDISK");
		send("21");
		// Waits up to about 500 ms of real time for AutoFeed to clear, the sign the pause was
		// handled.
		for (int i = 0; i < 500 && MyCameraPreview.AutoFeed; i++) Thread.sleep(1);
		// Only the frame already under way arrives: one header, and no frame after it.
		assertEquals(1, quiet().split("DATASTART").length - 1);
	}

	@Test
	public void photoIsSavedAndAnsweredWithAThumbnail() throws Exception {
		CameraWithPictures.nextJpeg = jpeg(320, 240);
		send("7");
		assertEquals("PHOTORESULT:::8:::", readLine("PHOTORESULT"));
		String[] header = readLine("DATASTART").split(":::");
		// The thumbnail is 200 pixels wide, while the saved file keeps the full 320.
		assertEquals(200, decode(read(Integer.parseInt(header[1]))).getWidth());
		File[] saved = today().listFiles();
		assertEquals(1, saved.length);
		assertEquals(320, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	@Test
	public void videoIsRecordedAndStopped() throws Exception {
		send("30");
		assertEquals("VIDEORESULT:::34:::0:::", readLine("VIDEORESULT"));
		assertEquals("VIDEORESULT:::34:::1:::", readLine("VIDEORESULT"));
		send("31");
		// The longer prefix skips other VIDEORESULT lines sent while recording, up to the 35
		// answer.
		assertEquals("VIDEORESULT:::35:::", readLine("VIDEORESULT:::35"));
	}

	@Test
	public void aRecorderThatFailsToStartIsReported() throws Exception {
		FailingRecorder.failStart = true;
		send("30");
		// With start throwing, the 34 answer with 0 is followed by 33 instead of 34 with 1.
		assertEquals("VIDEORESULT:::34:::0:::", readLine("VIDEORESULT"));
		assertEquals("VIDEORESULT:::33:::", readLine("VIDEORESULT"));
	}

	@Test
	public void a2KVideoSizeRecordsWithThe2KProfile() throws Exception {
		// Profiles for camera 0 in both 2K and 2160p, so the width shows which was picked: 2048 is
		// the 2K profile's, 3840 would be 2160p's.
		ShadowCamcorderProfile.addProfile(0, MyCameraHelper.QUALITY_2K, ShadowCamcorderProfile.createProfile(0, MyCameraHelper.QUALITY_2K,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 20000000, 30, 2048, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
		ShadowCamcorderProfile.addProfile(0, MyCameraHelper.QUALITY_2160P, ShadowCamcorderProfile.createProfile(0, MyCameraHelper.QUALITY_2160P,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 40000000, 30, 3840, 2160, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
		send("SETVIDEOSIZE:::2048x1080");
		readLine("SETTINGSRESULT");
		send("30");
		readLine("VIDEORESULT:::34");
		assertEquals(2048, shadowOf(MyCameraHelper.mMediaRecorder).getVideoWidth());
		send("31");
		readLine("VIDEORESULT:::35");
	}

	@Test
	public void filesAreListedSentRenamedAndPreviewed() throws Exception {
		File day = today();
		day.mkdirs();
		byte[] photo = jpeg(64, 48);
		Files.write(new File(day, "a.jpg").toPath(), photo);

		send("FOLDERFILES:::1");
		// Index 1 is the byte length of the listing that follows the line, index 2 the entry
		// count, here 1.
		String[] list = readLine("FOLDERFILES").split(":::");
		assertEquals("1", list[2]);
		assertTrue(new String(read(Integer.parseInt(list[1]))).startsWith("a.jpg:::" + photo.length + ":::"));

		send("FILEREQUEST:::a.jpg");
		String[] content = readLine("FILECONTENT").split(":::");
		assertArrayEquals(photo, read(Integer.parseInt(content[1])));

		// the answer follows the file's last byte directly
		send("FILERENAME:::a.jpg:::b.jpg");
		assertEquals("FILERENAME:::SUCCESS:::", readLine("FILERENAME"));
		assertTrue(new File(day, "b.jpg").exists());

		send("FILEPREVIEWREQUEST:::b.jpg");
		String[] preview = readLine("FILEPREVIEWCONTENT").split(":::");
		// Even a 64-pixel-wide photo's preview comes back 200 pixels wide.
		assertEquals(200, decode(read(Integer.parseInt(preview[1]))).getWidth());

		send("FILEDELETE:::b.jpg");
		assertEquals("FILEDELETE:::SUCCESS:::", readLine("FILEDELETE"));
		assertFalse(new File(day, "b.jpg").exists());
	}

	@Test
	public void settingChangeIsAppliedAndAnswered() throws Exception {
		send("SETJPEGQUALITY:::85");
		assertEquals("SETTINGSRESULT:::56:::1", readLine("SETTINGSRESULT"));
		assertEquals(85, MyCameraPreview.AppCamera.getParameters().getJpegQuality());

		send("SETTINGSREQUEST:::52");
		String settings = readLine("CAMERASETTINGS");
		// The reply for 52 starts with 52 and ends with the new quality 85, with fields separated
		// by |.
		assertTrue(settings, settings.startsWith("CAMERASETTINGS:::52|") && settings.endsWith("|85:::"));
	}

	@Test
	public void focusInfoAndZoomAreAnswered() throws Exception {
		send("FOCUSINFO");
		assertEquals("FOCUSINFO:::true,true,auto:::", readLine("FOCUSINFO"));

		Camera camera = MyCameraPreview.AppCamera;
		// Zoom enabled by hand: max-zoom 3 with four ratios, so valid indexes run 0 to 3.
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "3");
		parameters.set("zoom-ratios", "100,150,200,300");
		camera.setParameters(parameters);
		send("SETZOOM:::2");
		assertEquals("ZOOMRESULT:::2:::", readLine("ZOOMRESULT"));
		assertEquals(2, camera.getParameters().getZoom());
		// an index one past the last ratio is out of range
		send("SETZOOM:::" + camera.getParameters().getZoomRatios().size());
		assertEquals("ZOOMRESULT:::0:::", readLine("ZOOMRESULT"));
		assertEquals(0, camera.getParameters().getZoom());

		send("TOGGLEZOOM:::false");
		assertEquals("ZOOMTOGGLERESULT:::false:::", readLine("ZOOMTOGGLERESULT"));
		assertEquals(0, camera.getParameters().getZoom());
	}

	@Test
	public void exposureFocusAreaAndColourEffectAreSet() throws Exception {
		send("SETEV:::1");
		send("FOCUSPOSITION:::0.5,0.25");
		send("SETCOLOREFFECT:::sepia");
		// EVINFO goes last; waiting for its answer gives the three earlier lines time to be
		// handled before the parameters are read.
		send("EVINFO");
		assertEquals("EVINFO:::true,1,0|2|1|-1|-2:::", readLine("EVINFO"));
		Camera.Parameters parameters = MyCameraPreview.AppCamera.getParameters();
		// An EV of 1 with a 0.5 step is compensation index 2 (1 / 0.5).
		assertEquals(2, parameters.getExposureCompensation());
		// Focus areas span -1000 to 1000 on each axis: x 0.5 maps to 0 and y 0.25 to -500, with a
		// 200-unit square around that point.
		assertEquals(new Rect(-100, -600, 100, -400), parameters.getFocusAreas().get(0).rect);
		assertEquals("sepia", parameters.getColorEffect());
	}

	@Test
	public void cameraChanges() throws Exception {
		send("CHANGECAMERA");
		quiet();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void soundStreamsWhileOn() throws Exception {
		// the microphone gives 100 samples every 20 ms
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return 100;
			}
		});
		send("TOGGLESOUND:::true");
		assertEquals("SOUNDTOGGLERESULT:::true:::", readLine("SOUNDTOGGLERESULT"));
		for (int i = 0; i < 2; i++) {
			// Each chunk is 100 samples of two bytes, 200 in all, and its payload is read off
			// before the next line.
			assertEquals("SOUNDDATA:::200:::", readLine("SOUNDDATA"));
			read(200);
		}
		send("TOGGLESOUND:::false");
		String line;
		while ((line = readLine("")).startsWith("SOUNDDATA")) read(200);
		assertEquals("SOUNDTOGGLERESULT:::false:::", line);
		assertEquals("", quiet());
	}

	@Test
	public void gpsIsToggledAndReported() throws Exception {
		ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		send("TOGGLEGPS:::true");
		assertEquals("GPSTOGGLERESULT:::true:::", readLine("GPSTOGGLERESULT"));
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		send("GPSSTATUS:::false");
		// The answer reports GPS as on even though the request carried false.
		assertEquals("GPSSTATUS:::true:::", readLine("GPSSTATUS"));
		send("TOGGLEGPS:::false");
		assertEquals("GPSTOGGLERESULT:::false:::", readLine("GPSTOGGLERESULT"));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void answersAreMutedAfterMinus101UntilMinus100() throws Exception {
		send("-101");
		send("101");
		assertEquals("", quiet());
		send("-100");
		send("101");
		assertEquals("WIFIINFO:::127.0.0.1:::" + AppShared.gWifiInfoPort + ":::", readLine("WIFIINFO"));
	}

	@Test
	public void servicesRestartAndTheLinkCloses() throws Exception {
		send("102");
		awaitClosed();
		// the remote connects again, to the port the camera now listens on
		connect();
		send("101");
		assertEquals("WIFIINFO:::127.0.0.1:::" + AppShared.gWifiInfoPort + ":::", readLine("WIFIINFO"));
		send("200001");
		awaitClosed();
	}

	@Test
	public void bluetoothRemoteIsAnswered() throws Exception {
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// deviceConnected hands the app a socket on the server ListeningAdapter captured; the test
		// feeds its input and reads the app's writes from its sink.
		ShadowBluetoothSocket wire = shadowOf(shadowOf(ListeningAdapter.server).deviceConnected(peer));
		in = wire.getOutputStreamSink();
		wire.getInputStreamFeeder().write("101\r\n".getBytes());
		assertEquals("WIFIINFO:::127.0.0.1:::" + AppShared.gWifiInfoPort + ":::", readLine("WIFIINFO"));
	}

	@Test
	public void leavingRightAfterABluetoothPhotoEndsQuietly() throws Exception {
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		ShadowBluetoothSocket wire = shadowOf(shadowOf(ListeningAdapter.server).deviceConnected(peer));
		in = wire.getOutputStreamSink();
		CameraWithPictures.nextJpeg = jpeg(320, 240);
		wire.getInputStreamFeeder().write("7\r\n".getBytes());
		assertEquals("PHOTORESULT:::8:::", readLine("PHOTORESULT"));
		// the user leaves before the photo's thumbnail goes out
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static File today() {
		// Saved files land in a folder named yyyy-MM-dd after the current date, under the test
		// root.
		return new File(AppShared.gRootFolder + DateFormat.format("yyyy-MM-dd", new Date()));
	}

	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static Bitmap decode(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private void send(String line) throws Exception {
		remote.getOutputStream().write((line + "\r\n").getBytes());
		remote.getOutputStream().flush();
	}

	/** What the camera sends in the 2 s after it has read the lines sent, without blank lines. */
	private String quiet() throws Exception {
		// The 300 ms head start lets the camera read the lines just sent; 200 rounds of 10 ms
		// looper time then make the 2 s window.
		Thread.sleep(300);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < 200; i++) {
			while (in.available() > 0) out.write(in.read());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(1);
		}
		// ISO-8859-1 maps each byte to one char, so binary payloads survive; trim drops whitespace
		// at both ends.
		return out.toString("ISO-8859-1").trim();
	}

	/** Waits, the camera's handlers running, until the camera closes the link; then lets it settle. */
	private void awaitClosed() throws Exception {
		// A 1 ms timeout turns read into a poll, so the looper can run between attempts.
		remote.setSoTimeout(1);
		for (int i = 0; i < 3000; i++) {
			try {
				// -1 means the camera closed its end; quiet then runs 2 s more handlers so
				// shutdown settles before the next step.
				if (in.read() == -1) {
					quiet();
					remote.close();
					return;
				}
			} catch (SocketTimeoutException e) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			}
		}
		fail("the camera kept the link open");
	}

	/** The camera's next line (without CRLF) that starts with prefix. */
	private String readLine(String prefix) throws Exception {
		while (true) {
			// Non-matching lines are discarded; an empty prefix matches the next line.
			String line = new String(read(-1), "ISO-8859-1");
			if (line.startsWith(prefix)) return line;
		}
	}

	/** n bytes from the camera, or a line without its CRLF for n < 0; the app's handlers run meanwhile. */
	private byte[] read(int n) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int last = -1;
		for (int i = 0; i < 3000; i++) {
			while (in.available() > 0) {
				int b = in.read();
				out.write(b);
				// In line mode the CRLF pair ends and is cut from the line, e.g. bytes A B CR LF
				// give AB.
				if (n < 0 && last == '\r' && b == '\n') {
					byte[] line = out.toByteArray();
					return java.util.Arrays.copyOf(line, line.length - 2);
				}
				if (out.size() == n) return out.toByteArray();
				last = b;
			}
			// Each poll advances the looper 10 ms so the app can write more; after 3000 rounds the
			// test fails showing what arrived.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(1);
		}
		fail("the camera sent too little: " + new String(out.toByteArray(), "ISO-8859-1"));
		return null;
	}
}
