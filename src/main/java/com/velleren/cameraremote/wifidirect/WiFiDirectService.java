/*
 * Wires a WiFiDirectServer and a WiFiDirectClient to one shared ConnectionInfoListener and exposes
 * them through static methods, so all callers share the server, client and fields set by the last
 * constructor call. Over these connections it runs a three-message handshake of ":::"-separated
 * lines. The server sends CLIENTIP with the client address and a newly picked group owner port,
 * the client answers CLIENTPORT with its own picked port, and the server ends with
 * CONNECTION-INITIALIZATION-FINISHED. Each side stores the exchanged addresses and ports in
 * AppShared, and the handshake starts only when GroupOwnerIp equals ServerIp.
 */
package com.velleren.cameraremote.wifidirect;

import android.content.Context;

import com.velleren.cameraremote.AppShared;
import com.velleren.cameraremote.UtilNetwork;

public class WiFiDirectService {

    /**
     * Holds the listener InitConnectionInfoListener built last; the constructor hands it to both
     * Server and Client.
     */
    public static ConnectionInfoListener mConnectionInfoListener;
    /**
     * Every handler below calls it while DebuggerMessageOn is true, so SetDebuggerListener has to
     * run before any connection event.
     */
    public static DebuggerListener mDebuggerListener;

    public interface ConnectionInfoListener {

        public void ServerStateChanged(int serverState);

        public void ServerConnectionLost();

        public void ServerClientConnected(String clientIp);

        public void ServerMessageReceived(String data);

        public void ClientStateChanged(int clientState);

        public void ClientConnectionLost();

        public void ClientConnectionFailed();

        public void ClientMessageReceived(String data);

    }

    public interface DebuggerListener {

        public void DebugMessage(String message);

        public void ConnectionInitializationFinished();

    }

    public Context AppContext = null;

    public static String GroupOwnerIp = "";
    public static String ClientIp = "";

    public static String ServerIp = "";
    public static String DeviceName = "";
    public static int ServerPort = 9000;

    public static int ClientPort = 9001;

    public static String[] mMessages;

    /**
     * A compile-time constant that both this class and WiFiDirectServer read to decide whether to
     * log and send debug messages.
     */
    public static final boolean DebuggerMessageOn = true;

    public static WiFiDirectServer Server;
    public static WiFiDirectClient Client;

    public WiFiDirectService() {
    }

    /**
     * Each call replaces the static listener, Server and Client without stopping the previous
     * ones.
     */
    public WiFiDirectService(Context parentContext) {

        AppContext = parentContext;

        InitConnectionInfoListener();

        Server = new WiFiDirectServer(mConnectionInfoListener);
        Client = new WiFiDirectClient(mConnectionInfoListener);

        // App mode: 0 - server, 1 - client
        Server.Init(parentContext, 0);
        Client.Init(parentContext, 1);

    }

    public static void StartServer(String deviceName, String tcpAddress, int tcpPort) {

        ServerPort = tcpPort;
        DeviceName = deviceName;

        Server.ServerStart(deviceName, tcpAddress, tcpPort);

    }

    public static void ConnectClient(String tcpAddress, int tcpPort) {

        ClientPort = tcpPort;

        Client.connect(tcpAddress, tcpPort);

    }

    public static void ServerStop() {

        if (DebuggerMessageOn) {
            mDebuggerListener.DebugMessage("ServerStop() called");
        }

        Server.stop();

    }

    public static void ClientStop() {

        if (DebuggerMessageOn) {
            mDebuggerListener.DebugMessage("ClientStop() called");
        }

        Client.stop();

    }

    /**
     * Sends nothing when the server has no connected client, since WiFiDirectServer.write returns
     * early outside state 3.
     */
    public static void ServerWrite(byte[] out) {
        Server.write(out);
    }

    public static void ServerWrite(byte[] out, int off, int len) {
        Server.write(out, off, len);
    }

    public static void ClientWrite(byte[] out) {
        Client.write(out);
    }

    public static void ClientWrite(byte[] out, int off, int len) {
        Client.write(out, off, len);
    }

    public static void InitConnectionInfoListener() {

        mConnectionInfoListener = new ConnectionInfoListener() {

            @Override
            public void ServerStateChanged(int serverState) {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("SERVER STATE CHANGED: " + GetStateDescription(serverState));
                }

            }

            @Override
            public void ServerConnectionLost() {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("SERVER: connection lost");
                }

            }

            // Runs on the server's accept thread inside clientConnected, after the worker has set
            // state 3, so the CLIENTIP frame written from here is not dropped.
            @Override
            public void ServerClientConnected(String clientIp) {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("SERVER CLIENT CONNECTED: " + clientIp);
                }

                ClientIp = clientIp;

