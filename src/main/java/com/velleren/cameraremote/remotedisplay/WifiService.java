/*
 * Runs one TCP link in either of two roles: a server that listens on a given address and port and
 * serves one accepted client at a time, or a client that connects out to a remote address.
 * ServerStart builds an AcceptThread whose constructor binds the server socket, and each accepted
 * socket goes through clientConnected to a ClientWorkThread. connect starts a ConnectThread, which
 * passes its socket through connected to a ConnectedThread. That thread reads CRLF-terminated text
 * lines and, in display mode, image headers followed by raw image bytes. State changes, messages,
 * images and failures go out through the WifiEvent listener, and the state kept under the instance
 * lock gates every public write.
 */
package com.velleren.cameraremote.remotedisplay;

import android.content.Context;

import com.velleren.cameraremote.AppShared;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiService {
	
														// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;				// we're doing nothing
	public static final int STATE_LISTEN = 1;			// now listening for incoming connections
	public static final int STATE_CONNECTING = 2;		// now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;		// now connected to a remote device
	public static final int STATE_CONNECTION_FAILED = 4; 
	public static final int STATE_DISCONNECTED = 5;
	
	/**
	 * Chooses how ConnectedThread treats incoming lines: MODE_CAST forwards every line as a
	 * message, while MODE_DISPLAY parses image headers and forwards only lines with the message
	 * prefix.
	 */
	public static final int MODE_CAST = 0; 
	public static final int MODE_DISPLAY = 1;
    /**
     * Read by the AcceptThread constructor when it binds, so ServerStart assigns these before
     * creating that thread; the ConnectThread constructor also overwrites them with the outgoing
     * target.
     */
    public int TcpPort; 
    public String TcpAddress;
    public String DeviceName;
    
    /**
     * Guarded by the instance lock; the write methods read it under that lock before touching any
     * socket.
     */
    private int mState = STATE_NONE;
    private int mMode = MODE_CAST;
    /**
     * Static, so both kinds of reader thread and every instance of this class share this last line
     * and its builder.
     */
    private static String mReadLine;
    private static StringBuilder mStringBuilder;
    
	/**
	 * Static: each constructor call replaces the listener and context seen by every instance.
	 */
	private static WifiEvent mWifiEvent;
	private static Context mContext;
	
	/**
	 * Assigned by the AcceptThread constructor; it is null after a failed bind, and null again
	 * once AcceptThread.cancel or ClientWorkThread.cancel closes it.
	 */
	private ServerSocket mServerSocket;
	private ConnectedThread mConnectedThread;
    private ConnectThread mConnectThread;
    private AcceptThread mAcceptThread;
    private ClientWorkThread mClientWorkThread;
     
    /**
     * 64 KiB, which is also the largest chunk processImageHeader asks the socket for in one read.
     */
    private final int mBufferSize = 64 * 1024;
    private byte[] mBuffer = new byte[mBufferSize];
	/**
	 * The static image fields are overwritten by each processed header, so they only ever describe
	 * the latest image.
	 */
	private static byte[] mImageData;
    private static int mImageDataLength;
    private static String[] mDataHeaders;
    private static int mImageWidth;
    private static int mImageHeight;
    private static int mImageFormat;
    
    /*****************************************************************************************/
	public interface WifiEvent {
		void MessageReceived(String message);
		void RemoteDeviceConnected(String Name, String Address);
		void ConnectionFailed();
		void ConnectionLost();
		void StateChanged(int state);
		void ImageDataReady(byte[] imageData, int width, int height);
	};
	
	/*****************************************************************************************/
    public WifiService(Context context, WifiEvent wifiConnection, int Mode) {
    	try
    	{
    		// Only stores collaborators; no socket or thread exists until ServerStart or connect
    		// is called.
    		mContext = context;
    		mWifiEvent = wifiConnection;
    		mMode = Mode;
    	}
    	catch (Exception ex) { ex.printStackTrace(); }
    }
    
    /*****************************************************************************************/
    // Set current connection state
	private synchronized void SetState(int State) {
		// Every caller holds the instance lock, so the StateChanged callback also runs while that
		// lock is held.
		mState = State;
		if (null != mWifiEvent) mWifiEvent.StateChanged(mState);
	}
	
    /*****************************************************************************************/
	// Return current connection state
	public synchronized int GetState() { return mState; }
	
	/*****************************************************************************************/
	public synchronized int GetMode() { return mMode; }
    
	/*****************************************************************************************/
	// Start listening -> open server socket
	public void ServerStart(String DeviceName) {
		// Reuses the address and port stored by the last start or by a ConnectThread.
		ServerStart(TcpPort, TcpAddress , DeviceName);
	}

	/*****************************************************************************************/
	// Start listening -> open server socket
	public synchronized void ServerStart(int TcpPort, String TcpAddress, String DeviceName) {

		// Stored first because the AcceptThread constructor below binds using these fields.
		this.TcpPort = TcpPort;
	    this.TcpAddress = TcpAddress;
	    
	    // A null name keeps the earlier one.
	    if (null != DeviceName) {this.DeviceName = DeviceName;}
	    
        // Old client and accept threads are cancelled first, so the old server socket is closed
        // before a new one binds the same port.
        if (mClientWorkThread != null) {mClientWorkThread.cancel(); mClientWorkThread = null;}
        if (mAcceptThread != null) {mAcceptThread.cancel();mAcceptThread = null;} 
        
        // The constructor binds the server socket with a backlog of five and stores it in
        // mServerSocket; a failed bind leaves that field null.
        mAcceptThread =new AcceptThread();
        
        // No socket to listen on (port in use, address not bound): report the failure
        if (null == mServerSocket) {if (null != mWifiEvent) mWifiEvent.ConnectionFailed(); SetState(STATE_NONE); return;}
        
        // Started only after the null check, so a thread without a socket is never run.
        mAcceptThread.start();

        SetState(STATE_LISTEN);
	}
	
	/*****************************************************************************************/
	// Start connection -> connect to server socket
	public synchronized void connect (final String TcpAddress, final int TcpPort) {
		
                                                // Cancel any thread attempting to make a connection
        if (mState == STATE_CONNECTING) {
            // A pending attempt is cancelled only while the state says connecting; its cancel
            // closes the thread's socket only if one has already been assigned.
            if (mConnectThread != null) {mConnectThread.cancel();mConnectThread = null;}}

                                                   // Cancel any thread currently running a connection
        if (mConnectedThread != null) {mConnectedThread.cancel();mConnectedThread = null;}

                                                    // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(TcpAddress,TcpPort);
        // Start and state change both happen under the instance lock, and the thread's own
        // connectionFailed and connected calls need that lock, so they wait until this method
        // returns.
        mConnectThread.start();
        SetState(STATE_CONNECTING);
    }
	
	/*****************************************************************************************/
	// Start the ConnectedThread to begin managing a connection
	public synchronized void connected(Socket Socket) {
		// The reader loops report a lost connection only while this flag holds 2.
		AppShared.gConnectionMode = 2;

		// ConnectThread clears mConnectThread before calling here, so the thread handing over this
		// socket is not the one cancelled.
		if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        									                          // Cancel any thread currently running a connection
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        									                      // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(Socket);
        mConnectedThread.start();
        SetState(STATE_CONNECTED);

        								                           
        // The name argument is empty here; the address is the peer's textual host address.
        if (null != mWifiEvent){mWifiEvent.RemoteDeviceConnected("", Socket.getInetAddress().getHostAddress());}                
    }
     
	/*****************************************************************************************/
    // Stop all threads
    public synchronized void Stop() {

        // Setting the state first makes the write methods return early while the threads are torn
        // down.
        SetState(STATE_NONE);

        if (mConnectThread != null) {mConnectThread.cancel();mConnectThread = null;}

        // Its cancel runs StopClient, which also cancels the other threads, reports ConnectionLost
        // and sets the state before this method continues.
        if (mConnectedThread != null) {mConnectedThread.cancel();mConnectedThread = null;}

        if (mClientWorkThread != null) {mClientWorkThread.cancel(); mClientWorkThread = null;}
        
        if (mAcceptThread != null) {mAcceptThread.cancel();mAcceptThread = null;}
        
        if (null != mWifiEvent) {mWifiEvent.ConnectionLost();}

        SetState(STATE_NONE);
        System.gc();
    }
    
	/*****************************************************************************************/
    // Indicate that the connection was accepted, connected and directly entered into read loop
    public synchronized void clientConnected(Socket Socket, int ClientID) {
    	// Same flag value that lets the reader loops report a loss.
    	AppShared.gConnectionMode=2;
    	
        // Called from the accept thread; cancelling mAcceptThread closes the server socket, so the
        // accept loop ends and only this client is served.
        if (mClientWorkThread != null) {mClientWorkThread.cancel(); mClientWorkThread = null;}

        if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
        
        // Client IDs count up from 1 within each AcceptThread.
        mClientWorkThread = new ClientWorkThread(Socket, ClientID);
        // The ClientWorkThread constructor has already set the state to connected before this
        // start.
        mClientWorkThread.start();
        
        if (null != mWifiEvent){mWifiEvent.RemoteDeviceConnected("", Socket.getInetAddress().getHostAddress());}
        
        SetState(STATE_CONNECTED);
    }
    
	/*****************************************************************************************/
    public void RemoveClients(int ClientID) {
    }
    
	/*****************************************************************************************/
    public synchronized void StopClient() {

        // Unlike Stop, the state changes only once, at the end, after the listener has heard
        // ConnectionLost.
        if (mConnectThread != null) {mConnectThread.cancel();mConnectThread = null;}
        if (mConnectedThread != null) {mConnectedThread.cancel();mConnectedThread = null;}
        if (mClientWorkThread != null) {mClientWorkThread.cancel(); mClientWorkThread = null;}
        if (mAcceptThread != null) {mAcceptThread.cancel();mAcceptThread = null;}
        
        if (null != mWifiEvent) mWifiEvent.ConnectionLost();
        
        SetState(STATE_NONE);
        System.gc();
    }
     
	/*****************************************************************************************/
	// Write through the accepted client connection SYNCHRONIZED WITH STATE
    public void write(byte[] buffer) {
        ClientWorkThread r;
        // The target thread is picked under the lock but written to outside it, so a blocking
        // socket write does not hold the lock the other methods need.
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mClientWorkThread;
        }
        // These write overloads use the accepted client's thread; writeClient uses the outgoing
        // connection's thread.
        r.write(buffer);
    }
    
	/*****************************************************************************************/
	// Write through the accepted client connection SYNCHRONIZED WITH STATE
    public void write(byte[] buffer, int offset, int length) {
        ClientWorkThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mClientWorkThread;
        }
        r.write(buffer,offset,length);
    }
    
	/*****************************************************************************************/
	// Write through the accepted client connection SYNCHRONIZED WITH STATE
    public void write(byte[] buffer, int offset, int length, boolean Responce) {
        ClientWorkThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mClientWorkThread;
        }
        r.write(buffer,offset,length,Responce);
    }
    
	/*****************************************************************************************/
	// Write through the outgoing connection SYNCHRONIZED WITH STATE
    public void writeClient(byte[] buffer) {
        ConnectedThread r;
        // Same pattern as write, but over the outgoing connection's ConnectedThread.
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(buffer);
    }  
    
	/*****************************************************************************************/
	// Write through the outgoing connection SYNCHRONIZED WITH STATE
    public void writeClient(byte[] buffer, int offset, int length) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(buffer,offset,length);
    }
    
	/*****************************************************************************************/
	// Write through the outgoing connection SYNCHRONIZED WITH STATE
    public void writeClient(byte[] buffer, int offset, int length, boolean Responce) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(buffer,offset,length,Responce);
    }

	/*****************************************************************************************/
    private synchronized void connectionFailed() {
    	// A failed outgoing connect goes back to the listening state rather than to none.
    	if (null != mWifiEvent) mWifiEvent.ConnectionFailed();
        SetState(STATE_LISTEN);
    }

	/*****************************************************************************************/
    private synchronized void connectionLost() {
     	// Unlike connectionFailed, a loss ends in the none state.
     	if (null != mWifiEvent) mWifiEvent.ConnectionLost();
        SetState(STATE_NONE);
    }

	/*****************************************************************************************/
    private static boolean checkDataLength(byte[] data, int length)
    {
        // True only when the array length equals the given length exactly; a null array throws.
        if (data.length == length) return true;
        
        return false;
    }
    
	/*****************************************************************************************/
	// This thread runs while attempting to make an outgoing connection
	// with a device. It runs straight through; the connection either
	// succeeds or fails.
	private class ConnectThread extends Thread {
		
	    private Socket mmSocket = null;
	    private String mAddress = "";
	    private int mPort = 0;
	
		/*****************************************************************************************/
		public ConnectThread(String Address, int Port) {
			
			try {
				mAddress = Address;
				mPort = Port;
				// Also records the target in the service's fields, which a later ServerStart with
				// only a name would reuse.
				TcpAddress = Address;
				TcpPort = Port;
			} catch (Exception e2) {}
		}

		/*****************************************************************************************/
		public void run() {

			setName("ConnectThread");

			try {
				// The Socket constructor resolves and connects in one blocking call; if it throws,
				// mmSocket is still null.
				mmSocket = new Socket(mAddress, mPort);

			} catch (IOException e) {

				// Runs under the service lock: the listener hears ConnectionFailed, then the state
				// becomes listen.
				connectionFailed();

				try{ if (mmSocket != null) {mmSocket.close(); mmSocket = null;}	} catch (IOException e2) {}
				
				return;
			}
			
			// Cleared before connected, so that method does not cancel this thread, whose cancel
			// would close the very socket being handed over.
			synchronized (WifiService.this) {mConnectThread = null;}

			AppShared.gConnectionMode = 2;

			connected(mmSocket);

		}

		/*****************************************************************************************/
		public void cancel() {
			
			try {
					
				if (mmSocket != null){    
					
						// Each half is shut only if it is still open, since shutting an already
						// shut half throws.
						if (!mmSocket.isInputShutdown()) {mmSocket.shutdownInput();} 
						if (!mmSocket.isOutputShutdown()){mmSocket.shutdownOutput();} 
						mmSocket.close();
						mmSocket = null;} 
						
				} catch (IOException e) {}
		}
	}

	/*****************************************************************************************/
	// Loop reading data from Socket
    private class ConnectedThread extends Thread {
    	
          private Socket mmSocket;
          private InputStream mmInStream;
          private OutputStream mmOutStream;
          
  		  /*****************************************************************************************/
          public ConnectedThread(Socket Socket) {mmSocket = Socket;

              try {
                    // If getting a stream fails it stays null, and run leaves at its null check.
                    mmInStream = Socket.getInputStream();
                    mmOutStream = Socket.getOutputStream();
              } catch (IOException e) { }
          }
     
  		  /*****************************************************************************************/
          public void run() {

              // The outer loop restarts reading after any exception other than IOException; an
              // IOException ends the thread.
              while (true) {
            	
            	try {

            		while (true) {

            			// Raised while a line is read and handled, and lowered after each handled
            			// line and on exit.
            			AppShared.gDataProcessing = true;

            			// Read data to end of line
            			if (mmInStream == null) break;
            			if (mmSocket == null) break;
            			if (mmSocket.isConnected() == false) break;
            			if (mmSocket.isClosed()) break;

            			// Bytes are appended one at a time and cast to char, so each byte becomes
            			// the char of the same value (0 to 255) and multi-byte text is not
            			// decoded.
            			mStringBuilder = new StringBuilder();

            			int Data = 0;

            			do {
            				Data = mmInStream.read();

            				if (Data == -1) throw new IOException("Connection closed by the peer");

            				mStringBuilder.append((char)Data);

            				mReadLine = mStringBuilder.toString();

            				// Reading goes on until the text ends with CRLF; for bytes h, i, CR,
            				// LF the check passes after the fourth byte. A lone LF does not end a
            				// line, and since this loop exits only on the terminator, the do loop
            				// body runs once per line.
            				while (!mReadLine.endsWith(MSG_TERMINATOR)) {

            					Data = mmInStream.read();

            					if (Data == -1) throw new IOException("Connection closed by the peer");

            					mStringBuilder.append((char)Data);
            					mReadLine = mStringBuilder.toString();
            				}
            			} while (!mReadLine.endsWith(MSG_TERMINATOR));

            			// trim removes the CRLF and any other leading or trailing whitespace; a
            			// line holding only CRLF becomes empty and is skipped.
            			mReadLine = mReadLine.trim();

            			if (mReadLine == null || mReadLine == "" || mReadLine.length() < 1) { mReadLine = ""; continue; }

            			if (mMode == MODE_CAST) {

            				if (null != mWifiEvent) mWifiEvent.MessageReceived(mReadLine);

            			} else if (mMode == MODE_DISPLAY) {

            				// Prefixes are matched case-insensitively: DATA_HEADER gives 1,
            				// data_message gives 3, and anything else is dropped.
            				int MessageMode = checkMessageMode(mReadLine);

            				if (MessageMode == 1) {

            					// The header's image bytes are read from the same stream inside
            					// this call, before the next line is read.
            					processImageHeader(mReadLine);

            				} else if (MessageMode == 3) {

            					if (null != mWifiEvent) mWifiEvent.MessageReceived(mReadLine);

            				} else {
            					continue;
            				}
            			}

            			mBuffer = new byte[mBufferSize];
            			AppShared.gDataProcessing = false;
            		}

            		AppShared.gDataProcessing = false;
            		return;

            	} catch (IOException e) {
            		
            		// The loss is reported only while the connection-mode flag is 2; otherwise the
            		// thread ends without a callback.
            		if (2 == AppShared.gConnectionMode) { 
            			connectionLost();
            		}
            		return;
            		
                } catch (NumberFormatException e) { e.printStackTrace();      		
                } catch (Exception e) { e.printStackTrace();
                }
            }
  		  }
  		  
  		  /*****************************************************************************************/
  		  // 1 = image data header, 3 = text message, 0 = anything else
  		  private int checkMessageMode(String Text) {
  		
			  int Mode = 0;
			  
			  // The lowered copy is used only for the prefix test; the caller keeps the original
			  // text.
			  Text = Text.toLowerCase();
				
			  if(Text.startsWith("data_header")){ Mode = 1;}
			  else if(Text.startsWith("data_message")){ Mode = 3;}

			  return Mode;
		 }
  		  
  		  /*****************************************************************************************/
  		  private void processImageHeader(String Text) {

  			int readSize = 0;
  			int timeoutCount = 0;
  			// Start of the first one-second interval used to detect a slow transfer.
  			long lastTimeCheck = System.currentTimeMillis(); 

  			try {
  			
  				// Fields are separated by ':::'; DATA_HEADER:::100000:::640:::480:::1 splits into
  				// five parts, giving length 100000, width 640, height 480 and format 1.
  				mDataHeaders = Text.split(":::");
  				    				
  				if (null == mDataHeaders) return;
  				// Parsing needs five parts: fewer than three return here, while three or four
  				// throw on the missing index below and return through the catch. Either way the
  				// finally still writes a CRLF back.
  				if (mDataHeaders.length < 3) return;

  				try {
  					// Non-numeric fields also return through the catch, again with the CRLF from
  					// finally.
  					mImageDataLength = Integer.parseInt(mDataHeaders[1]);
  					mImageWidth = Integer.parseInt(mDataHeaders[2]);
  					mImageHeight = Integer.parseInt(mDataHeaders[3]);
  					mImageFormat = Integer.parseInt(mDataHeaders[4]);
  				} catch (Exception e) { return; }
				
				// The data grows as it arrives, not by the length the header claims (a negative one throws)
				ByteArrayOutputStream imageStream = new ByteArrayOutputStream(Math.min(mImageDataLength, mBufferSize));
				byte[] chunk = new byte[mBufferSize];
				
				// Read the image data that follows the header; stop after three slow intervals
				while (readSize < mImageDataLength) {
					// Each read asks for at most 64 KiB and never past the claimed length: for
					// 100000 bytes the first read requests 65536 and, if that much arrives, the
					// next requests 34464.
					int bytesread = mmInStream.read(chunk, 0, Math.min(chunk.length, mImageDataLength - readSize));
				    // End of stream inside the image throws, and the run loop treats it as a lost
				    // connection.
				    if (bytesread < 0) throw new IOException("Data stream ended prematurely");
				    imageStream.write(chunk, 0, bytesread);
					readSize = readSize + bytesread;
					
					// Each time more than a second has passed since the last check, two CRLFs go
					// to the peer; the third such interval (count 3) stops collecting.
					if (System.currentTimeMillis()-lastTimeCheck>1000) {
						timeoutCount++;
						// Inside ConnectedThread this is its own write(byte[]), so the bytes go
						// back over the outgoing socket.
						write(MSG_TERMINATOR.getBytes());
						write(MSG_TERMINATOR.getBytes());
				
						if (timeoutCount>2) break;
						lastTimeCheck = System.currentTimeMillis();
						}	
				}
				
				// A slow image is dropped, but the rest of its data is read off, not taken for text lines
				while (readSize < mImageDataLength) {
					// Counting continues from where collection stopped, so exactly the claimed
					// length is consumed; after a complete read this loop does not run.
					int bytesread = mmInStream.read(chunk, 0, Math.min(chunk.length, mImageDataLength - readSize));
				    if (bytesread < 0) throw new IOException("Data stream ended prematurely");
					readSize = readSize + bytesread;
				}
				
				// Only an image read whole and in time is reported
				mImageData = imageStream.toByteArray();
				// With timeoutCount above 2 the collected part is discarded and no callback is
				// made.
				if (timeoutCount<=2) {if (null != mWifiEvent) mWifiEvent.ImageDataReady(mImageData, mImageWidth, mImageHeight);}
			
        	} catch (Exception ex) { ex.printStackTrace(); 		
        	} finally	{write(MSG_TERMINATOR.getBytes());}
      }
  		  
  		  /*****************************************************************************************/
        public void write(byte[] buffer, int offset, int length, boolean WriteDone) {
      	  // The last flag is ignored; a failed write cancels the connection, which in turn runs
      	  // StopClient.
      	  try {mmOutStream.write(buffer,offset,length);mmOutStream.flush();
      	  } catch (Exception e) {cancel();}
        }
        
		  /*****************************************************************************************/
        public void write(byte[] buffer, int offset, int length) {
      	  try {mmOutStream.write(buffer,offset,length);mmOutStream.flush();
      	  } catch (Exception e) {cancel();}
        }
          
		  /*****************************************************************************************/
        public void write(byte[] buffer) {
      	  try {
      		  	// Unlike the other overloads, a stream already cleared by cancel is skipped rather
      		  	// than raising an exception.
      		  	if (null != mmOutStream) {mmOutStream.write(buffer);mmOutStream.flush();}
      		  
      	  		} catch (Exception e) {cancel();}
        }
         
		  /*****************************************************************************************/
        public void cancel() {
            
      	  try {
      		  
      		  if (mmSocket != null) {
          		  
          		  // Streams are closed before the socket halves are shut, each cleared so a later
          		  // write finds nothing to use.
          		  if (mmInStream != null) {mmInStream.close(); mmInStream  = null;}
          		  if (mmOutStream != null) {mmOutStream.close();mmOutStream = null;}
           		
          		  if (!mmSocket.isInputShutdown()) {mmSocket.shutdownInput();} 
      		      if (!mmSocket.isOutputShutdown()){mmSocket.shutdownOutput();} 
      		      	  mmSocket.close();
      		      
      		      // mmSocket is cleared before StopClient, so the nested cancel that StopClient
      		      // makes on this same thread finds no socket and does nothing.
      		      mmSocket = null;
      		      
      		      StopClient();
      		} 
      	  }catch (IOException e) { }
        }
    }

	/*****************************************************************************************/
	// Accepts new clients to join
    // Run as a server thread
    private class AcceptThread extends Thread {
    	  
          /**
           * Numbers the clients accepted on this thread's server socket, starting from 1.
           */
          private int ClientCount = 0;
          
  		  /*****************************************************************************************/
          public AcceptThread() {
        	  
        	  ServerSocket ServerSocket = null;
              
        	  // Binds to the given address and port with a backlog of five; an unknown host or a
        	  // port in use leaves mServerSocket null, which ServerStart checks.
        	  try {ServerSocket =  new ServerSocket(TcpPort,5,InetAddress.getByName(TcpAddress));
        		  
        	  } catch (IOException e) {}
     
              mServerSocket = ServerSocket;
          }
     
  		  /*****************************************************************************************/
          public void run() {
     
              setName("AcceptThread");
              
              while (true) {
                    try {
                      
                          if (mServerSocket == null) break;
                        	  
                          // Blocks until a client connects; closing mServerSocket from another
                          // thread makes it throw and ends the loop.
                          Socket Socket = mServerSocket.accept();
                          // clientConnected cancels this very thread, closing the server socket,
                          // so the next pass finds the field null and leaves.
                          clientConnected(Socket, ++ClientCount);
                          
                    } catch (IOException e) {break;}
              }
          }
     
          /*****************************************************************************************/
          // Clean up
          public void cancel() {
      			
      			try {
      				
      				   if (mServerSocket != null) {
      					   
                     	  // The field is shared with the service, so clearing it here also affects
                     	  // ServerStart's null check and ClientWorkThread.cancel.
                     	  if (!mServerSocket.isClosed()) {mServerSocket.close();}
                     	  mServerSocket = null;
                     	  System.gc();
                   	   }

      			} catch (Exception e) { 
      				
              	  	// If closing threw, a second close is tried and the field is cleared anyway.
              	  	if (mServerSocket != null) {
              	  		try { if (!mServerSocket.isClosed()){ mServerSocket.close();}} catch (Exception e1) { } 
              	  		
              	  		mServerSocket = null;
                 	  	System.gc();
              	  	} }
          	    }
    }
    
	/*****************************************************************************************/
    private class ClientWorkThread extends Thread {

    	  private final int ClientID;
          private Socket mmSocket;
          private InputStream mmInStream = null;
          private OutputStream mmOutStream = null;
          
          private InputStreamReader mStreamReader = null;
          private BufferedReader mReader = null;
          
  		  /*****************************************************************************************/
          public ClientWorkThread(Socket Socket, int ClientID) {mmSocket = Socket;
          
          	// Runs inside clientConnected, which already holds the instance lock, so this
          	// reentrant call sets the state before the thread starts.
          	SetState(STATE_CONNECTED); this.ClientID = ClientID;
      		
          	try {mmInStream = Socket.getInputStream(); mmOutStream = Socket.getOutputStream();
      		} catch (IOException e) { }

          	// The reader objects are only null-checked in run; lines are read from mmInStream
          	// directly.
          	mStreamReader = new InputStreamReader(mmInStream);
          	mReader = new BufferedReader(mStreamReader); 
          } 
     
  		  /*****************************************************************************************/
          public void run() {
        	  
        	  setName("ClientWorkThread");
        
                                                // Keep listening to the InputStream while connected
              while (true) {
            	  
                 try {

                	 while (true) {
                	  
                		 // Cleared before each line, so the shared field is empty whenever this
                		 // thread is waiting for new input.
                		 mReadLine = "";
                		  
                		 AppShared.gDataProcessing = true;
                	 
                		 if (mReader == null) break;
                		 if (mStreamReader == null) break;
                		 if (mmInStream == null) break;
                	
                		 mStringBuilder = new StringBuilder();
                	
                		 int Data = 0;
                	
                		 do {
                			 // Same byte-by-byte CRLF framing as in ConnectedThread.
                			 Data = mmInStream.read();

                			 if (Data == -1) throw new IOException("Connection closed by the client");
                        
                			 mStringBuilder.append((char)Data);
                    	
                			 mReadLine = mStringBuilder.toString();
        			
                			 while (!mReadLine.endsWith(MSG_TERMINATOR)) {

                				 Data = mmInStream.read();
                            
                				 if (Data == -1) throw new IOException("Connection closed by the client");
                    		
                				 mStringBuilder.append((char)Data);
                				 mReadLine = mStringBuilder.toString();
                			 }
                		 } while (!mReadLine.endsWith(MSG_TERMINATOR));
                    	
                		 mReadLine = mReadLine.trim();
                    		
                		 // Lines from the client are read and trimmed but not passed on; end of
                		 // stream raises an IOException, which is how a closed client is noticed.
                		 if (mReadLine == null || mReadLine == "" || mReadLine.length() < 1) { mReadLine = ""; continue; }
                    	
                		 mBuffer = new byte[mBufferSize];
                	 }

            		AppShared.gDataProcessing = false;
            		
                    // Reached only when a null check breaks the inner loop, and then reported as a
                    // loss whatever the mode flag holds.
                    connectionLost();
                    return;
                    
                } catch (IOException e) {
                    
                	// As in ConnectedThread, the loss is reported only while the mode flag is 2.
                	if (2 == AppShared.gConnectionMode) { 
                		RemoveClients(ClientID);
                		connectionLost();
                	}
                	return;
                	
                } catch (NumberFormatException e) 
                {
                	// Other exceptions drop the client record and restart the read loop on the
                	// same socket.
                	RemoveClients(ClientID);
                    e.printStackTrace();      		
                } catch (Exception e) 
                {
                	RemoveClients(ClientID);
                    e.printStackTrace();
                }
              }
  		  }
 
  		  /*****************************************************************************************/
          public void write(byte[] buffer, int offset, int length, boolean WriteDone) {
        	  // The last flag is ignored; any failure, including a stream already cleared by
        	  // cancel, leads to cancel.
        	  try {mmOutStream.write(buffer,offset,length);mmOutStream.flush();
        	  } catch (Exception e) {cancel();}
          }
          
		  /*****************************************************************************************/
          public void write(byte[] buffer, int offset, int length) {
        	  try {mmOutStream.write(buffer,offset,length);mmOutStream.flush();
        	  } catch (Exception e) {cancel();}
          }
            
		  /*****************************************************************************************/
          public void write(byte[] buffer) {
        	  try {mmOutStream.write(buffer);mmOutStream.flush();
        	  } catch (Exception e) {cancel();}
          }
           
		  /*****************************************************************************************/
          public void cancel() {
              
        	  try {
        		  
        		  // Runs first, so the client record is dropped even if closing a stream throws.
        		  RemoveClients(ClientID);
        		  
                  if (mmInStream != null) {mmInStream.close(); mmInStream = null;}
                  
                  if (mmOutStream != null) {mmOutStream.close();mmOutStream = null;}
                  
                  if (mmSocket != null) {mmSocket.close();mmSocket = null;}
        		  
          	   // Cancelling the client also closes and clears the server socket, so ServerStart
          	   // must run again before another client can be accepted.
          	   if (mServerSocket != null) {

              	  try { if (!mServerSocket.isClosed()) {mServerSocket.close();}} catch (Exception e) { }
              	  mServerSocket = null;
              	  System.gc();
                }
        		  
        	  }catch (IOException e) { }
          }
    }
    
	/*****************************************************************************************/
	private static final String MSG_TERMINATOR = "\r\n";
  
}
