/*
 * Runs a TCP server that serves one client at a time. ServerStart binds a listening socket on the
 * caller's thread and starts an AcceptThread. That thread passes the first accepted connection to
 * clientConnected, which closes the listener and hands the socket to a ClientWorkThread. The
 * worker reads "\r\n"-terminated messages byte by byte and passes each trimmed, non-empty one to
 * the ConnectionInfoListener, while write sends raw bytes back on the caller's thread. The
 * instance monitor guards mState and the thread fields, each setState call is reported through
 * ServerStateChanged, and either thread type's cancel may close and null the shared mServerSocket.
 */
package com.velleren.cameraremote.wifidirect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WiFiDirectServer {

    private int mAppMode = 0; // 0 - Server; 1 - Client

    private Context mContext;

    private int mState; // server state: 0 none, 1 listen, 2 connecting, 3 connected
    private ClientWorkThread mClientWorkThread;
    private AcceptThread mAcceptThread;
    private ServerSocket mServerSocket;
    private static int mDataLength;
    /**
     * Upper limit, in characters, of one incoming message; the worker's read loop checks it.
     */
    private final int mBufferSize = 64 * 1024;
    private byte[] mBuffer = new byte[mBufferSize]; // client buffer

    /**
     * Static, so shared by every server instance; the worker overwrites it with each message in
     * progress.
     */
    private static String mMessage = "";
    private String[] mMessages;
    private StringBuilder mStringBuilder = new StringBuilder();

    // TCP connection data
    public String TcpAddress;
    public String TcpAddressClient;
    public int TcpPort;
    public String DeviceName;

    /**
     * Only the listener constructor sets it, and setState and the worker call it without a null
     * check.
     */
    private WiFiDirectService.ConnectionInfoListener mConnectionInfoListener;

    public WiFiDirectServer() {
    }

    public WiFiDirectServer(Context parentContext, int appMode) {
        mContext = parentContext;
        mState = 0;
        mAppMode = appMode;
    }

    public WiFiDirectServer(WiFiDirectService.ConnectionInfoListener connectionInfoListener) {
        mConnectionInfoListener = connectionInfoListener;
    }

    /**
     * Resets the state to none without notifying the listener and leaves any running threads
     * alone.
     */
    public void Init(Context parentContext, int appMode){
        mContext = parentContext;
        mState = 0;
        mAppMode = appMode;
    }

    /**
     * Besides the public methods, the worker constructor and connectionLost call this. The monitor
     * is re-entrant, so calls made inside clientConnected or ServerStart on the same thread do not
     * block.
     */
    private synchronized void setState(int state) {

        mState = state;

        mConnectionInfoListener.ServerStateChanged(mState);

    }

    public synchronized int GetState() {
        return mState;
    }

    /**
     * Any current client and listener are cancelled first, so the old listening socket is closed
     * before the new AcceptThread binds the new address and port.
     */
    public synchronized void ServerStart(String deviceName, String tcpAddress, int tcpPort) {

        DeviceName = deviceName;
        TcpAddress = tcpAddress;
        TcpPort = tcpPort;

        // Cancel any existing client and accept threads
        if (mClientWorkThread != null) {
            mClientWorkThread.cancel();
            mClientWorkThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        // The AcceptThread constructor binds mServerSocket synchronously, so the state check below
        // already sees whether the bind worked.
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();

        // An address or port that could not be bound leaves no listening socket: state none (0)
        setState(mServerSocket != null ? 1 : 0);

    }

    /**
     * Runs on the AcceptThread while it holds the server lock. The worker constructor sets state 3
     * before the listener hears of the client, so a reply written from ServerClientConnected
     * passes write's state check.
     */
    public synchronized void clientConnected(Socket clientSocket) {

        try {

            // Cancel any previous client connection
            if (mClientWorkThread != null) {
                mClientWorkThread.cancel();
                mClientWorkThread = null;
            }

            // Cancel the accept thread because we only want to connect to one device
            if (mAcceptThread != null) {
                // This closes the listening socket from inside the accept thread itself; its loop
                // then finds mServerSocket null and ends once this call returns.
                mAcceptThread.cancel();
                mAcceptThread = null;
            }

            mClientWorkThread = new ClientWorkThread(clientSocket);
            mClientWorkThread.start();

            TcpAddressClient = clientSocket.getInetAddress().getHostAddress();

            mConnectionInfoListener.ServerClientConnected(TcpAddressClient);

        } catch (Exception e) {
            if (WiFiDirectService.DebuggerMessageOn)
            {e.printStackTrace();}
        }

    }

    /**
     * Returns the reported state to listen (1) and clears the client address. It does not start a
     * new AcceptThread. A worker that stop, ServerStart or a new client cancelled reports nothing.
     */
    private synchronized void connectionLost() {

        if (Thread.currentThread() != mClientWorkThread) return;

        try {
            setState(1);
            TcpAddressClient = "";
            mConnectionInfoListener.ServerConnectionLost();
        }catch (Exception ex){
            if (WiFiDirectService.DebuggerMessageOn) ex.printStackTrace();
        }

    }

    /**
     * Sets state none before cancelling, so the listener hears state 0 even when nothing was
     * running. Clearing the static mMessage affects every instance.
     */
    public synchronized void stop() {

        try {

            setState(0);

            if (mClientWorkThread != null) {
                mClientWorkThread.cancel();
                mClientWorkThread = null;
            }

            if (mAcceptThread != null) {
                mAcceptThread.cancel();
                mAcceptThread = null;
            }

            mMessage = "";
            mMessages = null;

            System.gc();

        } catch (Exception e) {
            if (WiFiDirectService.DebuggerMessageOn)
            {e.printStackTrace();}
        }

    }

    /**
     * Silently drops the bytes unless a client is connected (state 3). The worker is read under
     * the lock, but the socket write runs outside it, so a slow peer does not block stop,
     * clientConnected or connectionLost.
     */
    public void write(byte[] out) {
        ClientWorkThread r;
        // Synchronize a copy of the ClientWorkThread
        synchronized (this) {
            if (mState != 3) return;
            r = mClientWorkThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Same as write(byte[]) but sends only len bytes starting at off.
     */
    public void write(byte[] out, int off, int len) {
        ClientWorkThread r;
        // Synchronize a copy of the ClientWorkThread
        synchronized (this) {
            if (mState != 3) return;
            r = mClientWorkThread;
        }
        r.write(out, off, len);
    }

    /**
     * Owns one accepted socket. It is built on the accept thread inside clientConnected and then
     * reads on its own thread.
     */
    private class ClientWorkThread extends Thread {
        private Socket socket;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;
        private InputStreamReader streamReader = null;
        private BufferedReader bufferedReader = null;

        public ClientWorkThread(Socket clientSocket) {

            inputStream = null;
            outputStream = null;

            streamReader = null;
            bufferedReader = null;

            setState(3);

            socket = clientSocket;

            // Get the socket InputStream and OutputStream
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

            } catch (Exception ex) {
                if (WiFiDirectService.DebuggerMessageOn)
                    ex.printStackTrace();
            }

            // run reads through inputStream directly; the two readers only take part in its
            // non-null check.
            streamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(streamReader);

        }

        /**
         * Each pass reads one message and passes it, trimmed, to ServerMessageReceived. The loop
         * ends on end of stream, a read error, an over-long message or missing streams.
         */
        public void run() {

            while (true) {

                try {

                    mMessage = "";

                    if (bufferedReader != null && streamReader != null && inputStream != null
                            && outputStream != null) {

                        mStringBuilder = new StringBuilder();

                        int readMessage = 0;
                        boolean tooLong = false;

                        // Read one message terminated by "\r\n", at most mBufferSize characters
                        while ((readMessage = inputStream.read()) != -1) {

                            // Each byte becomes one char in the range 0 to 255, so multi-byte text
                            // is not decoded. Example: for bytes "GET\r\n" the outer read takes G,
                            // the inner loop takes E, T, \r and \n and stops once the text ends
                            // with \r\n, and the trim below yields "GET".
                            mStringBuilder.append((char) readMessage);

                            mMessage = mStringBuilder.toString();

                            while (!mMessage.endsWith("\r\n")) {

                                // A message that reaches 65536 characters without a terminator
                                // sets tooLong.
                                if (mStringBuilder.length() >= mBufferSize) {
                                    tooLong = true;
                                    break;
                                }
                                readMessage = inputStream.read();
                                // On end of stream the inner loop stops; the outer loop's next
                                // read returns -1 again and ends it, which the check below
                                // reports.
                                if (readMessage == -1)
                                    break;
                                mStringBuilder.append((char) readMessage);
                                mMessage = mStringBuilder.toString();
                            }
                            if (tooLong || mMessage.endsWith("\r\n"))
                                break;
                        }

                        // The message exceeds the buffer size
                        if (tooLong) {
                            mStringBuilder = new StringBuilder();
                            mMessage = "";
                            // The worker is still mClientWorkThread at this point, so its own
                            // cancel does not suppress the connectionLost report.
                            cancel();
                            connectionLost();
                            break;
                        }

                        // The peer closed the stream
                        if (readMessage == -1) {
                            connectionLost();
                            break;
                        }

                        mMessage = mMessage.trim();

                        // Input of only whitespace, such as " \r\n", trims to empty and is dropped
                        // without a callback.
                        if (mMessage == null || mMessage.equals("") || mMessage.length() < 1
                                || mMessage.isEmpty()) {
                            mMessage = "";
                        } else {

                            mConnectionInfoListener.ServerMessageReceived(mMessage);

                        }

                    } else {
                        // Streams nulled by a cancel from another thread end up here. By then that
                        // caller has replaced or cleared mClientWorkThread under the lock, so
                        // connectionLost reports nothing.
                        connectionLost();
                        break;
                    }

                } catch (IOException ex) {
                    connectionLost();
                    if (WiFiDirectService.DebuggerMessageOn)
                        ex.printStackTrace();
                    // The failed socket fails every later read as well
                    break;
                } catch (Exception ex) {
                    // Other exceptions, such as one thrown by the listener callback, are only
                    // logged, and the loop goes on to the next message.
                    if (WiFiDirectService.DebuggerMessageOn)
                        ex.printStackTrace();
                }

            }

        }

        /**
         * Runs on the caller's thread. Failures, including a stream already closed and nulled by
         * cancel, are only logged, so the caller gets no sign that nothing was sent.
         */
        public void write(byte[] buffer, int offset, int length) {

            try {
                outputStream.write(buffer, offset, length);
                outputStream.flush();
            } catch (Exception ex) {
                if (WiFiDirectService.DebuggerMessageOn)
                    ex.printStackTrace();
            }

        }

        public void write(byte[] buffer) {

            try {
                outputStream.write(buffer);
                outputStream.flush();
            } catch (Exception ex) {
                if (WiFiDirectService.DebuggerMessageOn)
                    ex.printStackTrace();
            }

        }

        /**
         * Not synchronized. Besides the client socket, it closes the shared listening socket if
         * one is still set, which makes a blocked accept() throw and ends the AcceptThread.
         */
        public void cancel() {

            try {

                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }

                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                if (mServerSocket != null) {

                    try {
                        if (mServerSocket.isClosed() == false) mServerSocket.close();
                    } catch (Exception ex1) {
                    }

                    mServerSocket = null;
                    TcpAddressClient = "";

                    System.gc();
                }

            } catch (Exception e) {
                if (WiFiDirectService.DebuggerMessageOn) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * The listening socket it serves lives in the outer mServerSocket, not in the thread.
     */
    private class AcceptThread extends Thread {

        public AcceptThread() {

            ServerSocket ServerSocketTemp = null;

            try {
                // Binds on the constructing thread with a backlog of 5 pending connections. Any
                // failure, such as an unresolvable address or a port already taken, leaves
                // mServerSocket null.
                ServerSocketTemp = new ServerSocket(TcpPort, 5, InetAddress.getByName(TcpAddress));
            } catch (Exception e) {
                if (WiFiDirectService.DebuggerMessageOn)
                    e.printStackTrace();
                ServerSocketTemp = null;
            }

            mServerSocket = ServerSocketTemp;

        }

        /**
         * accept() throwing, including when cancel() closes the socket, ends the thread, and so
         * does a listening socket that is gone (never bound, or cancelled by clientConnected).
         */
        public void run() {

            try {

                while (mServerSocket != null) {// listen for connections when the server is running

                    try {

                        if (mServerSocket != null) {
                            // accept() blocks this thread until a peer connects, and
                            // clientConnected then runs on this same thread.
                            Socket socket = mServerSocket.accept();
                            // Call the method that deals with the connection of the device
                            clientConnected(socket);
                        }

                    } catch (Exception e) {
                        if (WiFiDirectService.DebuggerMessageOn)
                            e.printStackTrace();
                        return;
                    }

                }

            } catch (Exception e) {
                if (WiFiDirectService.DebuggerMessageOn)
                    e.printStackTrace();
            }

        }

        /**
         * Leaves mServerSocket null whether or not close() succeeds.
         */
        public void cancel() {

            try {

                if (mServerSocket != null && mServerSocket.isClosed() == false) {
                    mServerSocket.close();
                }

                mServerSocket = null;
                System.gc();

            } catch (Exception e) {
                if (WiFiDirectService.DebuggerMessageOn)
                    e.printStackTrace();
                mServerSocket = null;
                System.gc();
            }

        }

    }

}
