package com.velleren.cameraremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.HardwareBuffer;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import com.velleren.cameraremote.remotedisplay.BluetoothService;
import com.velleren.cameraremote.remotedisplay.WifiService;

/**
 * The cast screen as the launcher starts it. The test plays the system (the consent dialog, the
 * screen drawn into the virtual display) and the remote display (a loopback Wi-Fi client).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageReader.class, AppRemoteDisplayCastTest.ScreenImage.class})
public class AppRemoteDisplayCastTest {

	/**
	 * A captured screen: one RGBA plane of green pixels (green also in the host's BGRA order). (Robolectric's native image reader never
	 * ends acquireLatestImage, so its plain one is used, with this plane.)
	 */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class ScreenImage extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject Image image;

		@Implementation
		protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
			// the display renders RGBA_8888 (as the platform's native reader reports it)
			if (format != HardwareBuffer.RGBA_8888)
				throw new UnsupportedOperationException("The producer output buffer format 0x1 doesn't match the ImageReader's configured buffer format");
			// The plane class is private, so it is reached by name and its constructor made
			// accessible; as an inner class, its constructor takes the image first.
			Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
			Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
			plane.setAccessible(true);
			// ByteBuffer writes ints big-endian by default, so each putInt below lays down the
			// bytes 00 FF 00 FF, an opaque green in R G B A order; at four bytes a pixel, a 10 by
			// 10 image needs 400 bytes.
			ByteBuffer pixels = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4);
			while (pixels.hasRemaining()) pixels.putInt(0x00FF00FF);	// R G B A
			Object planes = Array.newInstance(planeClass, 1);
			// The row stride is the width times 4 bytes and the pixel stride is 4, matching the
			// tightly packed buffer.
			Array.set(planes, 0, plane.newInstance(image, image.getWidth() * 4, 4, pixels));
			return planes;
		}
	}

	@After
	public void stopServers() {
		// The shared static service and flag would otherwise carry a running server and a busy
		// port into the next test.
		if (AppShared.gWifiService2 != null) AppShared.gWifiService2.Stop();
		AppShared.gWifiService2 = null;
		AppShared.IsScreenShareRunning = false;
	}

	// this device on Wi-Fi at 127.0.0.1
	private static void wifiAtLoopback() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// A connected Wi-Fi network is reported as well as the address.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	// what the consent dialog returns: the token of a projection the system grants
	private static Intent projectionGranted() {
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
		Binder token = new Binder();
		// attachInterface makes the Binder hand back the proxy itself when that interface is asked
		// for locally, so no remote call is made.
		token.attachInterface(projection, "android.media.projection.IMediaProjection");
		Bundle extras = new Bundle();
		// The token goes under the extra key that the platform's media projection manager reads
		// from the consent result.
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
		return new Intent().putExtras(extras);
	}

	private static String readLine(DataInputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Bytes up to the newline are kept and the newline dropped; a \r before it would stay in
		// the line.
		for (int b = in.read(); b != '\n'; b = in.read()) line.write(b);
		return line.toString("US-ASCII");
	}

	// background colour of a view, as drawn
	private static int backgroundColour(View view) {
		Bitmap drawn = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// The drawable is drawn into a 1 by 1 bitmap, so any type of background gives one
		// comparable colour.
		view.getBackground().setBounds(0, 0, 1, 1);
		view.getBackground().draw(new Canvas(drawn));
		return drawn.getPixel(0, 0);
	}

	@Test
	public void aCastReachesTheWifiClientUntilStopped() throws Exception {
		wifiAtLoopback();
		AppRemoteDisplayCast cast = Robolectric.buildActivity(AppRemoteDisplayCast.class).setup().get();
		String shown = ((TextView) cast.findViewById(R.id.textViewWifiInfo)).getText().toString();
		// The text is WIFI: followed by the address and the port; the port is later taken from
		// after the last colon.
		assertTrue(shown, shown.startsWith("WIFI: 127.0.0.1:"));

		cast.findViewById(R.id.imageViewCast).performClick();
		// The cast button starts the consent activity for a result; feeding back RESULT_OK with
		// the granted token starts the cast.
		Intent consent = shadowOf(cast).getNextStartedActivityForResult().intent;
		shadowOf(cast).receiveResult(consent, Activity.RESULT_OK, projectionGranted());
		assertTrue(AppShared.IsScreenShareRunning);

		// the camera button opens the camera screen, which shows the address and whether a client is on
		cast.findViewById(R.id.imageViewCamera).performClick();
		Intent opened = shadowOf(cast).getNextStartedActivity();
		// The intent the camera button started builds the camera screen, which must show the same
		// address text.
		AppRemoteDisplayCamera camera = Robolectric.buildActivity(AppRemoteDisplayCamera.class, opened).setup().get();
		assertEquals(shown, ((TextView) camera.findViewById(R.id.textViewRemoteDevice)).getText().toString());
		View connection = camera.findViewById(R.id.imageViewConnection);
		// The connection icon's colour is taken before any client connects, so a change can be
		// detected.
		int notConnected = backgroundColour(connection);

		try (Socket display = new Socket("127.0.0.1", Integer.parseInt(shown.substring(shown.lastIndexOf(':') + 1)))) {
			// Each blocking read gives up after 10 s, so a frame that never comes fails the test
			// instead of hanging it.
			display.setSoTimeout(10000);
			// The server runs on its own thread. The loop waits up to 250 times 20 ms, or 5 s, for
			// state 3, and the idle that follows lets the main looper update the icon.
			for (int i = 0; i < 250 && AppShared.gWifiService2.GetState() != 3; i++) Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			assertNotEquals(notConnected, backgroundColour(connection));

			// the system draws the screen into the virtual display; the frame is sent from the
			// capture's own thread, with the main looper left idle
			Field field = AppRemoteDisplayCast.class.getDeclaredField("virtualDisplay");
			field.setAccessible(true);
			// The static virtual display is reached by reflection; posting one canvas to its
			// surface produces a frame whose planes ScreenImage fills with green.
			Surface screen = ((VirtualDisplay) field.get(null)).getSurface();
			Canvas canvas = screen.lockCanvas(null);
			screen.unlockCanvasAndPost(canvas);

			DataInputStream in = new DataInputStream(display.getInputStream());
			// The header line splits on ":::" into data_header, the JPEG length, the width and the
			// height.
			String[] header = readLine(in).split(":::");
			assertEquals("data_header", header[0]);
			byte[] jpeg = new byte[Integer.parseInt(header[1])];
			in.readFully(jpeg);
			// Exactly five bytes, ":::\r\n", follow the JPEG.
			byte[] trailer = new byte[5];
			in.readFully(trailer);
			assertArrayEquals(":::\r\n".getBytes(), trailer);

			Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			assertEquals(Integer.parseInt(header[2]), frame.getWidth());
			assertEquals(Integer.parseInt(header[3]), frame.getHeight());
			int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
			// JPEG is lossy, so the centre pixel is checked within bounds rather than for exact
			// green.
			assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60);

			// pressed again: the cast stops and the client is dropped
			cast.findViewById(R.id.imageViewCast).performClick();
			assertFalse(AppShared.IsScreenShareRunning);
			// After the stop the server closes the socket, so the next read returns -1 for end of
			// stream.
			assertEquals(-1, in.read());
		}
	}

	// the cast started as the user starts it; its Wi-Fi port
	private static int castStarted() throws Exception {
		wifiAtLoopback();
		AppRemoteDisplayCast cast = Robolectric.buildActivity(AppRemoteDisplayCast.class).setup().get();
		String shown = ((TextView) cast.findViewById(R.id.textViewWifiInfo)).getText().toString();
		cast.findViewById(R.id.imageViewCast).performClick();
		Intent consent = shadowOf(cast).getNextStartedActivityForResult().intent;
		shadowOf(cast).receiveResult(consent, Activity.RESULT_OK, projectionGranted());
		// The port shown in the Wi-Fi text is the one the cast's server listens on.
		return Integer.parseInt(shown.substring(shown.lastIndexOf(':') + 1));
	}

	@Test
	public void aDisplayThatHangsUpIsReportedLost() throws Exception {
		int port = castStarted();
		try (Socket display = new Socket("127.0.0.1", port)) {
			// Waits up to 5 s for the connection before sending.
			for (int i = 0; i < 250 && AppShared.gWifiService2.GetState() != WifiService.STATE_CONNECTED; i++) Thread.sleep(20);
			display.getOutputStream().write("\r\n\r".getBytes());	// an acknowledgement, and one cut by the close
		}
		// Then waits up to 5 s for the state to leave CONNECTED; the lost display must bring it to
		// NONE rather than back to listening.
		for (int i = 0; i < 250 && AppShared.gWifiService2.GetState() == WifiService.STATE_CONNECTED; i++) Thread.sleep(20);
		assertEquals(WifiService.STATE_NONE, AppShared.gWifiService2.GetState());
	}

	@Test
	public void theListenerEndsOnceTheDisplayIsOn() throws Exception {
		int port = castStarted();
		Field field = WifiService.class.getDeclaredField("mAcceptThread");
		field.setAccessible(true);
		// The listener thread is read before the client connects, while it still waits to accept.
		Thread listener = (Thread) field.get(AppShared.gWifiService2);
		try (Socket display = new Socket("127.0.0.1", port)) {
			// Waits at most 5 s for the listener to end after the connection; by then the state
			// must be CONNECTED and the thread no longer alive.
			listener.join(5000);
			assertEquals(WifiService.STATE_CONNECTED, AppShared.gWifiService2.GetState());
			assertFalse(listener.isAlive());
		}
	}

	@Test
	public void aPortInUseIsNotShownAsListening() throws Exception {
		wifiAtLoopback();
		AppRemoteDisplayCast cast = Robolectric.buildActivity(AppRemoteDisplayCast.class).setup().get();
		String shown = ((TextView) cast.findViewById(R.id.textViewWifiInfo)).getText().toString();
		// another program takes the port before the cast starts
		try (ServerSocket other = new ServerSocket(Integer.parseInt(shown.substring(shown.lastIndexOf(':') + 1)), 1, InetAddress.getByName("127.0.0.1"))) {
			cast.findViewById(R.id.imageViewCast).performClick();
			Intent consent = shadowOf(cast).getNextStartedActivityForResult().intent;
			shadowOf(cast).receiveResult(consent, Activity.RESULT_OK, projectionGranted());
			// The service must then report NONE rather than a listening state.
			assertEquals(WifiService.STATE_NONE, AppShared.gWifiService2.GetState());
		}
	}

	@Test
	public void aCastStoppedBeforeAnyClientServesTheNextCast() throws Exception {
		wifiAtLoopback();
		AppRemoteDisplayCast cast = Robolectric.buildActivity(AppRemoteDisplayCast.class).setup().get();
		String shown = ((TextView) cast.findViewById(R.id.textViewWifiInfo)).getText().toString();
		for (int round = 1; round <= 2; round++) {
			cast.findViewById(R.id.imageViewCast).performClick();
			Intent consent = shadowOf(cast).getNextStartedActivityForResult().intent;
			shadowOf(cast).receiveResult(consent, Activity.RESULT_OK, projectionGranted());
			// In round 1 the cast is stopped at once, before any client; round 2 starts it again
			// on the same port.
			if (round == 1)
				cast.findViewById(R.id.imageViewCast).performClick();	// stopped with no client on
		}

		try (Socket display = new Socket("127.0.0.1", Integer.parseInt(shown.substring(shown.lastIndexOf(':') + 1)))) {
			for (int i = 0; i < 250 && AppShared.gWifiService2.GetState() != 3; i++) Thread.sleep(20);
			// The client reaches state 3 on the second cast, so stopping the first one left the
			// port and the service able to accept again.
			assertEquals(3, AppShared.gWifiService2.GetState());
		}
	}

	@Test
	@Config(shadows = AppCameraModeTest.ListeningAdapter.class)
	public void aBluetoothDisplayThatHangsUpIsReportedLost() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();	// Bluetooth is on
		// This test uses AppCameraModeTest's ListeningAdapter shadow, whose server field is the
		// Bluetooth server socket the display connects to below.
		AppRemoteDisplayCast cast = Robolectric.buildActivity(AppRemoteDisplayCast.class).setup().get();
		cast.findViewById(R.id.imageViewCast).performClick();
		Intent consent = shadowOf(cast).getNextStartedActivityForResult().intent;
		shadowOf(cast).receiveResult(consent, Activity.RESULT_OK, projectionGranted());
		ShadowActivity.IntentForResult enabling = shadowOf(cast).getNextStartedActivityForResult();
		// The cast may or may not ask to switch Bluetooth on, so the request is answered only if
		// one was made.
		if (enabling != null) shadowOf(cast).receiveResult(enabling.intent, Activity.RESULT_OK, null);	// asked to switch Bluetooth on: yes
		try {
			// deviceConnected makes the server socket accept a socket from the given device
			// address, which then acts as the remote display.
			ShadowBluetoothSocket display = shadowOf(shadowOf(AppCameraModeTest.ListeningAdapter.server)
					.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
			for (int i = 0; i < 250 && AppShared.gBluetoothService2.GetState() != BluetoothService.STATE_CONNECTED; i++) Thread.sleep(20);
			// Bytes written to the input feeder are what the cast reads from the display.
			display.getInputStreamFeeder().write("\r\n\r".getBytes());	// an acknowledgement, and one cut by the close
			// Closing the feeder ends the cast's input stream, which is the hang-up.
			display.getInputStreamFeeder().close();
			for (int i = 0; i < 250 && AppShared.gBluetoothService2.GetState() == BluetoothService.STATE_CONNECTED; i++) Thread.sleep(20);
			// lost: the cast listens for the next display
			assertEquals(BluetoothService.STATE_LISTEN, AppShared.gBluetoothService2.GetState());
		} finally {
			// The Bluetooth service is stopped here whatever the outcome, since stopServers stops
			// only the Wi-Fi one.
			AppShared.gBluetoothService2.Stop();
		}
	}

	@Test
	public void turnedScreenHoldsNoWakeLockAfterFinish() throws Exception {
		// recreate leaves a second screen instance before finish is called.
		AppRemoteDisplayCast cast = Robolectric.buildActivity(AppRemoteDisplayCast.class).setup().recreate().get();
		cast.finish();
		Field lock = AppRemoteDisplayCast.class.getDeclaredField("mWakeLock");
		lock.setAccessible(true);
		// The static wake lock must be released once the screen finishes.
		assertFalse(((PowerManager.WakeLock) lock.get(null)).isHeld());
	}
}
