/*
 * Robolectric tests of AppRemoteSync with two camera phones played by the test. setUp reports
 * Wi-Fi as connected through the shadow ConnectivityManager, starts the activity and adds two rows
 * through addCamera. For each row, the app sends "13" over Bluetooth after a device is picked,
 * then "16" and "101" after the Wi-Fi button. The test answers WIFIINFO with the camera's loopback
 * port and accepts the app's connection, which opens with "13". CameraPhones records the newest
 * Bluetooth socket per address so that Camera.bt() reaches it. line and drain read the raw bytes
 * the app wrote while pumping the main looper, and await pumps it until a condition holds.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The multi-camera remote as the program starts it, with two camera phones played by the test:
 * each answers over Bluetooth (Robolectric's sockets) and over Wi-Fi (a loopback server socket),
 * speaking the line protocol.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = AppRemoteSyncTest.CameraPhones.class)
public class AppRemoteSyncTest {

	/** A new Bluetooth socket for each connect, kept per phone (the stock shadow hands every device one socket). */
	@Implements(BluetoothDevice.class)
	public static class CameraPhones extends ShadowBluetoothDevice {
		/**
		 * Keyed by address, so a later connect replaces the earlier socket; it is static and
		 * cleared in setUp. Access is synchronized because the shadow writes it and Camera.bt()
		 * reads it.
		 */
		static final Map<String, BluetoothSocket> sockets = new HashMap<>();
		@RealObject BluetoothDevice real;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			// A fresh shadowed socket on every call, so a reconnect gets new streams.
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			synchronized (sockets) { sockets.put(real.getAddress(), socket); }
			return socket;
		}
	}

	/** A camera phone: its Bluetooth link and its Wi-Fi server on 127.0.0.1. */
	private static class Camera {
		final String address;
		final ServerSocket server;
		Socket wifi;

		Camera(String address, String name) throws Exception {
			this.address = address;
			// The name set here is what the row shows once it is back on Bluetooth.
			shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name);
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		}

		/**
		 * Returns the socket from the latest connect to this address.
		 */
		ShadowBluetoothSocket bt() {
			synchronized (CameraPhones.sockets) { return shadowOf(CameraPhones.sockets.get(address)); }
		}
	}

	private ActivityController<AppRemoteSync> controller;
	private AppRemoteSync activity;
	private ListView list;
	private Camera camera1, camera2;

	@Before
	public void setUp() throws Exception {
		CameraPhones.sockets.clear();
		// AppShared is static; resetting the adapter keeps an earlier test's value from carrying
		// over.
		AppShared.gBluetoothAdapter = null;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		controller = Robolectric.buildActivity(AppRemoteSync.class).setup();
		activity = controller.get();
		list = (ListView) activity.findViewById(R.id.listViewCameras);
		camera1 = addCamera("00:11:22:33:44:01", "Camera 1");
		camera2 = addCamera("00:11:22:33:44:02", "Camera 2");
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		for (Camera camera : new Camera[] {camera1, camera2}) {
			if (camera == null) continue;
			if (camera.wifi != null) camera.wifi.close();
			camera.server.close();
		}
	}

	/** As a user: a new row, selected, connected over Bluetooth, then its Wi-Fi button. */
	private Camera addCamera(String address, String name) throws Exception {
		Camera camera = new Camera(address, name);
		activity.findViewById(R.id.buttonAddCamera).performClick();
		// The added row is the last one in ServiceList.
		int position = AppRemoteSyncServices.ServiceList.size() - 1;
		row(position).performClick();
		pickDevice(row(position), address);
		assertEquals("13", line(camera.bt().getOutputStreamSink()));

		row(position).findViewById(R.id.btnWifi).performClick();
		assertEquals("16", line(camera.bt().getOutputStreamSink()));
		assertEquals("101", line(camera.bt().getOutputStreamSink()));
		camera.bt().getInputStreamFeeder().write(("WIFIINFO:::127.0.0.1:::" + camera.server.getLocalPort() + ":::\r\n").getBytes());
		camera.bt().getInputStreamFeeder().flush();	// wakes the reader
		// A 10 ms accept timeout lets the loop alternate looper pumping and accepting, up to 500
		// tries.
		camera.server.setSoTimeout(10);
		for (int i = 0; i < 500 && camera.wifi == null; i++) {
			idle();
			try {
				camera.wifi = camera.server.accept();
			} catch (SocketTimeoutException e) { }
		}
		// Reads give up after 5 s instead of blocking the test.
		camera.wifi.setSoTimeout(5000);
		assertEquals("13", line(camera.wifi.getInputStream()));
		return camera;
	}

	/** The row's Bluetooth button and the device list's answer. */
	private void pickDevice(View row, String address) {
		row.findViewById(R.id.btnBluetooth).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
	}

	@Test
	public void eachRowShowsItsCameraOnWifi() throws Exception {
		assertEquals(2, list.getCount());
		// A Wi-Fi row shows the camera's IP and port.
		assertEquals("127.0.0.1:" + camera1.server.getLocalPort(), status(row(0)));
		assertEquals("127.0.0.1:" + camera2.server.getLocalPort(), status(row(1)));
	}

	@Test
	public void selectedCameraStreamsAndTheOtherStops() throws Exception {
		// Earlier lines are discarded so that only the commands caused by the click are read.
		drain(camera1.wifi.getInputStream());
		drain(camera2.wifi.getInputStream());
		row(0).performClick();
		// Selecting row 0 sends "-100" then "13" to camera 1, and "-101" then "16" to the other
		// camera.
		assertEquals("-100", line(camera1.wifi.getInputStream()));
		assertEquals("13", line(camera1.wifi.getInputStream()));
		assertEquals("-101", line(camera2.wifi.getInputStream()));
		assertEquals("16", line(camera2.wifi.getInputStream()));
	}

	@Test
	public void framesOfTwoCamerasReadAtOnceKeepTheirLengthsAndTheLinksGoOn() throws Exception {
		byte[] frame1 = AppCameraModeTest.jpeg(64, 48), frame2 = AppCameraModeTest.jpeg(32, 24);
		OutputStream out1 = camera1.wifi.getOutputStream(), out2 = camera2.wifi.getOutputStream();
		out1.write(("DATASTART:::" + frame1.length + ":::64:::48:::false:::\r\n").getBytes());
		// Half of camera 1's payload is sent, so its read is still open while camera 2's whole
		// frame arrives.
		out1.write(frame1, 0, frame1.length / 2);
		Thread.sleep(200);	// camera 1's payload is being read
		out2.write(("DATASTART:::" + frame2.length + ":::32:::24:::false:::\r\n").getBytes());
		out2.write(frame2);
		out2.write(":::\r\n".getBytes());
		// Frame widths tell which frame is drawn: camera 2's frame must show first, and camera 1's
		// must still complete with its own length.
		await(() -> shownFrameWidth() == 32);
		out1.write(frame1, frame1.length / 2, frame1.length - frame1.length / 2);
		out1.write(":::\r\n".getBytes());
		await(() -> shownFrameWidth() == 64);
		// the selected camera's photo result comes after its frame
		out2.write("PHOTORESULT:::8:::\r\n".getBytes());
		TextView status = (TextView) activity.findViewById(R.id.textViewStatus);
		await(() -> status.getText().toString().equals(activity.getString(R.string.str_sync_photo_saved)));
	}

	@Test
	public void photoIsTakenByTheSelectedCamera() throws Exception {
		row(1).performClick();
		drain(camera1.wifi.getInputStream());
		drain(camera2.wifi.getInputStream());
		activity.findViewById(R.id.buttonTakePhoto).performClick();
		assertEquals("7", line(camera2.wifi.getInputStream()));
		camera2.wifi.getOutputStream().write("PHOTORESULT:::8:::\r\n".getBytes());
		TextView status = (TextView) activity.findViewById(R.id.textViewStatus);
		await(() -> status.getText().toString().equals(activity.getString(R.string.str_sync_photo_saved)));
		// The camera that was not selected got nothing.
		assertEquals("", drain(camera1.wifi.getInputStream()));
	}

	@Test
	public void bluetoothButtonSwitchesARowBackToBluetooth() throws Exception {
		row(0).performClick();
		drain(camera1.wifi.getInputStream());
		pickDevice(row(0), camera1.address);
		// Picking Bluetooth on a Wi-Fi row sends "16" and "200001" over Wi-Fi, then "13" over the
		// new Bluetooth socket.
		assertEquals("16", line(camera1.wifi.getInputStream()));
		assertEquals("200001", line(camera1.wifi.getInputStream()));
		assertEquals("13", line(camera1.bt().getOutputStreamSink()));
		assertEquals("Camera 1", status(row(0)));
	}

	@Test
	public void disconnectRemovesTheRow() throws Exception {
		InputStream in = camera1.wifi.getInputStream();
		drain(in);
		row(0).findViewById(R.id.btnDisconnect).performClick();
		assertEquals("16", line(in));
		assertEquals("200001", line(in));
		// -1 shows that the app closed its end of the Wi-Fi link.
		assertEquals(-1, in.read());
		idle();
		// The row is removed, and camera 2's row moves to position 0.
		assertEquals(1, list.getCount());
		assertEquals("127.0.0.1:" + camera2.server.getLocalPort(), status(row(0)));
	}

	/**
	 * Idles first so the list's children reflect the latest data; child indexes are offset by the
	 * first visible position.
	 */
	private View row(int position) {
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String status(View row) {
		return ((TextView) row.findViewById(R.id.textViewConnectionStatus)).getText().toString();
	}

	private int shownFrameWidth() {
		BitmapDrawable frame = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewFrame)).getDrawable();
		// 0 while no frame is shown.
		return frame == null ? 0 : frame.getBitmap().getWidth();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/**
	 * Tries up to 500 times, each round advancing the clock 10 ms and sleeping 10 ms, then asserts
	 * once more.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The next line a camera got (without CRLF, blank lines skipped); the app's handlers run meanwhile. */
	private static String line(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 500; i++) {
			while (in.available() > 0) {
				sb.append((char) in.read());
				if (sb.toString().endsWith("\r\n")) {
					if (sb.length() > 2) return sb.substring(0, sb.length() - 2);
					sb.setLength(0);
				}
			}
			idle();
			Thread.sleep(10);
		}
		fail("the camera got too little: " + sb);
		return null;
	}

	/** What a camera got until now. */
	private static String drain(InputStream in) throws Exception {
		idle();
		Thread.sleep(50);
		StringBuilder sb = new StringBuilder();
		while (in.available() > 0) sb.append((char) in.read());
		return sb.toString();
	}
}
