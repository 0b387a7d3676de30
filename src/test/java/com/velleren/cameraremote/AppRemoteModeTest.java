/*
 * Robolectric tests that drive AppRemoteMode as the remote, with the test playing the camera.
 * connect() first picks a device through DeviceListActivity and reads "13" from the shadow
 * Bluetooth socket. It then clicks the Wi-Fi button, answers the app's "101" with a WIFIINFO line
 * naming a loopback ServerSocket, and accepts the app's Wi-Fi connection. Each test writes
 * protocol lines (fields split by ":::", ended by CRLF, sometimes followed by raw payload bytes)
 * through toRemote and reads the app's commands from fromRemote. Because the main looper is
 * paused, the tests pump it with idleUntil until the UI shows the expected text. Static state in
 * AppShared and AppHandlers is read and set directly, and DeviceTracks replaces the AudioTrack
 * constructor only in the tests whose Config names it.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import net.iharder.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Remote mode as the launcher starts it, driving a camera peer played by the test: the Bluetooth
 * link through Robolectric's sockets, then the Wi-Fi link the camera names in WIFIINFO, a
 * ServerSocket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRemoteModeTest {

	/** The device's audio tracks, counted as they are made; while none is left, making one fails. */
	@Implements(AudioTrack.class)
	public static class DeviceTracks extends ShadowAudioTrack {
		/**
		 * Counts every constructor call, including calls that then throw, because the increment
		 * comes before the check; tests that read it set it to 0 first, since it is static.
		 */
		static final AtomicInteger made = new AtomicInteger();
		/**
		 * Volatile so that a change made by the test thread is seen by whichever thread constructs
		 * a track.
		 */
		static volatile boolean noneLeft;
		/**
		 * The AudioTrack under construction, handed to the real constructor when construction goes
		 * ahead.
		 */
		@RealObject AudioTrack real;

		@Implementation
		protected void __constructor__(int stream, int sampleRate, int channels, int encoding, int bufferSize, int mode) {
			made.incrementAndGet();
			// Throwing before the real constructor runs leaves no track at all; otherwise the real
			// six-int constructor runs, so ShadowAudioTrack still reports played data to its
			// listeners.
			if (noneLeft) throw new IllegalArgumentException("Invalid audio buffer size.");
			Shadow.invokeConstructor(AudioTrack.class, real, from(int.class, stream), from(int.class, sampleRate),
					from(int.class, channels), from(int.class, encoding), from(int.class, bufferSize), from(int.class, mode));
		}
	}

	/**
	 * In paused mode, posted main-thread messages run only when the test idles or polls this
	 * looper, so every wait below has to pump it.
	 */
	private final ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
	private ActivityController<AppRemoteMode> controller;
	private AppRemoteMode activity;
	private ServerSocket server;
	private Socket camera;				// the camera's end of the Wi-Fi link
	private BufferedReader fromRemote;
	private OutputStream toRemote;

	/**
	 * Runs what is already queued, then loops until done holds: it fails once 5000 ms have passed,
	 * waits up to 50 ms for newly posted messages, and advances the clock 20 ms so that delayed
	 * messages come due.
	 */
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		main.idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			main.poll(50);
			main.idleFor(Duration.ofMillis(20));	// messages sent with a short delay
		}
	}

	/**
	 * Static so that lostLinkReturnsToListening can read the status of an activity other than the
	 * one under test.
	 */
	private static String status(Activity screen) {
		return ((TextView) screen.findViewById(R.id.txtvwRemoteStatus)).getText().toString();
	}

	private String status() {
		return status(activity);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Without this idle the command would not yet be written, and the following readLine would
		// block.
		main.idle();	// SendRemoteMessage posts the write
	}

	/**
	 * An 8x6 JPEG encoded by ImageIO, used as the frame, preview and thumbnail payload.
	 */
	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Callers supply the CRLF themselves; the flush makes the app's reader see the line at once.
	 */
	private void send(String line) throws Exception {
		toRemote.write(line.getBytes());
		toRemote.flush();
	}

	// Bluetooth link to the picked camera, then 101 and the Wi-Fi link of its answer
	@Before
	public void connect() throws Exception {
		// AppShared is static and outlives each test, so the mode is reset to 0 here; connect
		// later waits for it to reach 2.
		AppShared.gConnectionMode = 0;
		// Port 0 picks a free port, and the socket listens on loopback only; the 5 s timeout makes
		// accept fail instead of hanging if the app never connects.
		server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		connectBluetooth("00:11:22:33:44:55");

		click(R.id.btnRemoteWifi);
		assertEquals("101", btIn.readLine());
		bt.getInputStreamFeeder().write(("WIFIINFO:::127.0.0.1:::" + server.getLocalPort() + ":::\r\n").getBytes());
		// The app acts on the answer only while the looper is pumped, so this wait comes before
		// the accept.
		idleUntil(() -> AppShared.gConnectionMode == 2);
		camera = server.accept();
		fromRemote = new BufferedReader(new InputStreamReader(camera.getInputStream()));
		toRemote = camera.getOutputStream();
		// The new link opens with "13", as the Bluetooth link did.
		assertEquals("13", fromRemote.readLine());
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_wifi_connected)));
	}

	/**
	 * Shadow of the app's Bluetooth socket: the feeder supplies what the app reads, and the sink
	 * holds what the app wrote.
	 */
	private ShadowBluetoothSocket bt;	// the camera's end of the Bluetooth link
	private BufferedReader btIn;

	// the remote as the launcher starts it, linked over Bluetooth to the camera picked
	private void connectBluetooth(String address) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// The socket is created before the activity starts, so the socket the app later opens for
		// this device is the one whose streams the test holds.
		bt = shadowOf(device.createRfcommSocketToServiceRecord(AppShared.MY_UUID));
		btIn = new BufferedReader(new InputStreamReader(bt.getOutputStreamSink()));

		controller = Robolectric.buildActivity(AppRemoteMode.class).setup();
		activity = controller.get();
		click(R.id.btnRemoteBluetooth);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
		// Returns the picked address to the activity as if DeviceListActivity had finished with
		// RESULT_OK.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, device.getAddress()));
		assertEquals("13", btIn.readLine());
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_bt_connected)));
	}

	@After
	public void tearDown() throws Exception {
		// camera is null when connect failed before accepting; closing the server again after
		// failedWifiSwitchGoesOnOverBluetooth has already closed it has no effect.
		controller.pause().stop().destroy();
		if (camera != null) camera.close();
		server.close();
	}

	@Test
	public void wifiAddressOfWifiInfoIsConnectedTo() {
		assertEquals("127.0.0.1", AppShared.gWifiInfoIp);
		// Once the Wi-Fi link is up, the dialog task is back to TASK_NONE.
		assertEquals(AppHandlers.TASK_NONE, AppHandlers.DialogTaskStatus);	// the connect dialog's wait ends
	}

	@Test
	public void frameArrivesAndIsDrawn() throws Exception {
		byte[] jpeg = jpeg();
		// Header fields: payload length, 320, 240 and a flag. The JPEG bytes follow, then a ":::"
		// trailer line.
		send("DATASTART:::" + jpeg.length + ":::320:::240:::false:::\r\n");
		toRemote.write(jpeg);
		send(":::\r\n");
		ImageView frame = activity.findViewById(R.id.imgvwRemoteFrame);
		idleUntil(() -> frame.getDrawable() instanceof BitmapDrawable);
		// The exact bitmap the app published in AppHandlers.NewFrameBitmap is the one drawn.
		assertSame(AppHandlers.NewFrameBitmap, ((BitmapDrawable) frame.getDrawable()).getBitmap());
		// The app acknowledges the frame with an empty line.
		assertEquals("", fromRemote.readLine());	// the ACK
	}

	@Test
	public void photoResultShows() throws Exception {
		click(R.id.btnRemoteTakePhoto);
		assertEquals("7", fromRemote.readLine());
		send("PHOTORESULT:::8:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_photo_saved)));
	}

	/**
	 * The reply header gives the body length in characters and 12 as the third field. Entries in
	 * the body are split by "|::|" and hold name, size, time and an optional Base64 thumbnail. The
	 * status text is the page string formatted with 1, 2 and 12.
	 */
	private void listFiles() throws Exception {
		click(R.id.btnRemoteFiles);
		assertEquals("FOLDERFILES:::1", fromRemote.readLine());
		String list = "a.jpg:::5:::1700000000000:::" + Base64.encodeBytes(jpeg())
				+ "|::|b.mp4:::9:::1700000000000:::";
		send("FOLDERFILES:::" + list.length() + ":::12:::\r\n" + list);
		Spinner files = activity.findViewById(R.id.spnRemoteFiles);
		idleUntil(() -> files.getCount() == 2);
		assertEquals(activity.getString(R.string.str_remote_files_page, 1, 2, 12), status());
	}

	@Test
	public void fileListIsParsedAndAFileDownloadedWhole() throws Exception {
		listFiles();
		// The first entry's thumbnail is decoded and shown in imgvwRemoteFile.
		assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgvwRemoteFile)).getDrawable()).getBitmap());

		click(R.id.btnRemoteDownload);
		assertEquals("FILEREQUEST:::a.jpg", fromRemote.readLine());
		// FILECONTENT declares 5 bytes while 8192 arrive. Only "hello" may reach the file, and the
		// BATTERYDISK line after the zero padding must still be parsed, as the last two checks
		// require.
		byte[] chunk = new byte[8192];	// the camera pads the last chunk
		System.arraycopy("hello".getBytes(), 0, chunk, 0, 5);
		send("FILECONTENT:::5:::a.jpg:::\r\n");
		toRemote.write(chunk);
		send("BATTERYDISK:::700:::80:::true:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_file_saved, "a.jpg")));
		// Downloads land under AppShared.gRootFolder in "download/".
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(AppShared.gRootFolder + "download/a.jpg").toPath()));
		TextView battery = activity.findViewById(R.id.txtvwRemoteBattery);
		// The second BATTERYDISK field, 80, is what the battery text shows.
		idleUntil(() -> battery.getText().toString().startsWith("Battery 80%"));
	}

	@Test
	public void lastPhotoIsSavedUnderItsOwnName() throws Exception {
		// With "lastphoto" requested, 123.jpg is saved as lastphoto-123.jpg, while the status
		// still names 123.jpg.
		AppShared.gFileNameRequested = "lastphoto";	// the download keeps its "lastphoto-" prefix
		// Header and 2-byte payload go out in one write.
		send("FILECONTENT:::2:::123.jpg:::\r\nok");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_file_saved, "123.jpg")));
		assertTrue(new File(AppShared.gRootFolder + "download/lastphoto-123.jpg").exists());
	}

	@Test
	public void failedDownloadIsNotReportedSaved() throws Exception {
		// Every status text shown is recorded, so the test can prove that "saved" never appeared
		// even if a later text replaced it.
		List<String> shown = new ArrayList<>();
		((TextView) activity.findViewById(R.id.txtvwRemoteStatus)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		AppShared.gFileNameRequested = "c.jpg";
		// 100 bytes are declared and only 5 are sent.
		send("FILECONTENT:::100:::c.jpg:::\r\nshort");
		// The app's reader gets end of stream while the test side can still read.
		camera.shutdownOutput();	// the link ends before the file
		idleUntil(() -> shown.contains(activity.getString(R.string.str_remote_file_error)));
		assertTrue(!shown.contains(activity.getString(R.string.str_remote_file_saved, "c.jpg")));
	}

	@Test
	public void filePreviewShows() throws Exception {
		listFiles();
		click(R.id.btnRemotePreview);
		assertEquals("FILEPREVIEWREQUEST:::a.jpg", fromRemote.readLine());
		byte[] jpeg = jpeg();
		// Preview header: payload length, 320 and 240, followed by the bytes and a ":::" trailer.
		send("FILEPREVIEWCONTENT:::" + jpeg.length + ":::320:::240:::\r\n");
		toRemote.write(jpeg);
		send(":::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_file_preview, "a.jpg")));
		// The preview is the bitmap published as AppHandlers.NewPhotoBitmap.
		assertSame(AppHandlers.NewPhotoBitmap, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgvwRemoteFile)).getDrawable()).getBitmap());
	}

	@Test
	public void settingChangeResultShows() throws Exception {
		click(R.id.btnRemoteReadSetting);	// the first setting: picture size
		// The setting spinner starts at position 0, whose request code is 51.
		assertEquals("SETTINGSREQUEST:::51:::", fromRemote.readLine());
		// The body is code|label=value,...|current value; the current 640x480 selects the label
		// "Small".
		send("CAMERASETTINGS:::51|Big=2048x1536,Small=640x480|640x480:::\r\n");
		Spinner values = activity.findViewById(R.id.spnRemoteSettingValue);
		idleUntil(() -> values.getCount() == 2);
		assertEquals("Small", values.getSelectedItem());
		values.setSelection(0);
		click(R.id.btnRemoteSetSetting);
		// Picking "Big" sends its value, not its label.
		assertEquals("SETPICTURESIZE:::2048x1536", fromRemote.readLine());
		send("SETTINGSRESULT:::55:::1\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_setting_changed, "Picture Size")));
	}

	@Test
	public void soundAndGpsToggleAndGpsStatusShow() throws Exception {
		click(R.id.btnRemoteSound);
		// Each toggle sends the requested state, and the camera's result line sets the status.
		assertEquals("TOGGLESOUND:::true", fromRemote.readLine());
		send("SOUNDTOGGLERESULT:::true:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_sound_on)));
		click(R.id.btnRemoteGps);
		assertEquals("TOGGLEGPS:::true", fromRemote.readLine());
		send("GPSTOGGLERESULT:::true:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_gps_on)));
		click(R.id.btnRemoteGpsStatus);
		assertEquals("GPSSTATUS:::true", fromRemote.readLine());
		// A GPSSTATUS answer of false shows the GPS-off text.
		send("GPSSTATUS:::false:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_gps_off)));
	}

	@Test
	public void videoIsRecordedAndStopped() throws Exception {
		click(R.id.btnRemoteVideo);
		assertEquals("30", fromRemote.readLine());
		send("VIDEORESULT:::34:::5:::\r\n");
		// The last field of the first VIDEORESULT, 5, goes into the recording status.
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_video_recording, 5)));
		click(R.id.btnRemoteVideo);
		assertEquals("31", fromRemote.readLine());
		send("VIDEORESULT:::35:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_video_saved)));
	}

	@Test
	public void fileIsRenamedAndDeleted() throws Exception {
		listFiles();
		((TextView) activity.findViewById(R.id.edtRemoteNewName)).setText("c.jpg");
		click(R.id.btnRemoteRename);
		assertEquals("FILERENAME:::a.jpg:::c.jpg", fromRemote.readLine());
		send("FILERENAME:::SUCCESS:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_file_action_done)));
		// After a successful rename the app asks for page 1 again.
		assertEquals("FOLDERFILES:::1", fromRemote.readLine());	// the list again
		click(R.id.btnRemoteDelete);
		assertEquals("FILEDELETE:::a.jpg", fromRemote.readLine());
		// The NOFILE answer gives the no-file status instead of the done status.
		send("FILEDELETE:::NOFILE:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_no_file)));
	}

	@Test
	public void zoomIsSetAndToggled() throws Exception {
		((Spinner) activity.findViewById(R.id.spnRemoteSetting)).setSelection(8);
		click(R.id.btnRemoteReadSetting);
		assertEquals("SETTINGSREQUEST:::75:::", fromRemote.readLine());
		send("CAMERASETTINGS:::75|100,150,200|1:::\r\n");	// zoom ratios; the value is the index
		Spinner values = activity.findViewById(R.id.spnRemoteSettingValue);
		idleUntil(() -> values.getCount() == 3);
		// The current value 1 is an index into 100,150,200, which selects "150".
		assertEquals("150", values.getSelectedItem());
		values.setSelection(2);
		click(R.id.btnRemoteSetSetting);
		// Position 2 sends the index 2, not the ratio 200.
		assertEquals("SETZOOM:::2", fromRemote.readLine());
		send("ZOOMRESULT:::2:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_zoom_value, 2)));
		click(R.id.btnRemoteZoomToggle);
		assertEquals("TOGGLEZOOM:::true", fromRemote.readLine());
		send("ZOOMTOGGLERESULT:::true:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_zoom_on)));
	}

	@Test
	public void soundDataIsPlayed() throws Exception {
		List<byte[]> played = new ArrayList<>();
		// Each chunk is cloned so that the recorded bytes stay as they were when played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
		send("SOUNDDATA:::4:::\r\n");
		toRemote.write(new byte[] {1, 2, 3, 4});
		// Own loop with real sleeps, since the data reaches the listener from the track's thread
		// and not from the looper.
		long deadline = System.currentTimeMillis() + 5000;
		while (played.isEmpty() && System.currentTimeMillis() < deadline) {
			main.idle();	// AudioDataReceived runs on the main thread, the track on its own
			Thread.sleep(20);
		}
		// If nothing played within 5 s, get(0) fails the test.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, played.get(0));
	}

	// the camera's sound: a SOUNDDATA line and its bytes
	private void sendSound(byte[] chunk) throws Exception {
		send("SOUNDDATA:::" + chunk.length + ":::\r\n");
		toRemote.write(chunk);
	}

	// what the tracks play, as they play it
	private static List<byte[]> tracksPlayed() {
		// Copy-on-write because the playback thread adds chunks while played() iterates on the
		// test thread.
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
		return played;
	}

	// whether the tracks play the chunk within 5 s, the main thread running
	private boolean played(List<byte[]> played, byte[] chunk) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			main.idle();
			for (byte[] data : played)
				if (Arrays.equals(chunk, data)) return true;
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void soundTurnedOffAndOnAgainIsPlayed() throws Exception {
		List<byte[]> played = tracksPlayed();
		sendSound(new byte[] {1, 2, 3, 4});
		assertTrue(played(played, new byte[] {1, 2, 3, 4}));
		// Toggle results sent unasked turn playback off and then on; the second chunk must still
		// play afterwards.
		send("SOUNDTOGGLERESULT:::false:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_sound_off)));
		send("SOUNDTOGGLERESULT:::true:::\r\n");
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_sound_on)));
		sendSound(new byte[] {5, 6, 7, 8});
		assertTrue(played(played, new byte[] {5, 6, 7, 8}));
		send("SOUNDTOGGLERESULT:::false:::\r\n");	// off again, as the other tests find it
		idleUntil(() -> status().equals(activity.getString(R.string.str_remote_sound_off)));
	}

	@Test
	@Config(shadows = {DeviceTracks.class})
	public void twoChunksAtOnceArePlayedOnOneTrack() throws Exception {
		// Static counter, so it is reset before counting tracks.
		DeviceTracks.made.set(0);
		List<byte[]> played = tracksPlayed();
		sendSound(new byte[] {1, 2, 3, 4});
		sendSound(new byte[] {5, 6, 7, 8});
		// Both chunks arrive before the main thread runs; only one construction may follow.
		Thread.sleep(500);		// both wait for the main thread
		assertTrue(played(played, new byte[] {5, 6, 7, 8}));
		assertEquals(1, DeviceTracks.made.get());
	}

	@Test
	@Config(shadows = {DeviceTracks.class})
	public void soundIsPlayedOnceATrackIsFreeAgain() throws Exception {
		DeviceTracks.made.set(0);
		List<byte[]> played = tracksPlayed();
		// The first construction throws; finally clears the flag even when the wait fails, so
		// other tests get tracks.
		DeviceTracks.noneLeft = true;
		try {
			sendSound(new byte[] {1, 2, 3, 4});
			// Waits until the failed construction has happened.
			idleUntil(() -> DeviceTracks.made.get() == 1);
			Thread.sleep(100);		// the playback thread ends
		} finally {
			DeviceTracks.noneLeft = false;
		}
		sendSound(new byte[] {5, 6, 7, 8});
		// The next chunk needs a new track, and construction succeeds again now.
		assertTrue(played(played, new byte[] {5, 6, 7, 8}));
	}

	@Test
	public void focusEvAndColourEffectAreReadAndSet() throws Exception {
		TextView info = activity.findViewById(R.id.txtvwRemoteInfo);
		click(R.id.btnRemoteFocusInfo);
		assertEquals("FOCUSINFO", fromRemote.readLine());
		send("FOCUSINFO:::true,auto:::\r\n");
		// The FOCUSINFO field appears in the info view through str_remote_focus.
		idleUntil(() -> info.getText().toString().equals(activity.getString(R.string.str_remote_focus, "true,auto")));
		click(R.id.btnRemoteEvInfo);
		assertEquals("EVINFO", fromRemote.readLine());
		send("EVINFO:::-2,2,0:::\r\n");
		idleUntil(() -> info.getText().toString().equals(activity.getString(R.string.str_remote_ev, "-2,2,0")));
		((TextView) activity.findViewById(R.id.edtRemoteValue)).setText("1");
		click(R.id.btnRemoteSetEv);
		assertEquals("SETEV:::1", fromRemote.readLine());
		click(R.id.btnRemoteSetFocus);
		assertEquals("FOCUSPOSITION:::1", fromRemote.readLine());
		// Split on commas, the field gives true, mono and "none|mono|sepia"; the last part fills
		// three spinner items, and "mono" is selected.
		send("COLOREFFECT:::true,mono,none|mono|sepia:::\r\n");	// pushed by the camera
		Spinner effects = activity.findViewById(R.id.spnRemoteColorEffect);
		idleUntil(() -> effects.getCount() == 3);
		assertEquals("mono", effects.getSelectedItem());
		effects.setSelection(2);
		click(R.id.btnRemoteSetColorEffect);
		assertEquals("SETCOLOREFFECT:::sepia", fromRemote.readLine());
	}

	@Test
	public void failedWifiSwitchGoesOnOverBluetooth() throws Exception {
		// The activity from connect is destroyed before a second remote connects to a new address.
		controller.pause().stop().destroy();
		ShadowBluetoothDevice.reset();	// another camera phone, with a socket of its own
		connectBluetooth("00:11:22:33:44:66");
		click(R.id.btnRemoteWifi);
		assertEquals("101", btIn.readLine());
		// With the server closed, the connection to that port is refused; the app shows a toast,
		// stays on Bluetooth and sends "7" there.
		server.close();	// nothing listens at the address of the answer
		bt.getInputStreamFeeder().write(("WIFIINFO:::127.0.0.1:::" + server.getLocalPort() + ":::\r\n").getBytes());
		idleUntil(() -> ShadowToast.showedToast("Unable to connect device")
				&& status().equals(activity.getString(R.string.str_remote_bt_connected)));
		click(R.id.btnRemoteTakePhoto);
		assertEquals("7", btIn.readLine());
	}

	@Test
	public void lostLinkReturnsToListening() throws Exception {
		// Closing the camera's end ends the link. The app moves AppHandlers.HandlerActivity to
		// another activity, whose status shows listening.
		camera.close();
		idleUntil(() -> AppHandlers.HandlerActivity != activity
				&& status(AppHandlers.HandlerActivity).equals(activity.getString(R.string.str_remote_listening)));
	}
}
