package com.velleren.cameraremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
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
@Config(shadows = {AppCameraModeTest.CameraWithPictures.class, AppCameraModeTest.ListeningAdapter.class})
public class AppCameraModeTest {

	/** The camera: it focuses at once, takePicture hands over a real JPEG, a preview request gets {@link #frame} while previewing. */
	@Implements(Camera.class)
	public static class CameraWithPictures extends ShadowCamera {
		static byte[] nextJpeg;
		static byte[] frame;
		@RealObject Camera real;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (shutter != null) shutter.onShutter();
			jpeg.onPictureTaken(nextJpeg, real);
		}

		@Implementation
		@Override
		protected void autoFocus(final Camera.AutoFocusCallback callback) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, real));
		}

		@Implementation
		@Override
		protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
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
			return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	private ActivityController<AppCameraMode> controller;
	private Socket remote;
	private InputStream in;

	@Before
	public void setUp() throws Exception {
		File root = Files.createTempDirectory("camera").toFile();
		AppShared.gRootFolder = root.getPath() + "/";
		AppShared.RootFolder = AppShared.gRootFolder;
		CameraWithPictures.frame = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// this device's Wi-Fi address
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		controller = Robolectric.buildActivity(AppCameraMode.class).setup();
		// the system shows the preview's surface
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return Shadow.newInstanceOf(Surface.class);
			}
		};
		AppShared.AppPreview.surfaceCreated(holder);
		AppShared.AppPreview.surfaceChanged(holder, ImageFormat.NV21, 640, 480);

		remote = new Socket("127.0.0.1", AppShared.gWifiInfoPort);
		in = remote.getInputStream();
		// the camera's properties come once the remote is connected
		readLine("COLOREFFECT:::");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		remote.close();
	}

	@Test
	public void frameStreamsAfter13() throws Exception {
		CameraWithPictures.frame = new byte[MyCameraPreview.PreviewWidth * MyCameraPreview.PreviewHeight * 3 / 2];
		send("13");
		String[] header = readLine("DATASTART").split(":::");
		assertEquals(String.valueOf(MyCameraPreview.PreviewWidth), header[2]);
		assertEquals("false", header[4]);
		Bitmap frame = decode(read(Integer.parseInt(header[1])));
		assertEquals(MyCameraPreview.PreviewWidth, frame.getWidth());
		assertEquals(":::", readLine(""));
	}

	@Test
	public void photoIsSavedAndAnsweredWithAThumbnail() throws Exception {
		CameraWithPictures.nextJpeg = jpeg(320, 240);
		send("7");
		assertEquals("PHOTORESULT:::8:::", readLine("PHOTORESULT"));
		String[] header = readLine("DATASTART").split(":::");
		assertEquals(200, decode(read(Integer.parseInt(header[1]))).getWidth());
		File[] saved = today().listFiles();
		assertEquals(1, saved.length);
		assertEquals(320, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	@Test
	public void filesAreListedSentRenamedAndPreviewed() throws Exception {
		File day = today();
		day.mkdirs();
		byte[] photo = jpeg(64, 48);
		Files.write(new File(day, "a.jpg").toPath(), photo);

		send("FOLDERFILES:::1");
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
		assertEquals(200, decode(read(Integer.parseInt(preview[1]))).getWidth());
	}

	@Test
	public void settingChangeIsAppliedAndAnswered() throws Exception {
		send("SETJPEGQUALITY:::80");
		assertEquals("SETTINGSRESULT:::56:::1", readLine("SETTINGSRESULT"));
		assertEquals(80, MyCameraPreview.AppCamera.getParameters().getJpegQuality());
	}

	@Test
	public void focusInfoAndZoomAreAnswered() throws Exception {
		send("FOCUSINFO");
		assertEquals("FOCUSINFO:::true,true,auto:::", readLine("FOCUSINFO"));

		Camera camera = MyCameraPreview.AppCamera;
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "3");
		parameters.set("zoom-ratios", "100,150,200,300");
		camera.setParameters(parameters);
		send("SETZOOM:::2");
		assertEquals("ZOOMRESULT:::2:::", readLine("ZOOMRESULT"));
		assertEquals(2, camera.getParameters().getZoom());
	}

	@Test
	public void bluetoothRemoteIsAnswered() throws Exception {
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		ShadowBluetoothSocket wire = shadowOf(shadowOf(ListeningAdapter.server).deviceConnected(peer));
		in = wire.getOutputStreamSink();
		wire.getInputStreamFeeder().write("101\r\n".getBytes());
		assertEquals("WIFIINFO:::127.0.0.1:::" + AppShared.gWifiInfoPort + ":::", readLine("WIFIINFO"));
	}

	private static File today() {
		return new File(AppShared.gRootFolder + DateFormat.format("yyyy-MM-dd", new Date()));
	}

	private static byte[] jpeg(int width, int height) {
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

	/** The camera's next line (without CRLF) that starts with prefix. */
	private String readLine(String prefix) throws Exception {
		while (true) {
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
				if (n < 0 && last == '\r' && b == '\n') {
					byte[] line = out.toByteArray();
					return java.util.Arrays.copyOf(line, line.length - 2);
				}
				if (out.size() == n) return out.toByteArray();
				last = b;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(1);
		}
		fail("the camera sent too little: " + new String(out.toByteArray(), "ISO-8859-1"));
		return null;
	}
}