                // Only the device whose server address equals the group owner address starts the
                // handshake.
                if (GroupOwnerIp.equals(ServerIp))
                    SendClientIpServerPortToClient(clientIp);

            }

            @Override
            public void ServerMessageReceived(String data) {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("SERVER MSG RECEIVED: " + data);
                }

                if (data.length() < 1) return;

                // Example: the server's read loop trims "CLIENTPORT:::9001:::\r\n" to
                // "CLIENTPORT:::9001:::", which splits into [CLIENTPORT, 9001]. split drops the
                // trailing empty piece, and the length check guards index 1.
                mMessages = data.split(":::");

                if (data.startsWith("CLIENTPORT") && mMessages.length > 1) {

                    ClientPortReceived(mMessages[1]);

                }

            }

            @Override
            public void ClientStateChanged(int clientState) {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("CLIENT STATE CHANGED: " + GetStateDescription(clientState));
                }

            }

            @Override
            public void ClientConnectionLost() {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("CLIENT: connection lost");
                }

            }

            @Override
            public void ClientConnectionFailed() {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("CLIENT: connection failed");
                }

            }

            @Override
            public void ClientMessageReceived(String data) {

                if (DebuggerMessageOn) {
                    mDebuggerListener.DebugMessage("CLIENT MSG RECEIVED: " + data);
                }

                if (data.length() < 1) return;

                mMessages = data.split(":::");

                if (data.startsWith("CLIENTIP")) {

                    if (mMessages.length > 3)
                        ClientIpServerPortReceived(mMessages[1], mMessages[3]);

                } else

                if (data.startsWith("CONNECTION-INITIALIZATION-FINISHED")) {

                    ConnectionInitializationFinished();

                }

            }

        };

    }

    /**
     * Picks a port from UtilNetwork.GetSocketFreePort and stores it as the group owner port before
     * telling the client. The frame ends in "\r\n", the terminator the server's read loop waits
     * for.
     */
    public static void SendClientIpServerPortToClient(String clientIp) {

        try {

            AppShared.WiFiDirectGroupOwnerPort = UtilNetwork.GetSocketFreePort();
            int serverPort = AppShared.WiFiDirectGroupOwnerPort;

            AppShared.WiFiDirectClientIp = clientIp;

            String frame = "";
            frame += "CLIENTIP" + ":::";
            frame += clientIp + ":::";
            frame += "SERVERPORT" + ":::";
            frame += String.valueOf(serverPort) + ":::\r\n";

            ServerWrite(frame.getBytes());

        } catch (Exception ex) {
            if (DebuggerMessageOn)
                ex.printStackTrace();
        }

    }

    /**
     * Client side, answering CLIENTIP. If serverPort is not a number, parseInt throws: the client
     * address stays stored in AppShared, and no CLIENTPORT reply is sent.
     */
    public static void ClientIpServerPortReceived(String clientIp, String serverPort) {

        try {

            AppShared.WiFiDirectClientIp = clientIp;
            AppShared.WiFiDirectGroupOwnerPort = Integer.parseInt(serverPort);

            AppShared.WiFiDirectClientPort = UtilNetwork.GetSocketFreePort();
            int clientPort = AppShared.WiFiDirectClientPort;

            String frame = "";
            frame += "CLIENTPORT" + ":::";
            frame += String.valueOf(clientPort) + ":::\r\n";

            ClientWrite(frame.getBytes());

        } catch (Exception ex) {
            if (DebuggerMessageOn)
                ex.printStackTrace();
        }

    }

    /**
     * Server side, last step of the handshake. It stores the client port, then sends the finishing
     * frame and notifies the debugger listener; a non-numeric port skips both.
     */
    public static void ClientPortReceived(String clientPort) {

        try {

            AppShared.WiFiDirectClientPort = Integer.parseInt(clientPort);

            if (DebuggerMessageOn) {

                String conInfo = "GROUP OWNER CONNECTION INFO: ";
                conInfo += "GroupOwnerIp(" + AppShared.WiFiDirectGroupOwnerIp + "), ";
                conInfo += "GroupOwnerPort(" + String.valueOf(AppShared.WiFiDirectGroupOwnerPort) + "), ";
                conInfo += "ClientIp(" + AppShared.WiFiDirectClientIp + "), ";
                conInfo += "CleintPort(" + String.valueOf(AppShared.WiFiDirectClientPort) + ")";

                mDebuggerListener.DebugMessage(conInfo);

            }

            String frame = "";
            frame += "CONNECTION-INITIALIZATION-FINISHED" + ":::";
            frame += "\r\n";

            ServerWrite(frame.getBytes());

            mDebuggerListener.ConnectionInitializationFinished();

        } catch (Exception ex) {
            if (DebuggerMessageOn)
                ex.printStackTrace();
        }

    }

    /**
     * Client-side end of the handshake. It only logs the gathered values and notifies the debugger
     * listener, both inside the DebuggerMessageOn block.
     */
    public static void ConnectionInitializationFinished(){

        try {

            if (DebuggerMessageOn) {

                String conInfo = "CLIENT CONNECTION INFO: ";
                conInfo += "GroupOwnerIp(" + AppShared.WiFiDirectGroupOwnerIp + "), ";
                conInfo += "GroupOwnerPort(" + String.valueOf(AppShared.WiFiDirectGroupOwnerPort) + "), ";
                conInfo += "ClientIp(" + AppShared.WiFiDirectClientIp + "), ";
                conInfo += "CleintPort(" + String.valueOf(AppShared.WiFiDirectClientPort) + ")";

                mDebuggerListener.DebugMessage(conInfo);

                mDebuggerListener.ConnectionInitializationFinished();

            }

        } catch (Exception ex) {
            if (DebuggerMessageOn)
                ex.printStackTrace();
        }

    }

    public static void SetDebuggerListener(DebuggerListener debuggerListener) {

        mDebuggerListener = debuggerListener;

    }

    /**
     * Example: 2 gives "connecting", and any code outside 0 to 3, such as 7, gives "unknown".
     */
    public static String GetStateDescription(int stateCode) {

        String state = "";

        if (stateCode == 0) {
            state = "none";
        } else if (stateCode == 1) {
            state = "listen";
        } else if (stateCode == 2) {
            state = "connecting";
        } else if (stateCode == 3) {
            state = "connected";
        } else {
            state = "unknown";
        }

        return state;

    }

}
