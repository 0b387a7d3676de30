package com.velleren.cameraremote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameraremote.soundprocess.AudioPlayer;
import com.velleren.cameraremote.util.UriUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An instance made by the package-private constructor reports its link as mode 1, while one made
 * by the public constructor keeps mode 2. Static fields such as DataLastReceived and
 * autoFeedHandler are shared by all instances.
 */
public class WifiServiceSync {

	/**
	 * Address and port the AcceptThread binds to. ServerStart and the ConnectThread constructor
	 * both store into them, and EnsureListeningStatus and the one-argument ServerStart reuse
	 * whatever was stored last.
	 */
	public String TcpAddress; 
    /**
     * Kept from the last ServerStart whose deviceName was not null; a null name leaves it
     * unchanged.
     */
    public String DeviceName; 
    public int TcpPort;
	/**
	 * Thread references. ServerStart, clientConnected and connected cancel and clear the old
	 * ClientWorkThread, AcceptThread or ConnectedThread before storing a new one, and the stop
	 * methods cancel all four.
	 */
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private ClientWorkThread mClientWorkThread;
	/**
	 * Receives connection events in mode 3: what 2 with state 3 on connect, and what equal to
	 * mConnectionMode with state 0 on loss. It may stay null.
	 */
	private Handler syncHandler;
	/**
	 * Reset to -100 after each connect. A peer request of -100 or -101 overwrites it, and while it
	 * is -101 with AppShared.gAppMode 2, every outer write and writeClient returns without
	 * sending.
	 */
	public int SyncConnectionMode=-100;
    /**
     * Bytes of the last FILEPREVIEWCONTENT payload, or null when its header could not be parsed;
     * the stop methods clear it along with the other payload fields.
     */
    public byte[] mPreviewData;
    public Bitmap mPreviewImage;
    public byte[] mFileData;
    /**
     * The last folder list payload and the file count from its header. The list is also published
     * in AppShared.gFolderFileListData and is null after a failed list.
     */
    public byte[] mRemoteFileListData;
    public int mRemotefileListCount=0;
    public int mFileReceiveResult;
	/**
	 * 0 idle, 1 listening or after a failed or lost link, 2 connecting, 3 connected; only 3 lets
	 * the outer write methods send.
	 */
	private int mState;
	/**
	 * Copy of AppShared.IsSyncRemoteMode taken at each ServerStart and connect. Either it or
	 * gConnectionMode 2 must hold for those calls to do anything.
	 */
	private boolean fromSyncMode=false;
	/**
	 * Targets for the private send helpers: btHandler gets state, toast and result messages,
	 * stHandler gets settings messages, cmHandler gets frame requests, and fiHandler gets
	 * file-folder requests.
	 */
	private Handler btHandler;
	private Handler cmHandler;
	private Handler stHandler;
	private Handler fiHandler;
	private int mAppMode;
	private int mConnectionMode=2;	// 1 Bluetooth (the link of a BluetoothServiceSync), 2 Wi-Fi
	/**
	 * 64 KiB: the size of buffer, and so the largest chunk PrepareFileData asks for in one read.
	 */
	private final int mBufferSize=1024*64;
	private ServerSocket mmServerSocket;
	/**
	 * Scratch buffer, reallocated after each handled line; PrepareFileData fills it chunk by chunk
	 * while copying a file.
	 */
	private byte[] buffer=new byte[mBufferSize];
	/**
	 * Fields of the current line split on ":::", with the keyword at index 0, so "ZOOMRESULT:::3"
	 * gives {"ZOOMRESULT", "3"}.
	 */
	private String[] msgs;	
	/**
	 * Collects the bytes of the line being read; each read loop starts a fresh one.
	 */
	private StringBuilder sb = new StringBuilder();
	private String msg="";	// parse state of this link: several links parse at once in the sync remote
	/**
	 * dataLength is the payload byte count from the last header. Because it is a field, a header
	 * whose count does not parse leaves the previous count in place for GetPreviewImageData.
	 */
	private int dataLength,bytes;
	/**
	 * Time of the last line, busy keepalive, connect or stop. It is static, so every instance
	 * updates the same clock.
	 */
	public static long DataLastReceived=System.currentTimeMillis();
	/**
	 * Numeric command parsed from a ClientWorkThread line that matched none of the keyword
	 * branches.
	 */
	private int request;
	private static long GcTime=System.currentTimeMillis();
	
    /**
     * Started by the public constructor outside sync remote mode; stop stops and drops it, while
     * stopClient only stops it.
     */
    private AppShared.DataTimerClass mDataTimer;
  	
	/**
	 * Sets the handler that receives the mode-3 connect and loss messages; while it is null those
	 * messages are skipped.
	 */
	public void SetSyncHandler(Handler handler){
		syncHandler=handler;
	}
	
