package com.velleren.cameraremote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

/**
 * The Bluetooth twin of WifiServiceSync: one RFCOMM link, listening or connecting. Once connected,
 * the requests (camera, appMode 2) or responses (remote, appMode 3) are parsed by a WifiServiceSync
 * link on the socket's streams, so both speak the same protocol. Every state change goes to the
 * bt handler as what 1 {state, mode 1}.
 */
public class BluetoothServiceSync {

	private static final String NAME = "BluetoothServiceSync";

	public String DeviceName;
	public BluetoothDevice Device;
	public int SyncConnectionMode=-100;
	private final BluetoothAdapter mAdapter;
	private final WifiServiceSync mLink;	// parsing and writing; keeps the state
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private BluetoothSocket mmSocket;
	private Handler btHandler;
	private Handler syncHandler;
	private UUID mUuid;
	private int mAppMode;

	public BluetoothServiceSync(Context context, Handler btHandler, Handler settingsHandler, Handler cameraHandler, Handler fileHandler, UUID uuid, int appMode) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.btHandler = btHandler;
		mUuid = uuid;
		mAppMode = appMode;
		mLink = new WifiServiceSync(btHandler, settingsHandler, cameraHandler, fileHandler, appMode);
	}

	private void sendBluetoothHandlerMessage(int message, Bundle bundleMessage) {
		if (btHandler==null) return;
		Message msg = btHandler.obtainMessage(message, 1, 0);
		msg.setData(bundleMessage);
		btHandler.sendMessage(msg);
	}

	private synchronized void setState(int state) {
		mLink.SetConnectionState(state);
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		bundle.putInt("mode", 1);
		sendBluetoothHandlerMessage(1, bundle);
	}

	public int getState() {
		return mLink.getState();
	}

	public void SetSyncHandler(Handler handler) {
		syncHandler = handler;
		mLink.SetSyncHandler(handler);
	}

	// Listen for a peer
	public synchronized void start() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		cancelConnected();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(1);
	}

	public void start(Handler btHandler, Handler settingsHandler, Handler cameraHandler, Handler fileHandler, UUID uuid, int appMode) {
		this.btHandler = btHandler;
		mUuid = uuid;
		mAppMode = appMode;
		mLink.EnsureHandlersStatus(btHandler, settingsHandler, cameraHandler, fileHandler, appMode);
		start();
	}

	public synchronized void connect(BluetoothDevice device) {
		if (getState() == 2 && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		cancelConnected();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(2);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		AppShared.gConnectionMode=1;
		mConnectThread = null;
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		cancelConnected();
		try {
			mLink.streamConnected(socket.getInputStream(), socket.getOutputStream());
		} catch (IOException e) {
			connectionFailed();
			return;
		}
		mmSocket = socket;
		Device = device;
		DeviceName = device.getName();
		SyncConnectionMode=-100;

		Bundle bundle = new Bundle();
		bundle.putString("device_name", DeviceName);
		sendBluetoothHandlerMessage(4, bundle);
		setState(3);
		if (mAppMode == 3) {
			String msg=String.valueOf(13)+"\r\n";
			byte[] send=msg.getBytes();
			write(send, 0, send.length);

			if (syncHandler!=null){
				Bundle bundleMessage = new Bundle();
				bundleMessage.putInt("state", 3);
				bundleMessage.putInt("extra", 1);
				Message m=syncHandler.obtainMessage(1);
				m.setData(bundleMessage);
				syncHandler.sendMessage(m);
			}
		}
	}

	// Ends the parsing thread of the link and closes its socket
	private void cancelConnected() {
		mLink.stopKeepState();
		if (mmSocket != null) {
			try {
				mmSocket.close();
			} catch (IOException e) { }
			mmSocket = null;
		}
	}

	public synchronized void stop() {
		setState(0);
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		cancelConnected();
	}

	private void connectionFailed() {
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Unable to connect device");
		sendBluetoothHandlerMessage(5, bundle);
		start();
	}

	// The camera writes on the link's request thread, the remote on its response thread
	public void write(byte[] out) {
		if (mAppMode == 2) {
			mLink.write(out);
		} else {
			mLink.writeClient(out);
		}
	}

	public void write(byte[] out, int offset, int count) {
		if (mAppMode == 2) {
			mLink.write(out, offset, count);
		} else {
			mLink.writeClient(out, offset, count);
		}
	}

	// requestNext: the camera asks for the next frame of the feed after PreviewFrameRate ms
	public void write(byte[] out, int offset, int count, boolean requestNext) {
		if (mAppMode == 2) {
			mLink.write(out, offset, count, requestNext);
		} else {
			mLink.writeClient(out, offset, count, requestNext);
		}
	}

	public void refreshCamera() {
		String msg=String.valueOf(13)+"\r\n";
		byte[] send=msg.getBytes();
		write(send, 0,send.length);
	}

	public void pauseCamera() {
		String msg=String.valueOf(21)+"\r\n";
		byte[] send=msg.getBytes();
		write(send, 0,send.length);
	}

	public void stopCamera() {
		String msg=String.valueOf(16)+"\r\n";
		byte[] send=msg.getBytes();
		write(send, 0,send.length);
	}

	public void setCameraSyncMode(int mode) {
		String msg=String.valueOf(mode)+"\r\n";
		byte[] send=msg.getBytes();
		write(send, 0,send.length);
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			// only one listener per UUID succeeds; the others end at once
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, mUuid);
			} catch (IOException e) { }
			mmServerSocket = tmp;
		}

		public void run() {
			setName("BluetoothAcceptThread");
			BluetoothSocket socket;
			while (mmServerSocket != null && BluetoothServiceSync.this.getState() != 3) {
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				if (socket != null) {
					connected(socket, socket.getRemoteDevice());
				}
			}
		}

		public void cancel() {
			try {
				if (mmServerSocket != null) mmServerSocket.close();
			} catch (IOException e) { }
		}
	}

	private class ConnectThread extends Thread {
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			try {
				mmSocket = device.createRfcommSocketToServiceRecord(mUuid);
			} catch (IOException e) { }
		}

		public void run() {
			setName("BluetoothConnectThread");
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				cancel();
				connectionFailed();
				return;
			}
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) { }
		}
	}
}
