package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The test plays the other phone through Robolectric's Bluetooth sockets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothServiceSyncTest.ListeningAdapter.class)
public class BluetoothServiceSyncTest {

	/** Keeps the server socket the service listens on, so the test can connect to it. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		static BluetoothServerSocket server;

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	private final BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
	private final ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
	private ShadowBluetoothSocket remoteSide;	// the socket a remote service connects with (one for every device)

	@Before
	public void setUp() throws IOException {
		AppHandlers.RemoteTarget = AppHandlers.TARGET_SYNC;	// remotes of the multi-camera screen, which restarts no activity on a loss
		remoteSide = shadowOf(peer.createRfcommSocketToServiceRecord(AppShared.MY_UUID));
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void cameraAnswersARequestOfTheRemote() throws Exception {
		AppShared.gAppMode = 2;
		AppShared.gWifiInfoIp = "192.168.1.23";
		AppShared.gWifiInfoPort = 8123;
		MyCameraPreview.AutoFeed = false;	// its static handlers belong to the main thread, as under the camera screen
		BluetoothServiceSync camera = new BluetoothServiceSync(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
				AppHandlers.CameraSettingsHandlerCamera, AppHandlers.CameraHandler, AppHandlers.FileFolderHandler, AppShared.MY_UUID, 2);
		AppCameraMode.BluetoothService = camera;
		camera.start();
		ShadowBluetoothSocket wire = shadowOf(shadowOf(ListeningAdapter.server).deviceConnected(peer));
		wire.getInputStreamFeeder().write("101\r\n".getBytes());

		await(() -> {
			main.idleFor(Duration.ofMillis(100));	// CameraHandler 101, then the WIFIINFO reply 200 ms later
			try { return wire.getOutputStreamSink().available() > 0; } catch (IOException e) { throw new AssertionError(e); }
		});
		BufferedReader fromCamera = new BufferedReader(new InputStreamReader(wire.getOutputStreamSink()));
		assertEquals("WIFIINFO:::192.168.1.23:::8123:::", fromCamera.readLine());
	}

	@Test
	public void remoteGetsThePhotoResultOfTheCamera() throws Exception {
		AppShared.gAppMode = 3;
		remoteSide.getInputStreamFeeder().write("PHOTORESULT:::8:::\r\n".getBytes());
		BluetoothServiceSync remote = AppRemoteSyncServices.NewServiceDataBluetooth();
		remote.connect(peer);

		assertEquals("13", new BufferedReader(new InputStreamReader(remoteSide.getOutputStreamSink())).readLine());
		await(() -> AppHandlers.BluetoothHandlerRemote.hasMessages(14));
	}

	@Test
	public void droppedLinkReportsStateZero() throws Exception {
		AppShared.gAppMode = 3;
		List<String> states = new ArrayList<>();
		Handler bt = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) states.add(msg.getData().getInt("state") + "/" + msg.getData().getInt("mode"));
			}
		};
		BluetoothServiceSync remote = new BluetoothServiceSync(RuntimeEnvironment.getApplication(), bt, null, null, null, AppShared.MY_UUID, 3);
		remote.connect(peer);
		remoteSide.getInputStreamFeeder().close();

		await(() -> {
			main.idle();
			return states.contains("0/1");
		});
		assertEquals("[2/1, 3/1, 0/1]", states.toString());
		assertNotEquals(3, remote.getState());
	}
}
