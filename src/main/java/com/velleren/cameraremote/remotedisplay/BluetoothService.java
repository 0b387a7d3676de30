package com.velleren.cameraremote.remotedisplay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final String NAME = "BluetoothRemoteDisplayProvider";
	private static final UUID BS_UUID = UUID.fromString("0EF0FFBD-F1A2-46B3-9BBA-0B7DD406C0D8");
	private static final String MSG_TERMINATOR =  "\r\n";
	
	private static BluetoothAdapter mBluetoothAdapter = null;
	private static Context mContext;
	private static BluetoothEvent mBluetoothEvent;
	
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	
	// global read variables
	private static String[] mDataHeaders;
	private static byte[] mImageData;
	private static int mImageDataLength;
	private static int mImageWidth;
	private static int mImageHeight;
	private static int mImageFormat;
	private static StringBuilder mStringBuilder;
	private static String mReadLine;
	
	// Current state
	private int mState = STATE_NONE;
	private int mMode = MODE_CAST;
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTION_FAILED = 4;
	public static final int STATE_DISCONNECTED = 5;
	
	// Current mode
	public static final int MODE_CAST = 0;
	public static final int MODE_DISPLAY = 1;
	
	// Streaming buffer size
	private final int mBufferSize = 65536;
	
	

	
	
	/***************************************************************************************
	 * Constructor
	 **************************************************************************************/
	public BluetoothService(Context context, BluetoothEvent bluetoothEvent, int mode) {
		try {
			mContext = context;
			mBluetoothEvent = bluetoothEvent;
			this.mMode = mode;
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	/***************************************************************************************
	 * Set current state
	 **************************************************************************************/
	private synchronized void SetState(int state) {
		this.mState = state;
		if (mBluetoothEvent != null)
			mBluetoothEvent.StateChanged(state);
	}
	
	
	
	/***************************************************************************************
	 * Get current state
	 **************************************************************************************/
	public synchronized int GetState() {
		return this.mState;
	}
	
	
	
	/***************************************************************************************
	 * Get current mode
	 **************************************************************************************/
	public synchronized int GetMode() {
		return this.mMode;
	}
	
	
	
	
	/***************************************************************************************
	 * Connect with a device/host
	 **************************************************************************************/
	public synchronized void Connect(BluetoothDevice device) {
		// is connection in progress?
		if (this.mState == BluetoothService.STATE_CONNECTING) {
			if (this.mConnectThread != null) {
				this.mConnectThread.cancel();
				this.mConnectThread = null;
			}
		}
		
		// Cancel thread that is currently running a connection
		if (this.mConnectedThread != null)  {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}
		
		// Start a new connection
		this.mConnectThread = new ConnectThread(device);
		this.mConnectThread.start();
		this.SetState(STATE_CONNECTING);
	}
	
	
	
	/***************************************************************************************
	 * Managing connection on a Socket
	 **************************************************************************************/
	private synchronized void Connected(BluetoothSocket socket, BluetoothDevice device) {
		// Cancel thread that completed the connection
		if (this.mConnectThread != null)  {
			this.mConnectThread.cancel();
			this.mConnectThread = null;
		}
		
		// Cancel thread that is currently running a connection
		if (this.mConnectedThread != null)  {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}
		
		// Cancel the listener thread
		if (this.mAcceptThread != null)  {
			this.mAcceptThread.cancel();
			this.mAcceptThread = null;
		}
		
		// Start the thread to manage the connection and perform transmissions
		this.mConnectedThread = new ConnectedThread(socket);
		this.mConnectedThread.start();
		this.SetState(STATE_CONNECTED);
		if (mBluetoothEvent != null)
			mBluetoothEvent.RemoteDeviceConnected(device);
	}
	
	
	/***************************************************************************************
	 * Connection failed
	 **************************************************************************************/
	private synchronized void ConnectionFailed() {
		this.SetState(STATE_LISTEN);
		if (mBluetoothEvent != null)
			mBluetoothEvent.ConnectionFailed();
	}

	
	


	
	/***************************************************************************************
	 * Connection loss
	 **************************************************************************************/
	private synchronized void ConnectionLost() {
		this.SetState(STATE_LISTEN);
		if (mBluetoothEvent != null)
			mBluetoothEvent.ConnectionLost();
		
		// Start the service over by listening
		if (this.mMode == MODE_CAST) {        
			if (this.mAcceptThread != null) {
				this.mAcceptThread.cancel();
				this.mAcceptThread = null;
			}
			this.mAcceptThread = new AcceptThread();
			this.mAcceptThread.start();
		}
	}
	
	
	
	/***************************************************************************************
	 * Start service in listening mode
	 **************************************************************************************/
	public synchronized void Start() {
		// Cancel thread that is still trying to setup a connection
		if (this.mConnectThread != null)  {
			this.mConnectThread.cancel();
			this.mConnectThread = null;
		}

		// Cancel thread that is currently running a connection
		if (this.mConnectedThread != null)  {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}
		
		// Start listener thread
		if (this.mAcceptThread == null)  {
			this.mAcceptThread = new AcceptThread();
			this.mAcceptThread.start();
		}
		
		// Set state
		this.SetState(STATE_LISTEN);
	}
	
	
	
	
	/***************************************************************************************
	 * Terminate the service
	 **************************************************************************************/
	public synchronized void Stop() {
		// Cancel thread that is still trying to setup a connection
		if (this.mConnectThread != null)  {
			this.mConnectThread.cancel();
			this.mConnectThread = null;
		}

		// Cancel thread that is currently running a connection
		if (this.mConnectedThread != null)  {
			this.mConnectedThread.cancel();
			this.mConnectedThread = null;
		}
		
		// Cancel accept listener connection
		if (this.mAcceptThread != null)  {
			this.mAcceptThread.cancel();
			this.mAcceptThread = null;
		}
		
		// Set service state
		this.SetState(STATE_NONE);
	}
	
	
	
	
	
	
	/***************************************************************************************
	 * Write data over connection channel
	 **************************************************************************************/
	public void Write(byte[] buffer) {
		// Create temporary object
		ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (this.mState != BluetoothService.STATE_CONNECTED) return;
            r = this.mConnectedThread;
        }
        // Perform the write unsynchronized
        r.write(buffer);
	}
	
	
	
	/***************************************************************************************
	 * Write data over connection channel - reduced byte arrays using offset and length
	 **************************************************************************************/
	public void Write(byte[] buffer, int offset, int length) {
		// Create temporary object
		ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (this.mState != BluetoothService.STATE_CONNECTED) return;
            r = this.mConnectedThread;
        }
        // Perform the write unsynchronized
        r.write(buffer, offset, length);
	}
	
	
	
	
	
	
	

	
	
	/***************************************************************************************
	 * This thread runs while listening for incoming connections. It behaves like a server-side client. It 
	 * runs until a connection is accepted (or until cancelled).
	 **************************************************************************************/
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mServerSocket;

		//***************************************************************************************
		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = BluetoothService.mBluetoothAdapter.listenUsingRfcommWithServiceRecord(BluetoothService.NAME, BluetoothService.BS_UUID);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			this.mServerSocket = tmp;
		}

		
		//***************************************************************************************
		public void run() {
			BluetoothSocket socket = null;
			this.setName("AcceptThread");

		    // Listen to the server socket if we're not connected
		    while (BluetoothService.this.mState != STATE_CONNECTED) {
		        try {
		            // This is a blocking call and will only return on a successful connection or an exception
		            socket = this.mServerSocket.accept();
		        }
		        catch (Exception ex) {
		            break;
		        }
		        // If a connection was accepted
		        if (socket != null) {
		            synchronized (BluetoothService.this) {
		                switch (BluetoothService.this.mState) {
		                    case STATE_LISTEN:
		                    case STATE_CONNECTING:
		                        // Situation normal. Start the connected thread.
		                    	BluetoothService.this.Connected(socket, socket.getRemoteDevice());
		                        break;
		                    case STATE_NONE:
		                    case STATE_CONNECTED:
		                        // Either not ready or already connected. Terminate new socket.
		                        try { socket.close(); } catch (Exception ex) {}
		                        break;
		                }
		            }
		        }
		    }
		}

		//***************************************************************************************
		public void cancel() {
			try {
				this.mServerSocket.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	
	
	
	
	
	
	
	
	
	/***************************************************************************************
	 * This thread runs while attempting to make an outgoing connection with a device. It runs straight 
	 * through; the connection either succeeds or fails.
	 **************************************************************************************/
	private class ConnectThread extends Thread {
		private final BluetoothSocket mSocket;
		private final BluetoothDevice mDevice;

		private ConnectThread(BluetoothDevice device) {
			this.mDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = this.mDevice.createRfcommSocketToServiceRecord(BluetoothService.BS_UUID);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			this.mSocket = tmp;
		}
		

		@Override
		public void run() {
			// Thread name
			this.setName("ConnectThread");
			
			// Cancel discovery if it is in progress
			if (BluetoothService.mBluetoothAdapter.isDiscovering())
				BluetoothService.mBluetoothAdapter.cancelDiscovery();
			
			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a successful connection or an exception
				this.mSocket.connect();
			}
			catch (Exception ex) {
				BluetoothService.this.ConnectionFailed();
				try {
					this.mSocket.close();
				} catch (IOException ex2) {}
				
				// Start the service over to restart listening mode
				BluetoothService.this.Start();
				return;
			}
			
			// Reset the ConnectThread because we're done
			synchronized (BluetoothService.this) {
				mConnectThread = null;
			}
			
			// Start the connected thread
			BluetoothService.this.Connected(mSocket, mDevice);
		}

		// Cancel connection
		public void cancel() {
			try {
				this.mSocket.close();
			}
			catch (Exception ex) {}
		}
		
	}
	
	
	
	
	
	
	
	/***************************************************************************************
	 * This thread runs during a connection with a remote device. It handles all incoming and outgoing 
	 * transmissions.
	 **************************************************************************************/
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mmInputStream;
		private OutputStream mmOutputStream;
		private InputStreamReader mStreamReader = null;
		private BufferedReader mBufferedReader = null;

		//***************************************************************************************
		public ConnectedThread(BluetoothSocket socket) {
			this.mSocket = socket;
			
			InputStream inputStream = null;
			OutputStream outputStream = null;

			// Get the BluetoothSocket input and output streams
			try {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
			}
			catch (Exception ex) {}
			
			this.mmInputStream = inputStream;
			this.mmOutputStream = outputStream;
			
			this.mStreamReader = new InputStreamReader(this.mmInputStream);
			this.mBufferedReader = new BufferedReader(this.mStreamReader, mBufferSize);
		}
		

		//***************************************************************************************
		@Override
		public void run() {
			while (true) {
				try {
					// read message until "\r\n"
					mStringBuilder = new StringBuilder();
					do {
						int value = mmInputStream.read();
						if (value == -1)
							throw new IOException("Connection closed by the remote");
						
						mStringBuilder.append((char)value);
						mReadLine = mStringBuilder.toString();
						
						while(!mReadLine.endsWith("\r\n")) {
							int char2 = mmInputStream.read();
							if (char2 == -1)
								throw new IOException("Connection closed by the remote");
							
							mStringBuilder.append((char)char2);
							mReadLine = mStringBuilder.toString();
						}
						
					} while (!mReadLine.endsWith("\r\n"));
					
					// received no line? Continue loop
					mReadLine = mReadLine.trim();
					if (mReadLine == null || mReadLine == "" || mReadLine.length() < 1) {
						mReadLine = "";
						continue;
					}
					
					// received data, not images for the remote display
					if (mMode == MODE_CAST) {
						if (mBluetoothEvent != null) {
							mBluetoothEvent.MessageReceived(mReadLine);
						}
						continue;
					}
					
					// remote display
					if (mMode == MODE_DISPLAY) {
						int messageMode = checkMessageMode(mReadLine); 
						
						// is it an image?
						if (messageMode == 1) {
							processImageHeader(mReadLine);
							continue;
						}
						
						// process as a normal string
						if (messageMode == 3) {
							if (mBluetoothEvent != null) {
								mBluetoothEvent.MessageReceived(mReadLine);
							}
							continue;
						}
					}
					
				} catch (Exception e) {

					// Report the lost connection
					ConnectionLost();
					break;
				}
			}
		}
		
		
		
		
		

		//***************************************************************************************
		// Write to the connected OutStream
		//***************************************************************************************	
		public void write(byte[] buffer) {
			try {
				this.mmOutputStream.write(buffer);
				mmOutputStream.flush();
			}
			catch (IOException e) {}
		}
		
		//***************************************************************************************
		public void write(byte[] buffer, int offset, int count) {
			try {
				this.mmOutputStream.write(buffer, offset, count);
				mmOutputStream.flush();
			}
			catch (IOException e) {}
		}
		
		

		//***************************************************************************************
		// Cancel connection
		//***************************************************************************************
		public void cancel() {
			try {
				this.mSocket.close();
			}
			catch (IOException ex) {}
		}
		
		
		




		
		
		//***************************************************************************************
		// Get Remote Display Message mode
		//***************************************************************************************
		private int checkMessageMode(String data) {
			data = data.toLowerCase();
			if (data.startsWith("data_header"))
				return 1;
			if (data.startsWith("data_message"))
				return 3;
			return 0;
		}

		
		//***************************************************************************************
		// Read the image announced by the header and report it unless the read timed out
		//***************************************************************************************
		private void processImageHeader(String headerData) {
			long lastTimeCheck = System.currentTimeMillis();
			long currentTime;
			int readSize = 0;
			int timeoutCount = 0;
			try {
				mDataHeaders = headerData.split(":::");
				if (mDataHeaders != null && mDataHeaders.length > 2) {
					ByteArrayOutputStream imageStream = null;
					try {
						mImageDataLength = Integer.parseInt(mDataHeaders[1]);
						mImageWidth = Integer.parseInt(mDataHeaders[2]);
						mImageHeight = Integer.parseInt(mDataHeaders[3]);
						mImageFormat = Integer.parseInt(mDataHeaders[4]);
						
						if (mImageDataLength < 0)
							throw new IOException("Invalid image data length");
						
						// Read image byte array as the data arrives
						imageStream = new ByteArrayOutputStream(Math.min(mImageDataLength, mBufferSize));
						byte[] chunk = new byte[mBufferSize];
						while (readSize < mImageDataLength) {
							int size = mmInputStream.read(chunk, 0, Math.min(chunk.length, mImageDataLength - readSize));
							if (size < 0)
								throw new IOException("Data stream ended prematurely");
							imageStream.write(chunk, 0, size);
							readSize += size;

							// Timeout?
							currentTime = System.currentTimeMillis();
							if (currentTime - lastTimeCheck > 1000) {
								// send line terminators to the remote
								timeoutCount++;
								write(MSG_TERMINATOR.getBytes());
								write(MSG_TERMINATOR.getBytes());
								currentTime = System.currentTimeMillis();
								
								// break the loop, if we have more than 2 timeouts
								if (timeoutCount > 2)
									break;
								
								lastTimeCheck = System.currentTimeMillis();
							}
						}
						
						// a timed-out image is dropped, but the rest of its data is read off, not taken for text lines
						while (readSize < mImageDataLength) {
							int size = mmInputStream.read(chunk, 0, Math.min(chunk.length, mImageDataLength - readSize));
							if (size < 0)
								throw new IOException("Data stream ended prematurely");
							readSize += size;
						}
						
						// only an image read whole is kept and, unless it timed out, reported
						mImageData = imageStream.toByteArray();
						if (timeoutCount <= 2 && mBluetoothEvent != null)
							mBluetoothEvent.ImageDataReady(mImageData, mImageWidth, mImageHeight);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				else {
					if (mBluetoothEvent != null)
						mBluetoothEvent.ImageDataReady(mImageData, mImageWidth, mImageHeight);
				}
			}
			finally {
				write(MSG_TERMINATOR.getBytes());
			}
		}
	}
		
	
	
	
	
	
	
	
	
	
	
	
	
	/***************************************************************************************
	 * Events
	 **************************************************************************************/
	public interface BluetoothEvent {
		void StateChanged(int state);
		void ConnectionFailed();
		void ConnectionLost();
		void RemoteDeviceConnected(BluetoothDevice connectedDevice);
		void MessageReceived(String message);
		void ImageDataReady(byte[] imageData, int width, int height);
	}
	
	
}
