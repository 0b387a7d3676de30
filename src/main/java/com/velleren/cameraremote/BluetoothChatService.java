package com.velleren.cameraremote;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class BluetoothChatService {

	public BluetoothChatService(Context context, Handler handler) {
		// pending: issue 8
	}

	public synchronized int getState() {
		// pending: issue 8
		return 0;
	}

	public synchronized void start() {
		// pending: issue 8
	}

	public synchronized void stop() {
		// pending: issue 8
	}

	public synchronized void connect(BluetoothDevice device) {
		// pending: issue 8
	}

	public void write(byte[] out) {
		// pending: issue 8
	}

	public void write(byte[] out, int offset, int count, boolean requestNext) {
		// pending: issue 8
	}
}
