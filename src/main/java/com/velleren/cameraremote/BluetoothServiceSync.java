package com.velleren.cameraremote;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

public class BluetoothServiceSync {

	public String DeviceName;
	public BluetoothDevice Device;
	public int SyncConnectionMode;

	public BluetoothServiceSync(Context context, Handler btHandler, Handler settingsHandler, Handler cameraHandler, Handler fileHandler, UUID uuid, int appMode) {
		// pending: issue 4
	}

	public void start() {
		// pending: issue 4
	}

	public void start(Handler btHandler, Handler settingsHandler, Handler cameraHandler, Handler fileHandler, UUID uuid, int appMode) {
		// pending: issue 4
	}

	public void connect(BluetoothDevice device) {
		// pending: issue 4
	}

	public void stop() {
		// pending: issue 4
	}

	public int getState() {
		// pending: issue 4
		return 0;
	}

	public void SetSyncHandler(Handler handler) {
		// pending: issue 4
	}

	public void write(byte[] out) {
		// pending: issue 4
	}

	public void write(byte[] out, int offset, int count) {
		// pending: issue 4
	}

	public void write(byte[] out, int offset, int count, boolean requestNext) {
		// pending: issue 4
	}

	public void refreshCamera() {
		// pending: issue 4
	}

	public void pauseCamera() {
		// pending: issue 4
	}

	public void stopCamera() {
		// pending: issue 4
	}

	public void setCameraSyncMode(int mode) {
		// pending: issue 4
	}
}
