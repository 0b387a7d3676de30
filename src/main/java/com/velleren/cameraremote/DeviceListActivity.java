/*
 * Fills a list of "name\naddress" rows from the Bluetooth devices already bonded at creation. The
 * scan button starts discovery, and the broadcast receiver appends each unbonded device it reports
 * to the same adapter. A row tap stops discovery, takes the address from the row's end and
 * finishes the activity. The receiver is registered for two actions in onCreate and removed in
 * onDestroy, which also stops any discovery still running.
 */
package com.velleren.cameraremote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Bluetooth device picker. Lists the paired devices and those found by discovery; a tap returns
 * RESULT_OK with the device address under EXTRA_DEVICE_ADDRESS, back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		// Set first, so leaving by any path other than a row tap reports cancel.
		setResult(Activity.RESULT_CANCELED);

		mDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listDevices = (ListView) findViewById(R.id.listDevices);
		listDevices.setAdapter(mDevicesArrayAdapter);
		listDevices.setOnItemClickListener(mDeviceClickListener);

		Button buttonScan = (Button) findViewById(R.id.buttonScan);
		buttonScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button means discovery is started once per activity instance;
				// doDiscovery has no other caller.
				v.setVisibility(View.GONE);
			}
		});

		// One receiver under two filters; the single unregisterReceiver in onDestroy drops both
		// registrations.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the list starts empty and every later adapter call is skipped.
		if (mBtAdapter != null) {
			for (BluetoothDevice device : mBtAdapter.getBondedDevices())
				mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		// Checked before any scan, so this counts bonded devices only.
		if (mDevicesArrayAdapter.getCount() == 0)
			((TextView) findViewById(R.id.textViewTitle)).setText(R.string.str_none_paired);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.str_scanning);
		if (mBtAdapter == null)
			return;
		// Cancelling first restarts a discovery that is already running.
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			if (mBtAdapter != null)
				mBtAdapter.cancelDiscovery();

			// The address is the last 17 characters of the row
			String info = mDevicesArrayAdapter.getItem(position);
			// Relies on the row format built when rows are added, e.g. "Cam\n00:11:22:33:44:55"
			// has length 21, so substring(4) yields the 17-character address.
			String address = info.substring(info.length() - 17);

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because onCreate already listed them.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED)
					mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Replaces the scanning title set in doDiscovery.
				setTitle(R.string.str_select_device);
			}
		}
	};
}