	/**
	 * Sends number message to cmHandler with arg1 1, arg2 0 and the bundle as data. It is
	 * delivered after interval milliseconds when interval is above 0 and at once otherwise; with
	 * no handler the message is dropped.
	 */
	private synchronized void sendCameraHandlerMessage(int message, int interval, Bundle bundleMessage) {
		if (cmHandler==null){
			return;
		}else{
			Message msg = cmHandler.obtainMessage(message, 1, 0);
			if (bundleMessage!=null){
				msg.setData(bundleMessage);
			}
			if (interval>0){
				cmHandler.sendMessageDelayed(msg,interval);
			}else{
				cmHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Same as the camera helper but for stHandler. ClientWorkThread passes an interval of 20, so
	 * each forwarded setting reaches the handler about 20 ms later.
	 */
	private synchronized void sendSettingsHandlerMessage(int message, int interval, Bundle bundleMessage) {
		if (stHandler==null){
			return;
		}else{
			Message msg = stHandler.obtainMessage(message, 1, 0);
			if (bundleMessage!=null){
				msg.setData(bundleMessage);
			}
			if (interval>0){
				stHandler.sendMessageDelayed(msg,interval);
			}else{
				stHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Same pattern for btHandler, which receives connection state (1), toasts (5), the peer
	 * address (6) and the mode-3 results.
	 */
	private synchronized void sendBluetoothHandlerMessage(int message, int interval, Bundle bundleMessage) {
		if (btHandler==null){
			return;
		}else{
			Message msg = btHandler.obtainMessage(message, 1, 0);			
			if (bundleMessage!=null){
				msg.setData(bundleMessage);
			}
			if (interval>0){
				btHandler.sendMessageDelayed(msg,interval);
			}else{
				btHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Same pattern for fiHandler, but with no null check, so fiHandler must be set before a
	 * ClientWorkThread forwards a file request.
	 */
	private synchronized void sendFileFolderHandlerMessage(int message, int interval, Bundle bundleMessage) {
		Message msg = fiHandler.obtainMessage(message, 1, 0);			
		if (bundleMessage!=null){
			msg.setData(bundleMessage);
		}
		if (interval>0){
			fiHandler.sendMessageDelayed(msg,interval);
		}else{
			fiHandler.sendMessage(msg);
		}
	}
	
	public WifiServiceSync(Context context, Handler btHandler, Handler stHandler,Handler cmHandler,Handler fiHandler, int appMode) {
		// Does nothing unless the app is on Wi-Fi (gConnectionMode 2) or in sync remote mode;
		// otherwise every handler stays null and mState keeps its default.
		if (AppShared.gConnectionMode!=2 && !AppShared.IsSyncRemoteMode){			
			return; 
		}
		mState = 0;
		this.btHandler = btHandler; 
		this.cmHandler = cmHandler;
		this.stHandler = stHandler;
		this.fiHandler = fiHandler;	
		mAppMode = appMode;
		// A data timer is started only outside sync remote mode; stop and stopClient stop it under
		// the same condition.
		if (!AppShared.IsSyncRemoteMode){
			mDataTimer=AppShared.GetNewDataTimer();
			mDataTimer.Start();
		}
	}

	// The link of a BluetoothServiceSync: the same parsing, reported as connection mode 1
	WifiServiceSync(Handler btHandler, Handler stHandler,Handler cmHandler,Handler fiHandler, int appMode) {
		// This path skips the Wi-Fi gate and the data timer, and mState stays 0 until
		// SetConnectionState is called.
		EnsureHandlersStatus(btHandler, stHandler, cmHandler, fiHandler, appMode);
		mConnectionMode = 1;
	}

	// Runs the parsing thread of mAppMode on the streams of a Bluetooth socket
	synchronized void streamConnected(InputStream inStream, OutputStream outStream) {
		// Mode 2 gets a ClientWorkThread with ClientID 0 and no socket; other modes get a
		// ConnectedThread. mState is not changed here, so writes wait until state 3 is set through
		// SetConnectionState.
		if (mAppMode == 2) {
			mClientWorkThread = new ClientWorkThread(inStream, outStream);
			mClientWorkThread.start();
		} else {
			mConnectedThread = new ConnectedThread(inStream, outStream);
			mConnectedThread.start();
		}
		// Resets the peer's sync request and the receive clock for the new link, as connected and
		// clientConnected do.
		SyncConnectionMode=-100;
		DataLastReceived=System.currentTimeMillis();
	}
	

	private synchronized void setState(int state) {
		mState = state;		
		// Only the connected state is passed to the Handler so the UI Activity can update
		Bundle bundleMessage = new Bundle();
		bundleMessage.putInt("state", state);
		// The mode is always reported as 2 here, also for a Bluetooth link; connectionLost sends
		// its own state message carrying mConnectionMode.
		bundleMessage.putInt("mode", 2);		
		if (state==3){
			sendBluetoothHandlerMessage(1, 0, bundleMessage);
		}
	}

	/**
	 * Sets the state without taking the monitor and without notifying any handler; setting 3 opens
	 * the write methods.
	 */
	public void SetConnectionState(int state){
		mState = state;
	}
	
	public synchronized int getState() {
		return mState;
	}
	
    /**
     * what codes of autoFeedHandler. PAUSE only clears AutoFeed, STOP also turns the preview
     * status off, and RESTART turns both back on.
     */
    private static final int MESSAGE_AUTOFEED_PREVIEW = 0;
    private static final int MESSAGE_AUTOFEED_PAUSE = 1;
    private static final int MESSAGE_AUTOFEED_STOP = 2;
    private static final int MESSAGE_AUTOFEED_RESTART = 3;
    
	/**
	 * Static handler built with the no-argument constructor, so it runs on the looper of the
	 * thread that first loads this class. PREVIEW asks for a frame with code 13 only while
	 * AutoFeed is set. That is why command branches clear AutoFeed at once as well as posting
	 * PAUSE: a PREVIEW already queued then does nothing.
	 */
	public static final Handler autoFeedHandler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		    switch (msg.what) {
		        case MESSAGE_AUTOFEED_PREVIEW:
		          if (MyCameraPreview.AutoFeed){
		        	  MyCameraPreview.RequestPreviewFrame(13);
		          }
		          break;
		        case MESSAGE_AUTOFEED_PAUSE:
		        	MyCameraPreview.AutoFeed=false;
		          break;
		        case MESSAGE_AUTOFEED_STOP:
		        	AppCameraMode.SetCameraPreviewStatus(false);
		        	MyCameraPreview.AutoFeed=false;
		          break;
		        case MESSAGE_AUTOFEED_RESTART:
		        	AppCameraMode.SetCameraPreviewStatus(true);
		        	MyCameraPreview.AutoFeed=true;
		          break;
		    }
		  }
	};
	
	public void ServerStart(String deviceName) {
		// Restarts listening with the stored port and address.
		ServerStart(TcpPort,TcpAddress,deviceName);
	}
	
	public void ServerStart(String deviceName, Handler btHandler, Handler stHandler,Handler cmHandler,Handler fiHandler, int appMode) {
		// Replaces the handlers and app mode, then listens on the stored port and address.
		this.btHandler = btHandler; 
		this.cmHandler = cmHandler;
		this.stHandler = stHandler;
		this.fiHandler = fiHandler;
		mAppMode = appMode;
		ServerStart(TcpPort,TcpAddress, deviceName);
	}
	
	/**
	 * Stores the endpoint, cancels any client thread and listener, and starts a new AcceptThread,
	 * whose constructor binds the server socket on this calling thread. State 1 is set, but since
	 * setState forwards only state 3, no handler hears of it.
	 */
	public synchronized void ServerStart(int port,String ipAddress, String deviceName) {
		try {
			fromSyncMode = AppShared.IsSyncRemoteMode;	// the same gate as the constructor
		} catch (Exception exxx) {				
				exxx.printStackTrace();
		}
		if (fromSyncMode || AppShared.gConnectionMode == 2) {
			TcpPort=port;
			TcpAddress=ipAddress;
			if(deviceName!=null){
				DeviceName=deviceName;
			}
			// Cancelling the ClientWorkThread also closes the shared server socket, and the
			// AcceptThread cancel closes it if still open, so the port is released before the new
			// AcceptThread binds it.
			if (mClientWorkThread != null) {
				mClientWorkThread.cancel();
				mClientWorkThread = null;
			}
			if (mAcceptThread != null) {
				mAcceptThread.cancel();
				mAcceptThread = null;
			}
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();		
			setState(1);
		}
	}
	
	/**
	 * Swaps the handlers and app mode on a live link. The running threads read these fields on
	 * every message, so the change takes effect at once.
	 */
	public synchronized void EnsureHandlersStatus(Handler btHandler, Handler stHandler,Handler cmHandler,Handler fiHandler, int appMode){
		this.btHandler = btHandler; 
		this.cmHandler = cmHandler;
		this.stHandler = stHandler;
		this.fiHandler = fiHandler;
		mAppMode = appMode;
	}
	
    /**
     * In state 3 this restarts listening, which cancels the connected ClientWorkThread. In any
     * other state it starts listening only when no AcceptThread exists. The null name keeps
     * DeviceName.
     */
    public synchronized void EnsureListeningStatus(){
	  	 if ((getState())==3){
	  		ServerStart(TcpPort,TcpAddress,null);
	  	 }else{
	  		 if (mAcceptThread == null) {
		  		 ServerStart(TcpPort,TcpAddress,null);
	  		 }
	  	 }
    }
    
	/**
	 * Called from AcceptThread.run for each accepted socket. Cancelling the AcceptThread closes
	 * the server socket, so after the first client its accept loop ends, and no second client is
	 * taken until ServerStart runs again.
	 */
	public synchronized void clientConnected(Socket socket,int clientID) {	
		AppShared.gConnectionMode=2;
		if (mClientWorkThread != null) {
			mClientWorkThread.cancel();
			mClientWorkThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		// The ClientWorkThread constructor already sets state 3, so the connected-state message
		// reaches btHandler before the address message below.
		mClientWorkThread = new ClientWorkThread(socket,clientID);
		mClientWorkThread.start();

		Bundle bundle = new Bundle();
		bundle.putString("wifi_name", socket.getInetAddress().getHostAddress());
		sendBluetoothHandlerMessage(6, 0, bundle);
		SyncConnectionMode=-100;
		DataLastReceived=System.currentTimeMillis();
		setState(3);		
		// In mode 2 btHandler therefore receives state 3 twice: once from setState and once here.
		if (mAppMode == 2) {
			Bundle bundleMessage = new Bundle();
			bundleMessage.putInt("state", 3);
			bundleMessage.putInt("mode", 2);		
			sendBluetoothHandlerMessage(1, 0, bundleMessage);
		}else if (mAppMode == 3) {
			// In mode 3 the text "13\r\n" goes out through the ClientWorkThread; on a
			// ClientWorkThread peer, request 13 turns auto-feed on.
			String msg=String.valueOf(13)+"\r\n";
			byte[] send=msg.getBytes();
			write(send, 0, send.length);
		}
		
	}

	/**
	 * Acts only in sync mode or on Wi-Fi. A running ConnectThread is cancelled only while the
	 * state is 2, but the ConnectedThread is always replaced. The socket is opened on the new
	 * thread, and state 2 reaches no handler.
	 */
	public synchronized void connect(String address, int port) {
		try {
			fromSyncMode = AppShared.IsSyncRemoteMode;	// the same gate as the constructor
		} catch (Exception exxx) {				
				exxx.printStackTrace();
		}
		if (fromSyncMode || AppShared.gConnectionMode == 2) {	
			if (mState==2){
				if (mConnectThread!=null){
					mConnectThread.cancel();
					mConnectThread=null;
				}
			}
			if (mConnectedThread != null) {
				mConnectedThread.cancel();
				mConnectedThread = null;
			}
			mConnectThread = new ConnectThread(address,port);
			mConnectThread.start();
			setState(2);
		}
	}
	
	public synchronized void connected(Socket socket) {
		// Called by ConnectThread.run after it has cleared mConnectThread, so the cancel below
		// does not close the socket passed in.
		AppShared.gConnectionMode=2;
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Bundle bundle = new Bundle();
		bundle.putString("wifi_name", socket.getInetAddress().getHostAddress());
		sendBluetoothHandlerMessage(6, 0, bundle);
		SyncConnectionMode=-100;
		DataLastReceived=System.currentTimeMillis();
		setState(3);		
		if (mAppMode == 2) {
			Bundle bundleMessage = new Bundle();
			bundleMessage.putInt("state", 3);
			bundleMessage.putInt("mode", 2);		
			sendBluetoothHandlerMessage(1, 0, bundleMessage);
		}else if (mAppMode == 3) {
			// Mode 3 sends request 13 through the ConnectedThread; a ClientWorkThread peer answers
			// it by turning on its auto-feed.
			String msg=String.valueOf(13)+"\r\n";
			byte[] send=msg.getBytes();
			writeClient(send, 0, send.length);	
			
			// The sync handler gets what 2 with state 3 and extra 2, the Wi-Fi code, just as
			// connectionLost sends mConnectionMode on loss.
			if (syncHandler!=null){
				Bundle bundleMessage = new Bundle();
				bundleMessage.putInt("state", 3);
				bundleMessage.putInt("extra", 2);		
				Message m=syncHandler.obtainMessage(2);
				m.setData(bundleMessage);
				syncHandler.sendMessage(m);
			}	
		}
	}

	/**
	 * Full teardown: AutoFeed is cleared so no new frame is requested, state 0 is set, the data
	 * timer is stopped and dropped, and btHandler gets state 0 in mode 2. Then every thread is
	 * cancelled and the payload fields are released. ConnectedThread.cancel calls stopClient in
	 * turn, which re-enters this monitor on the same thread and so does not block.
	 */
	public synchronized void stop() {
		try{
			MyCameraPreview.AutoFeed=false;			
		}catch (Exception exxx){
			
		}
		setState(0);
		if (!AppShared.IsSyncRemoteMode){
			 if (mDataTimer!=null){
				 mDataTimer.Stop();
				 mDataTimer=null;
			 }	
		}
		DataLastReceived=System.currentTimeMillis();
		Bundle bundle = new Bundle();
		bundle.putInt("state", 0);
		bundle.putInt("mode", 2);		
		sendBluetoothHandlerMessage(1, 0, bundle);
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mClientWorkThread != null) {
			mClientWorkThread.cancel();
			mClientWorkThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		msgs = null;
		mPreviewData=null;
		mFileData=null;
		mRemoteFileListData=null;
		mPreviewImage=null;
		System.gc();
	}

	/**
	 * Like stop, but the data timer is only stopped, not dropped, and DataLastReceived is left
	 * unchanged.
	 */
	public synchronized void stopClient() {
		try{
			MyCameraPreview.AutoFeed=false;			
		}catch (Exception exxx){
			
		}
		setState(0);
		if (!AppShared.IsSyncRemoteMode){
			 if (mDataTimer!=null){
				 mDataTimer.Stop();
			 }	
		}		
		Bundle bundle = new Bundle();
		bundle.putInt("state", 0);
		bundle.putInt("mode", 2);		
		sendBluetoothHandlerMessage(1, 0, bundle);
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mClientWorkThread != null) {
			mClientWorkThread.cancel();
			mClientWorkThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		msgs = null;
		mPreviewData=null;
		mFileData=null;
		mRemoteFileListData=null;
		mPreviewImage=null;
		System.gc();
	}
	
	/**
	 * Cancels all threads without touching mState or the handlers. A ConnectedThread that owns a
	 * socket still calls stopClient from its cancel, so state 0 is reported in that case.
	 */
	public synchronized void stopKeepState() {	
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mClientWorkThread != null) {
			mClientWorkThread.cancel();
			mClientWorkThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}	
	}
	
	/**
	 * Requests to the peer through the ConnectedThread, one decimal code per CRLF line: 21 pause,
	 * 13 start or refresh, 16 stop, 200001 close. A ClientWorkThread peer maps 21 to PAUSE, 16 to
	 * STOP and 200001 to cancelling its link.
	 */
	public void pauseCameraRequest() {
		String msg=String.valueOf(21)+"\r\n";
		byte[] send=msg.getBytes();
		writeClient(send, 0,send.length);
	}
	
	public void refreshCameraRequest() {
		String msg=String.valueOf(13)+"\r\n";
		byte[] send=msg.getBytes();
		writeClient(send, 0,send.length);
	}
	
	public void stopCameraRequest() {
		String msg=String.valueOf(16)+"\r\n";
		byte[] send=msg.getBytes();
		writeClient(send, 0,send.length);
	}
	
	public void closeSocketRequest() {
		String msg=String.valueOf(200001)+"\r\n";
		byte[] send=msg.getBytes();
		writeClient(send, 0,send.length);
	}
	
	/**
	 * Sends any code; a ClientWorkThread peer stores -100 and -101 in its SyncConnectionMode.
	 */
	public void setCameraSyncMode(int code) {
		String msg=String.valueOf(code)+"\r\n";
		byte[] send=msg.getBytes();
		writeClient(send, 0,send.length);
	}
	
	/**
	 * The same 21, 13 and 16 codes, sent through the ClientWorkThread instead.
	 */
	public void pauseCamera() {
		String msg=String.valueOf(21)+"\r\n";
		byte[] send=msg.getBytes();
		write(send, 0,send.length);
	}
	
	public void refreshCamera() {
		String msg=String.valueOf(13)+"\r\n";
		byte[] send=msg.getBytes();
		write(send, 0,send.length);
	}
	
	public void stopCamera() {
		String msg=String.valueOf(16)+"\r\n";
		byte[] send=msg.getBytes();
		write(send, 0,send.length);
	}
	/**
	 * Write to the ClientWorkThread in an unsynchronized manner
	 *
	 * @param out The bytes to write
	 * @see ClientWorkThread#write(byte[])
	 */
	public void write(byte[] out) {
		// The mute rule is checked first. The thread reference is then copied under the monitor
		// and written to outside it, so a blocking socket write does not hold the monitor.
		if ( SyncConnectionMode==-101 && AppShared.gAppMode==2) return;
		ClientWorkThread r;
		synchronized (this) {
			if (mState != 3)
				return;
			r = mClientWorkThread;
		}
		r.write(out);
	}
	
	public void write(byte[] out, int offset, int count) {
		if ( SyncConnectionMode==-101 && AppShared.gAppMode==2) return;
		ClientWorkThread r;
		synchronized (this) {
			if (mState != 3)
				return;
			r = mClientWorkThread;
		}
		r.write(out,offset,count);
	}
	
	/**
	 * requestNext makes ClientWorkThread.write schedule the next PREVIEW after PreviewFrameRate
	 * milliseconds.
	 */
	public void write(byte[] out, int offset, int count, boolean requestNext) {
		if ( SyncConnectionMode==-101 && AppShared.gAppMode==2) return;
		ClientWorkThread r;
		synchronized (this) {
			if (mState != 3)
				return;
			r = mClientWorkThread;
		}
		r.write(out,offset,count,requestNext);
	}
	
	/**
	 * The writeClient variants mirror write but target the ConnectedThread.
	 */
	public void writeClient(byte[] out) {
		if ( SyncConnectionMode==-101 && AppShared.gAppMode==2) return;
		ConnectedThread r;
		synchronized (this) {
			if (mState != 3)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}
	
	public void writeClient(byte[] out, int offset, int count) {
		if ( SyncConnectionMode==-101 && AppShared.gAppMode==2) return;
		ConnectedThread r;
		synchronized (this) {
			if (mState != 3)
				return;
			r = mConnectedThread;
		}
		r.write(out,offset,count);
	}
	
	/**
	 * With requestNext, the ConnectedThread posts camera message 13 to cmHandler, delayed by
	 * PreviewFrameRate milliseconds.
	 */
	public void writeClient(byte[] out, int offset, int count, boolean requestNext) {
		if ( SyncConnectionMode==-101 && AppShared.gAppMode==2) return;
		ConnectedThread r;
		synchronized (this) {
			if (mState != 3)
				return;
			r = mConnectedThread;
		}
		r.write(out,offset,count,requestNext);
	}
	
	private synchronized void connectionFailed() {
		Bundle bundle = new Bundle();
		// Runs on the ConnectThread after a failed socket open. It sends a toast through
		// btHandler, then sets state 1, which setState does not forward.
		bundle.putString("toast", "Unable to connect device");
		sendBluetoothHandlerMessage(5, 0, bundle);
		WifiServiceSync.this.setState(1);
		// the link is not up: the screen hears it as a Wi-Fi link that is down
		Bundle bundleState = new Bundle();
		bundleState.putInt("state", 0);
		bundleState.putInt("mode", 2);
		sendBluetoothHandlerMessage(1, 0, bundleState);
	}

	/**
	 * Reports the end of a link: a toast naming Bluetooth or Wifi from mConnectionMode, state 1,
	 * and a state 0 message tagged with mConnectionMode. Outside app mode 2, the sync handler gets
	 * what equal to mConnectionMode, so 1 for Bluetooth and 2 for Wi-Fi. Last, the camera screen
	 * restarts in global app mode 2, and the remote screen restarts in mode 3 unless the remote
	 * target is the sync one.
	 */
	private synchronized void connectionLost() {
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Device("+(mConnectionMode==1 ? "Bluetooth" : "Wifi")+") connection was lost");
		sendBluetoothHandlerMessage(5, 0, bundle);
		WifiServiceSync.this.setState(1);
		Bundle bundleState = new Bundle();
		bundleState.putInt("state", 0);
		bundleState.putInt("mode", mConnectionMode);		
		sendBluetoothHandlerMessage(1, 0, bundleState);
		if (mAppMode != 2) {			
			if (syncHandler!=null){
				Bundle syncState = new Bundle();
				syncState.putInt("state", 0);
				syncState.putInt("extra", mConnectionMode);		
				Message m=syncHandler.obtainMessage(mConnectionMode);
				m.setData(syncState);
				syncHandler.sendMessage(m);
			}	
		}		
		
		if (AppShared.gAppMode == 2){
			AppCameraMode.RestartActivity();
		}else if (AppShared.gAppMode == 3 && AppHandlers.RemoteTarget!=AppHandlers.TARGET_SYNC){
			AppRemoteMode.RestartActivity();		
		}
	}

	/**
	 * Opens the client socket off the caller's thread; the constructor also stores the endpoint in
	 * TcpAddress and TcpPort.
	 */
	private class ConnectThread extends Thread {

		private Socket mmSocket=null;
		private String mAddress = "";
		private int mPort=0;

		public ConnectThread(String address, int port) {
			try {
				mAddress = address ;
				mPort=port;
				TcpAddress = address ;
				TcpPort=port;
			} catch (Exception eee) {}
		}

		public void run() {
			setName("ConnectThread");
			try {
				// Blocks until the connection is made or refused.
				mmSocket = new Socket(mAddress, mPort); 
			} catch (IOException e) {
				// On failure, only connectionFailed reports it and the thread ends.
				WifiServiceSync.this.connectionFailed();
				try {
					if (mmSocket!=null){
						mmSocket.close();	
						mmSocket=null;
					}
				} catch (IOException e2) {}
				return;
			}
			// Cleared under the monitor before connected runs, because connected cancels any
			// mConnectThread, and that cancel would close this very socket.
			synchronized (WifiServiceSync.this) {
				mConnectThread = null;
			}
			AppShared.gConnectionMode=2;
			connected(mmSocket);
		}

		/**
		 * Has effect only after the socket is open; before that, mmSocket is null.
		 */
		public void cancel() {
			try { 
				if (mmSocket!=null){
					if (!mmSocket.isInputShutdown())
					mmSocket.shutdownInput();
					if (!mmSocket.isOutputShutdown())
					mmSocket.shutdownOutput();
					mmSocket.close();	
					mmSocket=null;
				}
			} catch (IOException e) { }
		}
	}

	/**
	 * Mode-3 reader: turns each result line from the peer into a handler message, and reads any
	 * binary payload the line announces directly after it.
	 */
	private class ConnectedThread extends Thread {
		private Socket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private byte[] soundData=null,data=null;
		private int previewWidth;
		private int previewHeight;
		private int soundDataLength;
		public ConnectedThread(Socket socket) {
		
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
			}
		}

		/**
		 * Stream-only form for a Bluetooth link. mmSocket stays null, so run skips its socket
		 * checks and cancel does nothing.
		 */
		public ConnectedThread(InputStream inStream, OutputStream outStream) {
			mmInStream = inStream;
			mmOutStream = outStream;
		}
		
		public void run() {
			int b;
			while (true) {
				try {
					// Marks a line in progress in the shared AppShared flag; the flag is cleared
					// after each line.
					AppShared.gDataProcessing=true;
					// A closed socket ends the thread here, without the connectionLost report at
					// the bottom.
					if (mmInStream == null || (mmSocket!=null && (!mmSocket.isConnected() || mmSocket.isClosed()))) {
						AppShared.gDataProcessing=false;
						return;
					}					
					// Reads one byte at a time from the raw stream until the text ends with CRLF.
					// No buffered reader is used, so payload bytes that follow a header stay in
					// the stream for the payload readers. Each byte becomes one char, so bytes
					// 'O','K','\r','\n' give "OK\r\n".
					sb=new StringBuilder();
					while ((b=mmInStream.read())!=-1){					
						sb.append((char)b);
						msg = sb.toString();
						if (!msg.endsWith("\r\n")){						
							while ((b=mmInStream.read())!=-1){						
								sb.append((char)b);
								msg = sb.toString();
								if (msg.endsWith("\r\n")){
									break;
								}
							}
						}	
						if (msg.endsWith("\r\n")){
							break;
						}
					}
					if (b==-1) throw new IOException("End of stream");	// the peer closed the link
					// Empty lines are the CRLF keepalives and acknowledgements the peer sends
					// during transfers, and are skipped.
					msg = msg.trim();
					if (msg.length()<1) {
						msg="";
						continue;
					}
					// "busy" in any letter case refreshes the clock; in sync remote mode it is
					// also echoed back.
					if (msg.length()==4 && msg.equalsIgnoreCase("busy")){
						DataLastReceived=System.currentTimeMillis();
						if (AppShared.IsSyncRemoteMode){
							writeClient("busy\r\n".getBytes());
						}
						continue;
					}
					// Only mode 3 interprets lines. In other modes a line is read and dropped, and
					// the clock is not refreshed.
					if (mAppMode == 3) {
						// Header DATASTART:::length:::width:::height[:::compressed], followed by
						// length bytes of frame.
						if (msg.startsWith("DATASTART")){
							GetPreviewImageData(msg);
							msg="";
						} else if (msg.startsWith("SOUNDDATA")){
							GetSoundData(msg);
							msg="";
						} else if (msg.startsWith("BATTERYDISK")){
							// BATTERYDISK:::int:::int:::bool. A field that fails to parse keeps
							// its default of 0, 0 or false; a missing field throws, and the outer
							// catch drops the line. The message goes out with a 1 ms delay.
							msgs = msg.trim().split(":::");
							int result=0;
							int result2=0;
							boolean result3=false;
							try {
								result = Integer.parseInt(msgs[1]);
								result2 = Integer.parseInt(msgs[2]);
								result3 = Boolean.parseBoolean(msgs[3]);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
							msg="";
							Bundle bundleMessage = new Bundle();
							bundleMessage.putInt("result", result);
							bundleMessage.putInt("result2", result2);
							bundleMessage.putBoolean("result3", result3);
							sendBluetoothHandlerMessage(2104, 1, bundleMessage);
						} else if (msg.startsWith("PHOTORESULT")){
							// A first field that is not a number leaves the photo result at 12.
							msgs = msg.trim().split(":::");
							int result=12;
							try {
								result = Integer.parseInt(msgs[1]);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
							msg="";
							Bundle bundleMessage = new Bundle();
							bundleMessage.putInt("result", result);
							sendBluetoothHandlerMessage(14, 0, bundleMessage);
						} else if (msg.startsWith("VIDEORESULT")){
							// The second number is read only for result 34: "VIDEORESULT:::34:::5"
							// gives 34 and 5, and "VIDEORESULT:::33" gives 33 and -1. A bad first
							// number keeps 33.
							msgs = msg.trim().split(":::");
							int result=33;
							int result2=-1;
							try {
								result = Integer.parseInt(msgs[1]);
								if (result==34){
									result2 = Integer.parseInt(msgs[2]);
								}
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
							msg="";
							Bundle bundleMessage = new Bundle();
							bundleMessage.putInt("result", result);
							bundleMessage.putInt("result2", result2);
							sendBluetoothHandlerMessage(36, 0, bundleMessage);
						} else if (msg.startsWith("FOLDERFILES")){
							// The list payload follows the header; PrepareFileListData reads it,
							// and its result goes out as what 25.
							int result=PrepareFileListData();
							msg="";
							Bundle bundleMessage = new Bundle();
							bundleMessage.putInt("result", result);
							sendBluetoothHandlerMessage(25, 0, bundleMessage);
						} else if (msg.length()>1 && (msg.startsWith("FILERENAME") || msg.startsWith("FILEDELETE"))){
							msgs = msg.trim().split(":::");
							String status=msgs[1];
							int result=1;
							if (status.contains("NOFILE")){
								result=2;
							}else if (!status.contains("SUCCESS")){
								result=3;
							}
							msg="";
							Bundle bundleMessage = new Bundle();
							bundleMessage.putInt("result", result);
							sendBluetoothHandlerMessage(99, 0, bundleMessage);
						} else if (msg.startsWith("FILEPREVIEWCONTENT")){
							if (AppShared.gDataProcessing){
								buffer=new byte[mBufferSize];										
								AppShared.gDataProcessing=false;
							}
							// the JPEG after the header: 1 shown, 2 no file, 3 error
							mPreviewData=GetPreviewData(msg);
							// A failed read returns null and leaves result 2 for a NOFILE header
							// or 3 otherwise; only a payload that decodes to a bitmap turns it
							// into 1.
							int result=msg.contains("NOFILE") ? 2 : 3;
							if (mPreviewData!=null){
								AppHandlers.NewPhotoBitmap=BitmapFactory.decodeByteArray(mPreviewData, 0, mPreviewData.length);
								if (AppHandlers.NewPhotoBitmap!=null) result=1;
							}
							msg="";
							Bundle bundleMessage = new Bundle();
							bundleMessage.putInt("result", result);
							sendBluetoothHandlerMessage(22, 0, bundleMessage);
						} else if (msg.startsWith("FILECONTENT")){
							// The file payload follows the header; PrepareFileData writes it to
							// storage, and its result goes out as what 26.
							int result=PrepareFileData();
							msg="";
							Bundle bundleMessage = new Bundle();
							bundleMessage.putInt("result", result);
							sendBluetoothHandlerMessage(26, 0, bundleMessage);
						} else if (msg.startsWith("SETTINGSRESULT")){
							// The first number is itself the settings message number:
							// "SETTINGSRESULT:::56:::90" sends what 56 with result 90.
							msgs = msg.trim().split(":::");
							try {
								int setting = Integer.parseInt(msgs[1]);
								int value = Integer.parseInt(msgs[2]);
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putInt("result", value);
								sendSettingsHandlerMessage(setting, 0, bundleMessage);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						} else if (msg.startsWith("ZOOMRESULT")){
							// ZOOMRESULT:::n sends the zoom level n as settings message 73.
							msgs = msg.trim().split(":::");
							try {
								int zoom = Integer.parseInt(msgs[1]);
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putInt("result", zoom);
								sendSettingsHandlerMessage(73, 0, bundleMessage);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						} else if (msg.startsWith("ZOOMTOGGLERESULT")){
							msgs = msg.trim().split(":::");
							try {
								// Boolean.parseBoolean gives true only for "true" in any letter
								// case, and false for any other text.
								boolean zoomOn = Boolean.parseBoolean(msgs[1]);
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putBoolean("result", zoomOn);
								sendSettingsHandlerMessage(76, 0, bundleMessage);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						} else if (msg.startsWith("SOUNDTOGGLERESULT") || msg.startsWith("GPSTOGGLERESULT")){
							msgs = msg.trim().split(":::");
							Bundle bundleMessage = new Bundle();
							bundleMessage.putBoolean("result", Boolean.parseBoolean(msgs[1]));
							sendSettingsHandlerMessage(msg.startsWith("SOUND") ? 2000 : 77, 0, bundleMessage);
						} else if (msg.startsWith("GPSSTATUS")){
							msgs = msg.trim().split(":::");
							try {
								// GPSSTATUS:::bool goes to settings message 90.
								boolean gpsOn = Boolean.parseBoolean(msgs[1]);
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putBoolean("result", gpsOn);
								sendSettingsHandlerMessage(90, 0, bundleMessage);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						} else if (msg.startsWith("CAMERASETTINGS")){
							try {
								msgs = msg.trim().split(":::");
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putString("result", msgs[1]);
								sendSettingsHandlerMessage(50, 0, bundleMessage);
							} catch (NumberFormatException nfe) {
								nfe.printStackTrace();
							}
						} else if (msg.startsWith("FOCUSINFO")){
							try {
								msgs = msg.trim().split(":::");
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putString("values", msgs[1]);
								sendSettingsHandlerMessage(2101, 0, bundleMessage);
							} catch (Exception exx) {
								exx.printStackTrace();
							}
						} else if (msg.startsWith("EVINFO")){
							try {
								msgs = msg.trim().split(":::");
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putString("values", msgs[1]);
								sendSettingsHandlerMessage(2100, 0, bundleMessage);
							} catch (Exception exx) {
								exx.printStackTrace();
							}
						} else if (msg.startsWith("COLOREFFECT")){
							try {
								msgs = msg.trim().split(":::");
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putString("values", msgs[1]);
								sendSettingsHandlerMessage(2105, 0, bundleMessage);
							} catch (Exception exx) {
								exx.printStackTrace();
							}
						} else if (msg.startsWith("WIFIINFO")){
							try {
								msgs = msg.trim().split(":::");
								AppShared.gWifiInfoIp = msgs[1];
								AppShared.gWifiInfoPort = Integer.parseInt(msgs[2]);
								msg="";
								Bundle bundleMessage = new Bundle();
								bundleMessage.putString("ip", msgs[1]);
								bundleMessage.putString("port", msgs[2]);
								sendBluetoothHandlerMessage(101, 0, bundleMessage);
							} catch (Exception exx) {
							}
						}
						// Every mode-3 line ends by clearing the parse state, renewing the 64 KiB
						// buffer and refreshing the clock.
						msg="";
						sb=null;
						buffer=new byte[mBufferSize];
						DataLastReceived=System.currentTimeMillis();
					}
					AppShared.gDataProcessing=false;
			}catch (IOException e) {
				break;
			}catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch (Exception exx) {
				exx.printStackTrace();
			}		
		}
			// Loss is reported only while the app's current connection mode matches this link's,
			// so a Bluetooth link closing does not disturb a Wi-Fi session, and the reverse.
			if (AppShared.gConnectionMode==mConnectionMode){
				connectionLost();
			}
		}			
		/**
		 * Reads exactly soundDataLength bytes, with a limit on stalls. Each second spent reading
		 * sends two CRLF keepalives, and the third such second stops the loop, so a 4 s transfer
		 * sends keepalives at about 1, 2 and 3 s and then stops. A length below 1 returns at once,
		 * but the finally block still sends one CRLF.
		 */
		private void GetSoundData(String msgString){
			int sTotal=0;
			int p2soFar=0;
			int p2lenRead;
			long startTime2=System.currentTimeMillis() ;
			try {
				msgs = msgString.trim().split(":::");
				soundDataLength = Integer.parseInt(msgs[1]);
				if (soundDataLength<1) return;
				soundData=new byte[soundDataLength];	
			// Keep looping until all sound data has been read
		        while (p2soFar < soundDataLength) { 
		        	p2lenRead = mmInStream.read(soundData,p2soFar,soundDataLength-p2soFar); 
		            if (p2lenRead <0){
		                throw new IOException("Sound data stream ended prematurely.");
		            }
	                p2soFar += p2lenRead;
		            if (System.currentTimeMillis()-startTime2>1000){
		            	sTotal++;
		            	write("\r\n".getBytes());	
		            	write("\r\n".getBytes());	
		            	startTime2=System.currentTimeMillis() ;
		            	if (sTotal>2){
		            		break;
		            	}
		            }
		        }
	    		// The audio is handed to the player on the main looper, which keeps playback work
	    		// off this reader thread.
	    		Handler handler = new Handler(Looper.getMainLooper());
	    		handler.post(new Runnable() {
	    		     @Override
						public void run() {
	    		    	 AudioPlayer.getInstance().AudioDataReceived(soundData);
	    		     }
	    		});
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			} catch (Exception exx) {
				exx.printStackTrace();
			}finally{
				// no acknowledgement once the retry limit was passed
				if (sTotal<=2){
        			write("\r\n".getBytes());	
				}
			}
		}
		
		/**
		 * Reads one preview frame. It parses size and compression flag, flags a preview size
		 * change, and reads dataLength bytes with the same stall limit as sound. The finally block
		 * then decodes and publishes the frame in AppHandlers; a successful frame is reported to
		 * btHandler as what 9 and acknowledged to the peer with one CRLF.
		 */
		private void GetPreviewImageData(String msgString){
			int sTotal=0;
			int p2soFar=0;
			int p2lenRead;
			long startTime2=System.currentTimeMillis() ;
			try {
				msgs = msgString.trim().split(":::");
				try {
					dataLength = Integer.parseInt(msgs[1]);
					previewWidth = Integer.parseInt(msgs[2]);
					previewHeight = Integer.parseInt(msgs[3]);
					if (msgs.length>4){
						AppShared.CompressData = Boolean.parseBoolean(msgs[4]);
					}else{
						AppShared.CompressData = false;	// a photo thumbnail has no zip field: a plain JPEG
					}
					// A previous 640x480 followed by an 800x600 header sets PreviewSizeChanged
					// true; equal sizes set it false.
					if (previewWidth!=MyCameraPreview.PreviewWidth || previewHeight!=MyCameraPreview.PreviewHeight){
		       			MyCameraPreview.PreviewSizeChanged=true;
					}else{
						MyCameraPreview.PreviewSizeChanged=false;
					}
					MyCameraPreview.PreviewWidth=previewWidth;
	       			MyCameraPreview.PreviewHeight=previewHeight;
				}catch (NumberFormatException nfe) {

				}
				// A bad number in the header keeps the previous dataLength, so this allocates the
				// last frame's size.
				data=new byte[dataLength];		
			// Keep looping until all image data has been read
		        while (p2soFar < dataLength) { 
		        	p2lenRead = mmInStream.read(data,p2soFar,dataLength-p2soFar);
		            if (p2lenRead <0){
		                throw new IOException("Data stream ended prematurely");
		            }
	                p2soFar += p2lenRead;
		            if (System.currentTimeMillis()-startTime2>1000){
		            	sTotal++;
		            	write("\r\n".getBytes());
						write("\r\n".getBytes());
		            	startTime2=System.currentTimeMillis() ;
		            	if (sTotal>2){
		            		break;
		            	}
		            }
		        }
		        AppShared.gDataProcessing=true;
			} catch (Exception exx) {
				exx.printStackTrace();
			} finally {
				AppShared.gDataProcessing=false;
				// The frame is used only when UtilGraphic.checkDataLength accepts it and the read
				// did not pass its third stall second.
				if (data!=null && UtilGraphic.checkDataLength(data,dataLength)){
					if (sTotal<=2){
						// Unzipped only when flagged as compressed and wider than 400 pixels, so a
						// 320-wide frame flagged compressed is decoded as it came.
						if (AppShared.CompressData && previewWidth>400){
							AppHandlers.FrameData = Util.UnzipByteData(data);
						}else{
							AppHandlers.FrameData=data;
						}
						try {
							// A decode exception clears the shared bitmap and returns, so neither
							// what 9 nor an acknowledgement is sent for that frame.
							AppHandlers.NewFrameBitmap = BitmapFactory.decodeByteArray(AppHandlers.FrameData, 0, AppHandlers.FrameData.length);
						}catch (Exception exxx){
							if (AppHandlers.NewFrameBitmap!=null){
								if (!AppHandlers.NewFrameBitmap.isRecycled()){
									AppHandlers.NewFrameBitmap.recycle();
								}
								AppHandlers.NewFrameBitmap=null;
							}
							System.gc();
							return;
						}
						if (AppHandlers.NewFrameBitmap!=null){
							if (AppShared.FlipRemotePreview){
								Util.FlipBitmap(AppHandlers.NewFrameBitmap, true, false);
							}								
							// what 9 tells the screen a new frame waits in
							// AppHandlers.NewFrameBitmap; the CRLF tells the peer the frame
							// arrived.
							sendBluetoothHandlerMessage(9, 0, null);
			        		write("\r\n".getBytes());
						}
					}
				}
			}
		}
		
		/**
		 * Reads a file preview whose header is
		 * FILEPREVIEWCONTENT:::length:::width:::height[:::prefix], and overwrites
		 * MyCameraPreview's preview size. Text after the fourth separator was read along with the
		 * header, so its bytes become the first bytes of the image and the stream supplies the
		 * rest. With length 5000 and a 3-char prefix, 3 bytes are copied and 4997 are read. A
		 * header that does not parse returns null; a stream error returns the array as filled so
		 * far.
		 */
		private byte[] GetPreviewData(String msgString){
			byte[] newImageData=null;
			int p2soFar=0;
			int p2lenRead;
			try {
				msgs = msgString.trim().split(":::");
				try {
					dataLength = Integer.parseInt(msgs[1]);
					MyCameraPreview.PreviewWidth = Integer.parseInt(msgs[2]);
					MyCameraPreview.PreviewHeight = Integer.parseInt(msgs[3]);	
				}catch (NumberFormatException nfe) {
					return null;
				}
				newImageData=new byte[dataLength];
					if (msgs.length>4 && msgs[4].length()>0){
						byte[] data=msgs[4].getBytes();
						int tc=data.length;
						for (int i = 0; i<tc; i++) {
							newImageData[i] = data[i];
						}
						p2soFar = tc;					
					}else if (msgs.length>4){
						int len=msgs[4].length();
					}
	
			// Keep looping until all image data has been read
		        while (p2soFar < dataLength) { 
		        	p2lenRead = mmInStream.read(newImageData,p2soFar,dataLength-p2soFar);
		            if (p2lenRead <0){
		                throw new IOException("Data stream ended prematurely");
		            }
	                p2soFar += p2lenRead;
		        }			
			} catch (Exception exx) {
				exx.printStackTrace();
			}
			return newImageData;
		}
		
		/**
		 * Receives one file with header FILECONTENT:::length[:::name]. It returns 2 for NOFILE, 3
		 * for FILEERROR, more than three fields or a bad length, 0 if parsing throws, and 1 once
		 * all bytes are written. Progress goes through AppShared.FileLength and
		 * FileReceivedLength, and the finally block sets FileReceivedLength to length plus one as
		 * the end mark, for example 1001 for a 1000-byte file.
		 */
		private int PrepareFileData(){
			int result=3;
			String newFileName="";
			String requestedName=new File(AppShared.gFileNameRequested).getName();	// before the header's name replaces it
			
			try {
				dataLength=0;
				msgs = msg.trim().split(":::");
				if (msg.contains("NOFILE")){
					result=2;
					return result;
				}else if (msg.contains("FILEERROR")){
					result=3;
					return result;
				}else if (msgs.length>3){
					result=3;
					return result;
				}else if (msgs.length==3){
					// keep only the name part of the file name sent by the remote side
					newFileName=new File(msgs[2]).getName();
					AppShared.gFileNameRequested=newFileName;
				}
			}catch (Exception exx){
				result=0;
				exx.printStackTrace();
				return result;
			}
			try {
				try {
					dataLength = Integer.parseInt(msgs[1]);
					AppShared.FileLength=dataLength;
					AppShared.FileReceivedLength=0;
					result=0;
				} catch (NumberFormatException nfe) {
					AppShared.FileReceivedLength=dataLength+1;
					result=3;
				}
				if (result==0){
					Bundle bundleMessage = new Bundle();
					bundleMessage.putLong("result", dataLength);
					// what 30 carries the expected length as a long before any byte is read, so
					// the screen can size its progress display.
					sendBluetoothHandlerMessage(30, 0, bundleMessage);					
					boolean userFolderMode=Util.isUserFolderMode();
					String fullPath="";
					OutputStream fos1 = null;
					BufferedOutputStream bos1=null;		
		   			// In user-folder mode, the file is created through the storage access
		   			// framework in the tree's "download" folder under the requested name. Its type
		   			// is video/mp4 when the name ends in mp4, and image otherwise.
		   			if (userFolderMode){
		   				Util.CheckAndCreateUserFolders(AppShared.PrefUserFolder);	

						Uri treeUri = Uri.parse(AppShared.PrefUserFolder);
						DocumentFile pickedDir = DocumentFile.fromTreeUri(AppShared.gContext, treeUri);
						DocumentFile df=pickedDir.findFile("download");
						if (df==null){
							Util.CheckAndCreateAppFolders();
						}
						// A request for "lastphoto" maps to download/lastphoto-<name from header>,
						// so header name IMG_1.jpg gives download/lastphoto-IMG_1.jpg. In this
						// branch the path only decides the broadcast type below.
						if (requestedName.toLowerCase().equals("lastphoto")){
			   				fullPath = AppShared.gRootFolder+ "download/lastphoto-"+newFileName;
			   			}else{
			   				fullPath = AppShared.gRootFolder+ "download/"+requestedName;
			   			}
						if (requestedName.endsWith("mp4")){
							AppShared.gLastRequestedFile=df.createFile("video/mp4", requestedName);
						}else{
							AppShared.gLastRequestedFile=df.createFile("image", requestedName);
						}
						fos1 = AppShared.gActivity.getContentResolver().openOutputStream(AppShared.gLastRequestedFile.getUri());
						bos1 = new BufferedOutputStream(fos1);
		   				
		   		} else {			   			
		   			// Plain-file mode creates the download folder first, then writes directly to
		   			// the same path under gRootFolder.
		   			Util.CheckAndCreateSubFolder(AppShared.gRootFolder, "download");
		   			if (requestedName.toLowerCase().equals("lastphoto")){
		   				fullPath = AppShared.gRootFolder+ "download/lastphoto-"+newFileName;
		   			}else{
		   				fullPath = AppShared.gRootFolder+ "download/"+requestedName;
		   			}			   			
		   			File  sdCard = new File(fullPath);
		   			fos1 = new FileOutputStream(sdCard);
					bos1 = new BufferedOutputStream(fos1);	
		   		}
					buffer=new byte[mBufferSize];
					// Bytes gather in memory and move to the file every 1024 reads, so at most
					// 1024 chunks of up to 64 KiB are held at once.
					ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
					long startTime2=System.currentTimeMillis() ;
					int p2soFar=0;
					int p2lenRead=0;
					int nn=0;
		     // Keep looping until all file data has been read
					while(p2soFar < dataLength) {
		            p2lenRead = mmInStream.read(buffer, 0, Math.min(buffer.length, dataLength-p2soFar));	// the padding after the file is not part of it
		            baos1.write(buffer, 0, p2lenRead);
		            // A 150000-byte file is asked for in reads of at most 65536, 65536 and 18928
		            // bytes. The stream may return fewer per call, and the loop simply asks for
		            // the rest.
		            p2soFar += p2lenRead;
		            AppShared.FileReceivedLength=p2soFar;
		            nn++;
		            if (nn%(1024)==0){								
							baos1.writeTo(bos1);
							bos1.flush();
							baos1.flush();
							baos1.close();
							baos1 = new ByteArrayOutputStream();
		            }
		            // Keepalive CRLF pairs go out every second; unlike frames and sound, a file
		            // transfer has no stall limit.
		            if (System.currentTimeMillis()-startTime2>1000){
	                	write("\r\n".getBytes());
						write("\r\n".getBytes());
						startTime2=System.currentTimeMillis() ;
	                }
		        }						
					// Remaining bytes are written after the loop. result becomes 1 before the
					// streams are closed, so an error while closing still reports success.
					baos1.writeTo(bos1);
					bos1.flush();
					result=1;
					try{
						baos1.flush();
			  		   baos1.close();
			  		   bos1.flush();
		  		   	   bos1.close();
		  		   	if (fos1!=null) {
		  		   		fos1.flush();
		  		   		fos1.close();
		  		   	}	
						UriUtil.DisableDeathOnFileUriException2();
						Uri uri;
						if (userFolderMode){
							uri = AppShared.gLastRequestedFile.getUri();
						} else {								
							uri = Uri.fromFile(new File(fullPath));
						}
						// mp4 files are passed to the media scanner; everything else is announced
						// with the camera's new-picture broadcast.
						if(fullPath.endsWith("mp4")) {
							AppShared.gContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
						} else {
							AppShared.gContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
						}
					}
					catch (Exception exxxx){
						exxxx.printStackTrace();
					}
					finally{
 						System.gc();
 					}
				}
			} catch (Exception exxx) {
			} finally {
				AppShared.FileReceivedLength=dataLength+1;
			}
			return result;
		}
		
		/**
		 * Receives the folder list: header FOLDERFILES:::length:::count followed by length bytes.
		 * It returns 2 for NOFILES or NOFOLDER, 3 for FOLDERERROR, a header with fewer than two
		 * fields or a bad number, and 1 when all bytes arrived. The old list is cleared first, and
		 * the finally block publishes the new array, or null, to both holders.
		 */
		private int PrepareFileListData(){
			int result=3;
			byte[] data=null;
			try {
				dataLength=0;
				msgs = msg.trim().split(":::");
				AppShared.gFolderFileListData=null;
				if (msg.contains("NOFILES") || msg.contains("NOFOLDER")){
					result=2;
					return result;
				}else if (msg.contains("FOLDERERROR")){
					result=3;
					return result;
				}else 	if (msgs.length<2){
					result=3;
					return result;
				}
			}catch (Exception exx){
				result=0;
				exx.printStackTrace();
				return result;
			}
			try {
				try {
					dataLength = Integer.parseInt(msgs[1]);
					AppShared.FileListDataLength=dataLength;
					AppShared.FileListReceivedLength=0;
					AppShared.gFolderFilesCount=Integer.parseInt(msgs[2]);
					mRemotefileListCount=Integer.parseInt(msgs[2]);
					result=0;
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					AppShared.FileListReceivedLength=dataLength+1;
					result=3;
				}
				if (result==0){
					data=new byte[dataLength];	
					long startTime2=System.currentTimeMillis() ;
					int p2soFar=0;
			        // Keep looping until all list data has been read
			        while (p2soFar < dataLength) { 
			        	p2soFar += mmInStream.read(data,p2soFar,dataLength-p2soFar);
			        	AppShared.FileListReceivedLength=p2soFar;
			            // Keepalive CRLF pairs go out every 800 ms while the list streams in.
			            if (System.currentTimeMillis()-startTime2>800){
							write("\r\n".getBytes());
							write("\r\n".getBytes());
							startTime2=System.currentTimeMillis() ;
		                }
			        }					
			        result=1;
				}
			}catch (Exception exx){
				exx.printStackTrace();
			}finally{
				AppShared.gFolderFileListData=data;
				mRemoteFileListData=data;	
			}
			return result;
		}

		
		/**
		 * After writing, request true schedules camera message 13 after PreviewFrameRate
		 * milliseconds, pacing the next frame.
		 */
		public void write(byte[] buffer,int offset,int size,boolean request) { 
			try { 
					mmOutStream.write(buffer,offset,size);
					mmOutStream.flush();
					if (request){
						sendCameraHandlerMessage(13, AppShared.PreviewFrameRate, null);
					}
			} catch (IOException e) { }
		}
		
		public void write(byte[] buffer,int offset,int size) { 
			try { 
					mmOutStream.write(buffer,offset,size);
					mmOutStream.flush();
			} catch (IOException e) { }
		}
		
		public void write(byte[] buffer) { 
			try { 
				// Returns quietly when cancel has already cleared the stream.
				if (mmOutStream!=null){
					mmOutStream.write(buffer);
					mmOutStream.flush();
				}
			} catch (IOException e) { }
		}

		/**
		 * Acts only for a socket link. It closes both streams, which makes the reader's blocked
		 * read fail, shuts the socket down, and calls stopClient, which re-enters the monitor and
		 * reports state 0.
		 */
		public void cancel() {
			try {
				if (mmSocket!=null){
					if (mmInStream!=null){
						mmInStream.close();	
						mmInStream=null;
					}
					if (mmOutStream!=null){
						mmOutStream.close();	
						mmOutStream=null;
					}
					if (!mmSocket.isInputShutdown())
					mmSocket.shutdownInput();
					if (!mmSocket.isOutputShutdown())
					mmSocket.shutdownOutput();
					mmSocket.close();	
					mmSocket=null;
					stopClient();
				}
			} catch (IOException e) { }
		}
	}
	

	/**
	 * Mode-2 worker: reads command lines from the peer and turns them into handler messages,
	 * pausing the preview feed for most of them.
	 */
	private class ClientWorkThread extends Thread { 
		private Socket mmSocket;
		private InputStream mmInStream=null;
		private OutputStream mmOutStream=null;
		private InputStreamReader mStreamReader=null;
		private BufferedReader mReader=null;
		private final int ClientID;		
		public ClientWorkThread(Socket socket,int clientID) {
			
			// Sets state 3 from the constructor, so writes are open as soon as the thread object
			// exists, before clientConnected sets it again.
			setState(3);
			ClientID = clientID;			
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream(); 
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
			}
			   mStreamReader = new InputStreamReader(mmInStream); 
			   mReader = new BufferedReader(mStreamReader);
		}

		/**
		 * Stream form for a Bluetooth link: ClientID 0, no socket, and mState is left unchanged.
		 */
		public ClientWorkThread(InputStream inStream, OutputStream outStream) {
			ClientID = 0;
			mmInStream = inStream;
			mmOutStream = outStream;
			mStreamReader = new InputStreamReader(mmInStream);
			mReader = new BufferedReader(mStreamReader);
		}
		public void run() {
			setName("ClientWorkThread");
			int b;
			while (true) {
				try {					
					msg="";
					AppShared.gDataProcessing=true;
					// Missing streams, such as after cancel cleared them, report the loss
					// regardless of mode and end the thread.
					if (mReader == null || mStreamReader == null || mmInStream == null) {
						AppShared.gDataProcessing=false;
						connectionLost();
						break;
					}					
					sb=new StringBuilder();
					while ((b=mmInStream.read())!=-1){					
						sb.append((char)b);
						msg = sb.toString();
						if (!msg.endsWith("\r\n")){						
							while ((b=mmInStream.read())!=-1){						
								sb.append((char)b);
								msg = sb.toString();
								if (msg.endsWith("\r\n")){
									break;
								}
							}
						}	
						if (msg.endsWith("\r\n")){
							break;
						}
					}
					if (b==-1) throw new IOException("End of stream");	// the peer closed the link
					msg =msg.trim();		
					if (msg.length()<1) {
						msg="";
						continue;						
					}
					// Here busy only refreshes the clock; no echo is sent.
					if (msg.length()==4 && msg.equalsIgnoreCase("busy")){
						DataLastReceived=System.currentTimeMillis();
						continue;
					}						
					// FOLDERFILES:::index stores the list index to send, and a non-number index
					// skips the line. The feed is paused both by message and by clearing AutoFeed
					// at once. File-folder message 20 goes straight to
					// AppHandlers.FileFolderHandler, not to fiHandler.
					if (msg.length()>1 && msg.startsWith("FOLDERFILES")){
						msgs = msg.trim().split(":::");
						
						try {
							AppShared.gFolderFileSendIndex = Integer.parseInt(msgs[1]);
						} catch (NumberFormatException nfe) {
							continue;
						}
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							try{
								MyCameraPreview.AutoFeed=false;			
							}catch (Exception exxx){
								
							}
						}
						AppHandlers.FileFolderHandler.obtainMessage(20).sendToTarget();

					} else if (msg.length()>1 && msg.startsWith("FILEREQUEST")){
						msgs = msg.trim().split(":::");
						AppShared.gFileNameRequested=msgs[1];
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							try{
								MyCameraPreview.AutoFeed=false;			
							}catch (Exception exxx){
								
							}
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("filename", msgs[1]);
						sendFileFolderHandlerMessage(21, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("FILERENAME")){
						msgs = msg.trim().split(":::");
						AppShared.gFileNameRequested=msgs[1];
						AppShared.gFileNameRenameRequested=msgs[2];
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							try{
								MyCameraPreview.AutoFeed=false;			
							}catch (Exception exxx){
								
							}
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("filename", msgs[1]);
						bundleMessage.putString("newfilename", msgs[2]);
						sendFileFolderHandlerMessage(90, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("FILEDELETE")){
						msgs = msg.trim().split(":::");
						AppShared.gFileNameRequested=msgs[1];
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							try{
								MyCameraPreview.AutoFeed=false;			
							}catch (Exception exxx){
								
							}
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("filename", msgs[1]);
						sendFileFolderHandlerMessage(91, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("FILEPREVIEWREQUEST")){
						msgs = msg.trim().split(":::");
						AppShared.gFileNameRequested=msgs[1];
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							try{
								MyCameraPreview.AutoFeed=false;			
							}catch (Exception exxx){
								
							}
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("filename", msgs[1]);
						sendFileFolderHandlerMessage(22, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETTINGSREQUEST")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(50, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETPICTURESIZE")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(55, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETPREVIEWSIZE")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(512, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETVIDEOSIZE")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(500, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETVIDEODURATION")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(501, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETJPEGQUALITY")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(56, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETPREVIEWQUALITY")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(513, 20, bundleMessage);

					} else if (msg.length()>1 && msg.startsWith("SETFOCUSMODE")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(57, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("SETFLASHMODE")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(58, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("FRAMERATE")){
						msgs = msg.trim().split(":::");
						AppShared.PreviewFrameRate=Integer.parseInt(msgs[1]);
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_STOP);
							MyCameraPreview.AutoFeed=false;
							WifiServiceSync.autoFeedHandler.sendEmptyMessageDelayed(MESSAGE_AUTOFEED_RESTART, 1000);
						}


					} else if (msg.length()>1 && msg.startsWith("SETZOOM")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(73, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("TOGGLEZOOM")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(76, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("TOGGLESOUND")){
						msgs = msg.trim().split(":::");
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(2000, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("TOGGLEGPS")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(77, 20, bundleMessage);


					} else if (msg.length()>1 && msg.startsWith("GPSSTATUS")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(90, 20, bundleMessage);
						
					} else if (msg.length()>1 && msg.startsWith("FOCUSPOSITION")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(2102, 20, bundleMessage);

					}  else if (msg.startsWith("FOCUSINFO")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						sendSettingsHandlerMessage(2101, 20, null);

					} else if (msg.startsWith("EVINFO")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						sendSettingsHandlerMessage(2100, 20, null);
						
					} else if (msg.startsWith("SETEV")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(2103, 20, bundleMessage);
						
					} else if (msg.startsWith("SETCOLOREFFECT")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						Bundle bundleMessage = new Bundle();
						bundleMessage.putString("settingvalue", msgs[1]);
						sendSettingsHandlerMessage(2106, 20, bundleMessage);
						
						
					} else if (msg.length()>1 && msg.startsWith("CHANGECAMERA")){
						msgs = msg.trim().split(":::");
						if (WifiServiceSync.autoFeedHandler!=null){
							WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
							MyCameraPreview.AutoFeed=false;
						}
						sendSettingsHandlerMessage(1001, 20, null);
						
						
					} else {
						// Any line left must be a bare number; other text is skipped without
						// refreshing the clock.
						try {
							try {
								request = Integer.parseInt(msg);
							} catch (NumberFormatException nfe) {
								continue;
							}
							// 13 starts the feed: camera message 20, a 500 ms wait when no preview
							// exists yet, then AutoFeed on and the first PREVIEW after 100 ms.
							// After that, each frame write with requestNext schedules the next
							// one.
							if (request ==13) {
								AppHandlers.CameraHandler.sendEmptyMessage(20);
								if (WifiServiceSync.autoFeedHandler!=null){
									if (AppShared.AppPreview==null){
			                     		Thread.sleep(500);
			                     	}
									MyCameraPreview.AutoFeed=true;
									WifiServiceSync.autoFeedHandler.sendEmptyMessageDelayed(MESSAGE_AUTOFEED_PREVIEW,100);
								}									

							}  else if (request ==200001) {	
								cancel();
								stopClient();

							} else if (request ==20){
								// nothing to do for this request

							} else if (request ==100004){
								if (WifiServiceSync.autoFeedHandler!=null){
									MyCameraPreview.AutoFeed=false;
									AppHandlers.CameraHandler.sendEmptyMessage(20);
								}

							} else if (request ==16){
								if (WifiServiceSync.autoFeedHandler!=null){
									WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_STOP);
									MyCameraPreview.AutoFeed=false;
								}

							}  else if (request ==21){
								if (WifiServiceSync.autoFeedHandler!=null){
									WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
									MyCameraPreview.AutoFeed=false;
								}								

							}  else if (request ==7){
								if (WifiServiceSync.autoFeedHandler!=null){
									WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
									MyCameraPreview.AutoFeed=false;
								}
							 	AppHandlers.CameraHandler.sendEmptyMessage(20);
								if (AppShared.AppPreview==null){
		                     		Thread.sleep(500);
		                     	}
								AppHandlers.CameraHandler.sendEmptyMessage(700);								

							}  else if (request ==30){
								if (WifiServiceSync.autoFeedHandler!=null){
									WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
									MyCameraPreview.AutoFeed=false;
								}
							 	AppHandlers.CameraHandler.sendEmptyMessage(20);
								if (AppShared.AppPreview==null){
		                     		Thread.sleep(500);
		                     	}
								AppHandlers.CameraHandler.sendEmptyMessage(300);								

							}  else if (request ==31){
								if (WifiServiceSync.autoFeedHandler!=null){
									WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
									MyCameraPreview.AutoFeed=false;
								}
							 	AppHandlers.CameraHandler.sendEmptyMessage(20);
								if (AppShared.AppPreview==null){
		                     		Thread.sleep(500);
		                     	}
								AppShared.VideoEndTime=System.currentTimeMillis();


							}  else if (request ==101){
								if (WifiServiceSync.autoFeedHandler!=null){
									WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
									MyCameraPreview.AutoFeed=false;
								}
								AppHandlers.CameraHandler.sendEmptyMessage(101);								

							}  else if (request ==102){
								if (WifiServiceSync.autoFeedHandler!=null){
									WifiServiceSync.autoFeedHandler.sendEmptyMessage(MESSAGE_AUTOFEED_PAUSE);
									MyCameraPreview.AutoFeed=false;
								}
								AppHandlers.CameraHandler.sendEmptyMessage(102);								

							}  else if (request ==-100 || request ==-101){
								SyncConnectionMode=request;								
							}
						} catch (Exception exx) {
							RemoveClients(ClientID);
	        				
							exx.printStackTrace();
						}
					}
					// A handled line renews the scratch buffer, here at 1 KiB, and refreshes the
					// clock.
					buffer=new byte[1024];										
					DataLastReceived=System.currentTimeMillis();
						
				} catch (IOException e) {
					if (AppShared.gConnectionMode==mConnectionMode){
						RemoveClients(ClientID);
						connectionLost();
					}
					break;
				}catch (NumberFormatException nfe) {
					RemoveClients(ClientID);
					nfe.printStackTrace();
				} catch (Exception exx) {
					RemoveClients(ClientID);
					exx.printStackTrace();
				}
			}
		}
				
		/**
		 * With request true, while a preview exists and AutoFeed is on, the next PREVIEW is queued
		 * after PreviewFrameRate ms. At 100 ms, a frame written at t=0 asks for the next one at
		 * about t=100.
		 */
		public void write(byte[] buffer,int offset,int size,boolean request) { 
			try { 
					mmOutStream.write(buffer,offset,size);
					mmOutStream.flush();
					if (request && AppShared.AppPreview!=null && MyCameraPreview.AutoFeed){
						WifiServiceSync.autoFeedHandler.sendEmptyMessageDelayed(MESSAGE_AUTOFEED_PREVIEW,AppShared.PreviewFrameRate);
					}
			} catch (IOException e) { }
		}
		
		public void write(byte[] buffer,int offset,int size) { 
			try { 
					mmOutStream.write(buffer,offset,size);
					mmOutStream.flush();
			} catch (IOException e) { }
		}
		
		public void write(byte[] buffer) { 
			try { 
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) { }
		}
				
		/**
		 * Closes the streams and socket, then the listener socket if one is still held in the
		 * shared field. Closing the streams makes a blocked read in run fail.
		 */
		public void cancel() {
			try {
				RemoveClients(ClientID);
				if (mmInStream!=null){
					mmInStream.close();	
					mmInStream=null;
				}
				if (mmOutStream!=null){
					mmOutStream.close();	
					mmOutStream=null;
				}
				if (mmSocket!=null){
					mmSocket.close();	
					mmSocket=null;
				}
				if (mmServerSocket != null) {		
					try {
						if (!mmServerSocket.isClosed()) mmServerSocket.close();	
					}catch (Exception exxx){
						
					}
					mmServerSocket = null;
					System.gc();
				}

				
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Listener that binds in its constructor, on the caller's thread, to TcpAddress and TcpPort
	 * with a backlog of 5. A bind failure leaves mmServerSocket null, and run then ends at once.
	 */
	private class AcceptThread extends Thread {

		private int ClientCount=0;
		
		public AcceptThread() {
			ServerSocket mServerSocket=null;
			//Listener
			try {
				mServerSocket = new ServerSocket(TcpPort, 5, InetAddress.getByName(TcpAddress));
			} catch (IOException e) {
			}
			mmServerSocket = mServerSocket;
		}

		@Override
		public void run() {
			setName("AcceptThread");

			// Listen to the server socket
			Socket socket = null;
			while (true) {
				try {
					if (mmServerSocket == null) break;
					socket = mmServerSocket.accept();
					// ClientCount counts accepted sockets, so the first client gets ID 1.
					// clientConnected closes this listener, so accept then throws and the loop
					// ends.
					clientConnected(socket,++ClientCount);
				} catch (IOException e) {
					break;
				}
			}
		}
		
		/**
		 * Closing the server socket makes a blocked accept throw, which ends run.
		 */
		public void cancel() {
			try {
	            	if (mmServerSocket != null) {			
						if (mmServerSocket != null) {			
							if (!mmServerSocket.isClosed()) mmServerSocket.close();	
								mmServerSocket = null;
						}
						System.gc();
						mmServerSocket=null;
	            	}
				} catch (Exception e) {
					if (mmServerSocket != null) {		
						try {
							if (!mmServerSocket.isClosed()) mmServerSocket.close();	
						}catch (Exception exxx){
							
						}
						mmServerSocket = null;
						System.gc();
					}
				}
		}
	}

	public void RemoveClients(int clientID){
	}
	
}
