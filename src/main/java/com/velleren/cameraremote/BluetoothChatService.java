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
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One RFCOMM link of the old protocol between AppMain (camera) and AppRemote (remote). It listens
 * for a peer and connects to one, keeps AppShared.gBluetoothState and tells its handler: what 1
 * (arg1 = state 0 none, 1 listen, 2 connecting, 3 connected), 4 ("device_name") and 5 ("toast").
 * The remote (gAppMode 3) also gets 9 (a frame in gPreviewDataReceived) and 14 (arg1 = photo
 * result); the camera (gAppMode 2) answers "13" with a frame and "7" with a photo.
 */
public class BluetoothChatService {

	private static final String NAME = "CameraRemote";

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = 0;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		AppShared.gBluetoothState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Listens for a peer (state 1), dropping any link or attempt.
	 */
	public synchronized void start() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(1);
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
	}

	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(0);
	}

	public synchronized void connect(BluetoothDevice device) {
		if (mState == 2 && mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(2);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// one link at a time
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(3);
	}

	public void write(byte[] out) {
		write(out, 0, out.length, false);
	}

	/**
	 * requestNext is true for a live frame: while the feed is on, the next frame is asked for.
	 */
	public void write(byte[] out, int offset, int count, boolean requestNext) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != 3)
				return;
			r = mConnectedThread;
		}
		r.write(out, offset, count);
		if (requestNext && AppShared.gAutoFeed)
			Preview.RequestPreviewFrame(AppMain.cmHandler, 13);
	}

	private void SendToastMessage(String text) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// Only the attempt or link in place is reported; stop() and connect() end the old ones first
	private synchronized void connectionFailed(ConnectThread thread) {
		if (thread != mConnectThread)
			return;
		SendToastMessage("Unable to connect device");
		start();
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (thread != mConnectedThread)
			return;
		SendToastMessage("Device connection was lost");
		start();
	}

	// Camera role: a remote request runs on the handler's thread, where the camera lives
	private final Runnable RequestFrameRun = new Runnable() {
		public void run() {
			AppShared.gAutoFeed = true;
			Preview.RequestPreviewFrame(AppMain.cmHandler, 13);
		}
	};

	// The feed stops for a photo: frame and photo requests share the Preview's reply handler
	private final Runnable RequestPhotoRun = new Runnable() {
		public void run() {
			AppShared.gAutoFeed = false;
			Preview.RequestPhotoTake(AppMain.cmHandler, 7);
		}
	};

	private static int NumberEnd(String text, int start) {
		int end = start;
		while (end < text.length() && Character.isDigit(text.charAt(end)))
			end++;
		return end;
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mmServerSocket;

		AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, AppShared.MY_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmServerSocket = tmp;
		}

		public void run() {
			BluetoothSocket socket;
			while (mmServerSocket != null && mState != 3) {
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					break;
				}
				if (socket != null) {
					synchronized (BluetoothChatService.this) {
						switch (mState) {
						case 1:
						case 2:
							connected(socket, socket.getRemoteDevice());
							break;
						case 0:
						case 3:
							// not ready, or already connected
							try {
								socket.close();
							} catch (IOException e) {
							}
							break;
						}
					}
				}
			}
		}

		void cancel() {
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
			}
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(AppShared.MY_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmSocket = tmp;
		}

		public void run() {
			// discovery slows a connection down
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (Exception e) {
				cancel();
				connectionFailed(this);
				return;
			}
			synchronized (BluetoothChatService.this) {
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		// Remote role: the frame being received and how much of it has come
		private byte[] mData;
		private int mDataReceived;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			while (true) {
				try {
					bytes = mmInStream.read(buffer);
				} catch (IOException e) {
					bytes = -1;
				}
				// end of stream or a broken link
				if (bytes < 0) {
					connectionLost(this);
					break;
				}
				if (AppShared.gAppMode == 3)
					HandleCameraData(buffer, bytes);
				else if (AppShared.gAppMode == 2)
					HandleRemoteRequest(buffer, bytes);
			}
		}

		/**
		 * Camera role: the remote sends the bare text "13" (a frame) or "7" (a photo).
		 */
		private void HandleRemoteRequest(byte[] buffer, int bytes) {
			String text = new String(buffer, 0, bytes);
			for (int i = 0; i < text.length(); i++) {
				if (text.startsWith("13", i)) {
					i++;
					mHandler.post(RequestFrameRun);
				} else if (text.charAt(i) == '7') {
					mHandler.post(RequestPhotoRun);
				}
			}
		}

		/**
		 * Remote role: "DATASTART:<len>:<w>:<h>" then len bytes of JPEG, or "PHOTORESULT:<n>". Neither
		 * has a terminator, so a number ends at the first other byte or at the end of what was read.
		 */
		private void HandleCameraData(byte[] buffer, int bytes) {
			int i = 0;
			while (i < bytes) {
				if (mData != null) {
					int n = Math.min(bytes - i, mData.length - mDataReceived);
					System.arraycopy(buffer, i, mData, mDataReceived, n);
					mDataReceived += n;
					i += n;
					if (mDataReceived == mData.length) {
						AppShared.gPreviewDataReceived = mData;
						mData = null;
						mHandler.obtainMessage(9).sendToTarget();
					}
					continue;
				}
				// one char per byte, so positions in the text are positions in the buffer
				String text = new String(buffer, i, bytes - i, StandardCharsets.ISO_8859_1);
				try {
					if (text.startsWith("DATASTART:")) {
						int end = NumberEnd(text, 10);
						int length = Integer.parseInt(text.substring(10, end));
						end = NumberEnd(text, NumberEnd(text, end + 1) + 1);	// width, height
						i += end;
						mData = new byte[length];
						mDataReceived = 0;
					} else if (text.startsWith("PHOTORESULT:")) {
						int end = NumberEnd(text, 12);
						mHandler.obtainMessage(14, Integer.parseInt(text.substring(12, end)), -1).sendToTarget();
						i += end;
					} else {
						break;
					}
				} catch (NumberFormatException e) {
					// a header cut short: the rest of this read is dropped
					break;
				}
			}
		}

		void write(byte[] buffer, int offset, int count) {
			try {
				mmOutStream.write(buffer, offset, count);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
