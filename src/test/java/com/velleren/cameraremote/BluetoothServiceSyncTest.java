/*
 * Tests BluetoothServiceSync in its remote role while the test plays the camera phone on
 * Robolectric's shadow socket for the peer device. setUp points AppHandlers.RemoteTarget at the
 * sync target and fetches that socket's shadow before each test. One test checks the line the
 * remote writes after connecting and that a photo result read from the socket reaches
 * AppHandlers.BluetoothHandlerRemote. The other gives the service its own handler, closes the
 * peer's stream and checks the sequence of state messages.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The test plays the other phone through Robolectric's Bluetooth sockets. The camera role is tested through camera mode (AppCameraModeTest). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceSyncTest {

	/**
	 * The fake camera phone; the service is connected to this same device object in both tests.
	 */
	private final BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
	private final ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
	private ShadowBluetoothSocket remoteSide;	// the socket a remote service connects with (one for every device)

	@Before
	public void setUp() throws IOException {
		AppHandlers.RemoteTarget = AppHandlers.TARGET_SYNC;	// remotes of the multi-camera screen, which restarts no activity on a loss
		// Fetched before each test so that bytes written into its input feeder are already waiting
		// when the service connects.
		remoteSide = shadowOf(peer.createRfcommSocketToServiceRecord(AppShared.MY_UUID));
	}

	/**
	 * Polls the condition every 10 ms for up to 5 s and fails through assertTrue on timeout; a
	 * condition that already holds returns at once, and the main looper runs only if the condition
	 * itself idles it.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	@Test
	public void remoteGetsThePhotoResultOfTheCamera() throws Exception {
		AppShared.gAppMode = 3;
		// Written before connect, so the reply is already in the stream when the service starts
		// reading; the fields are separated by triple colons and the line ends in CRLF.
		remoteSide.getInputStreamFeeder().write("PHOTORESULT:::8:::\r\n".getBytes());
		BluetoothServiceSync remote = AppRemoteSyncServices.NewServiceDataBluetooth();
		remote.connect(peer);

		// readLine blocks until the service writes a full line, so this asserts that the first
		// line the remote sends after connecting is 13.
		assertEquals("13", new BufferedReader(new InputStreamReader(remoteSide.getOutputStreamSink())).readLine());
		// hasMessages only looks at the handler's queue, so the parsed result counts as delivered
		// once it is posted as what 14, without idling the main looper.
		await(() -> AppHandlers.BluetoothHandlerRemote.hasMessages(14));
	}

	@Test
	public void droppedLinkReportsStateZero() throws Exception {
		AppShared.gAppMode = 3;
		List<String> states = new ArrayList<>();
		// Records only what-1 messages, as state/mode taken from the message bundle, so other
		// messages do not change the expected list.
		Handler bt = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) states.add(msg.getData().getInt("state") + "/" + msg.getData().getInt("mode"));
			}
		};
		// Built directly with this handler instead of through AppRemoteSyncServices, so its state
		// reports reach the list above.
		BluetoothServiceSync remote = new BluetoothServiceSync(RuntimeEnvironment.getApplication(), bt, null, null, null, AppShared.MY_UUID, 3);
		remote.connect(peer);
		await(() -> {
			// The main looper is paused, so the posted state messages reach handleMessage only
			// when it is idled inside the wait.
			main.idle();
			return states.contains("3/1");
		});
		// Closing the feeder ends the input stream the service reads from, which is what makes it
		// report the lost link.
		remoteSide.getInputStreamFeeder().close();

		await(() -> {
			main.idle();
			return states.contains("0/1");
		});
		// The exact list proves the order: state 2, then 3, then 0, all with mode 1, and no other
		// state reported in between.
		assertEquals("[2/1, 3/1, 0/1]", states.toString());
		assertNotEquals(3, remote.getState());
	}
}
