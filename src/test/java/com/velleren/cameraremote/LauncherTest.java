/*
 * Checks two launcher paths. Each row of the splash screen's list must start the screen its title
 * names. The paired-device picker must list bonded devices and return the tapped device's address
 * as an OK result. Rows are clicked through performItemClick, and the activity or result that a
 * click produced is read back from the activity's shadow.
 */
package com.velleren.cameraremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void eachRowOfTheLauncherStartsItsScreen() {
		AppSplash splash = Robolectric.buildActivity(AppSplash.class).setup().get();
		ListView list = splash.findViewById(R.id.listViewSplash);
		Map<String, String> started = new HashMap<>();
		// getView with a null convert view builds a fresh row for each position, so its title
		// shows that position's text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each click must start one activity; getNextStartedActivity takes it off the queue,
			// so the next pass reads the next row's intent, and a row that starts nothing fails
			// with a NullPointerException on the null intent.
			list.performItemClick(row, i, i);
			// Keyed by the row's title; if two rows had the same title, the later one would
			// replace the earlier entry.
			started.put(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString(),
					shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		}
		// A title missing from the list maps to null and fails its assertion, but rows beyond the
		// eight checked here are not asserted.
		assertEquals(AppCameraMode.class.getName(), started.get("Camera"));
		assertEquals(AppRemoteMode.class.getName(), started.get("Remote"));
		assertEquals(AppRemoteSync.class.getName(), started.get("Multi-camera remote"));
		assertEquals(AppSelfie.class.getName(), started.get("Selfie"));
		assertEquals(AppRemoteDisplayCast.class.getName(), started.get("Screen cast"));
		assertEquals(AppPlay.class.getName(), started.get("Records"));
		assertEquals(AppUserFolderSetting.class.getName(), started.get("Storage folder"));
		assertEquals(AppAccountSetting.class.getName(), started.get("Account and web control"));
	}

	@Test
	public void deviceListReturnsTheTappedPairedDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		// The name and the bonded set are given before the picker is built, because its list is
		// already filled when setup returns.
		shadowOf(paired).setName("Camera phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView list = picker.findViewById(R.id.listDevices);
		// Each entry is the device name, a newline, then the address.
		assertEquals("Camera phone\n00:11:22:33:44:55", list.getAdapter().getItem(0));
		// No row view is passed; the picker's answer depends only on the tapped position.
		list.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("00:11:22:33:44:55",
				shadowOf(picker).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
