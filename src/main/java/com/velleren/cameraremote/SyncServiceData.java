package com.velleren.cameraremote;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

public class SyncServiceData {
	
	private Context mContext;
	public BluetoothServiceSync Bluetooth= null;
	public WifiServiceSync Wifi= null;
	/**
	 * 1 selects Bluetooth and 2 selects Wifi. RefreshCamera and RefreshConnection send every value
	 * other than 1, including the initial 0, down the Wifi path.
	 */
	public int ConnectionMode;
	public boolean Selected= false;
	
	/**
	 * Build this on a thread with a Looper. SyncHandler binds to the creating thread's Looper, and
	 * its field initializer runs before this body, so it is already set when SetupServices
	 * attaches it.
	 */
	public SyncServiceData(Context context)
	{
		mContext= context;
		SetupServices();
	}
	
    /**
     * Can be called repeatedly. A missing service is created, an existing one is restarted only
     * from state 0, and SyncHandler is attached again either way.
     */
    public void SetupServices()
    {
    	// Initialize the BluetoothServiceSync
        if (UtilNetwork.IsBluetoothAvailable()) {
        	if (Bluetooth== null) {
        		Bluetooth= AppRemoteSyncServices.NewServiceDataBluetooth();
        		Bluetooth.SetSyncHandler(SyncHandler);
        	}
        	else {
                // Only if the state is none (0), do we know that we haven't started already
                if (Bluetooth.getState() == 0) {
                	Bluetooth.start(AppHandlers.BluetoothHandlerRemote, AppHandlers.CameraSettingsHandlerRemote, null, null, AppShared.MY_UUID, 3);
                }
                // Attached again even to a running service, so its state messages keep reaching
                // this object.
                Bluetooth.SetSyncHandler(SyncHandler);
        	}
        }

    	// Initialize the WifiServiceSync
        if (UtilNetwork.IsWifiAvaiable(mContext)) { 
        	if (Wifi== null) {
        		Wifi= AppRemoteSyncServices.NewServiceDataWifi();
        		Wifi.SetSyncHandler(SyncHandler);
        	}
        	else {
                // Only if the state is none (0), do we know that we haven't started already
                if (Wifi.getState() == 0) {
                	Wifi.EnsureHandlersStatus(AppHandlers.BluetoothHandlerRemote, AppHandlers.CameraSettingsHandlerRemote, null, null, 3);
                }
                Wifi.SetSyncHandler(SyncHandler);
        	}
        }
    }

    /**
     * Switches to the given Bluetooth service but only stops the Wifi camera. The Wifi socket and
     * the Wifi field are kept, unlike SetBluetooth().
     */
    public void SetBluetooth(BluetoothServiceSync serviceBluetooth) {
        // Stop the Wifi camera if it is connected
        if (Wifi!= null) {
	    	if (Wifi.getState()== 3) {
	    		Wifi.stopCameraRequest();
	    	}
        }
        
    	if (Bluetooth== null) {
        	// Set service data
        	Bluetooth= serviceBluetooth;
    	}
    	else {
        	// On a matching name the existing instance is kept and serviceBluetooth is discarded.
        	if (TextUtils.equals(Bluetooth.DeviceName, serviceBluetooth.DeviceName)) {
        		// Same device: make sure it is actually connected
            	if (Bluetooth.getState()!= 3) {
                    // Attempt to connect to the device
                	Bluetooth.connect(Bluetooth.Device);
            	}
            	else {
                	// Refresh serviceBluetooth data
                	Bluetooth.refreshCamera();
            	}
        	}
        	else {
            	// Device name different
            	// Make sure the old connection is stopped
            	if (Bluetooth.getState()!= 0) {
                	// A listening, connecting or connected service is stopped before it is
                	// replaced.
                	Bluetooth.stop();
                	Bluetooth= null;
            	}
            	// Always set Bluetooth
            	Bluetooth= serviceBluetooth;
        	}        		
    	}
    	
    	// Set even while a connect attempt is still pending.
    	ConnectionMode= 1;
    }

    /**
     * ConnectionMode is set first so that RefreshConnection at the end takes the Bluetooth branch.
     * Wifi is torn down as camera, then socket, then service.
     */
    public void SetBluetooth() {
    	ConnectionMode= 1;
        // Close the Wifi connection
        if (Wifi!= null) {
	    	if (Wifi.getState()== 3) {
	    		Wifi.stopCameraRequest();
	    		Wifi.closeSocketRequest();
	    		Wifi.stop();
	    	}
	    	// Dropped whatever its state, so the next Wifi switch needs a new service object.
	    	Wifi= null;
        }
        if (Bluetooth!= null) {
        	if (Bluetooth.getState()== 3) {
        		// send default camera status
        		Bluetooth.setCameraSyncMode(-100);
        		Bluetooth.SyncConnectionMode= -100;
        	} 
        }
    	// connects once, and only to a known device
    	RefreshConnection();
    }

    /**
     * Mirror of SetBluetooth(BluetoothServiceSync). The Bluetooth camera is only paused, and the
     * service stays assigned.
     */
    public void SetWifi(WifiServiceSync serviceWifi) {
    	// Pause the Bluetooth camera if it is connected
        if (Bluetooth!= null) {
	    	if (Bluetooth.getState()== 3) {
	    		Bluetooth.pauseCamera();
	    	}
        }
    	
    	if (Wifi== null) {
        	// Set service data
        	Wifi= serviceWifi;
    	}
    	else {
        	// The host compares case-insensitively and the port must match exactly.
        	// Wifi.TcpAddress must be non-null here.
        	if (Wifi.TcpAddress.equalsIgnoreCase(serviceWifi.TcpAddress) && Wifi.TcpPort== serviceWifi.TcpPort) {
        		// Same address: make sure Wifi is actually connected
            	if (Wifi.getState()!= 3) {
                    // Attempt to connect to the device
                	Wifi.connect(Wifi.TcpAddress, Wifi.TcpPort);
            	}
            	else {
                	// Refresh serviceWifi data
                	Wifi.refreshCameraRequest();
            	}
        	}
        	else {
            	// Address different
            	// Make sure the old connection, connecting or connected, is stopped
            	if (Wifi.getState()!= 0) {
	            	Wifi.stop();
	            	Wifi= null;
            	}
            	// Always set Wifi
            	Wifi= serviceWifi;
        	}        		
    	}
    	
    	ConnectionMode= 2;
    }
    
    /**
     * Mirror of SetBluetooth(): Bluetooth is stopped and dropped, and RefreshConnection then takes
     * the Wifi branch.
     */
    public void SetWifi() {
    	ConnectionMode= 2;
        // Close the Bluetooth connection
        if (Bluetooth!= null) {
	    	if (Bluetooth.getState()== 3) {
	    		Bluetooth.stopCamera();
	    		Bluetooth.stop();
	    	}
	    	Bluetooth= null;
        }
        if (Wifi!= null) {
	    	if (Wifi.getState()== 3) {
	    		// send default camera status
	    		Wifi.setCameraSyncMode(-100);
	    	}
        }
    	// connects once, and only to a known port
    	RefreshConnection();
    }
    
	/**
	 * Stops and drops both services whatever their state. ConnectionMode is left unchanged.
	 */
	public void CloseConnection() {
        if (Bluetooth!= null) {
        	Bluetooth.stopCamera();
        	Bluetooth.stop();
        }
        Bluetooth= null;
        if (Wifi!= null) {
        	Wifi.stopCameraRequest();
        	Wifi.closeSocketRequest();
        	Wifi.stop();
        }
        Wifi= null;
    }
    
    /**
     * Services stay assigned. The stop status is sent before the camera stops, then recorded in
     * SyncConnectionMode.
     */
    public void StopCamera() {
        if (Bluetooth!= null) {
            // Send stop camera status
        	Bluetooth.setCameraSyncMode(-101);
        	Bluetooth.stopCamera();
        	Bluetooth.SyncConnectionMode= -101;
        }
        if (Wifi!= null) {
            // Send stop camera status
        	Wifi.setCameraSyncMode(-101);
        	Wifi.stopCameraRequest();
        	Wifi.SyncConnectionMode= -101;
        }
    }
    
    public void RefreshCamera(int cameraMode) {
    	if (ConnectionMode== 1) {
	        if (Bluetooth!= null) {
	            // Send current camera status
	        	Bluetooth.setCameraSyncMode(cameraMode);
	        	Bluetooth.refreshCamera();
	        	Bluetooth.SyncConnectionMode= cameraMode;
	        }
    	}
    	else {
	        if (Wifi!= null) {
	            // Send current camera status
	        	Wifi.setCameraSyncMode(cameraMode);
	        	Wifi.refreshCameraRequest();
	        	Wifi.SyncConnectionMode= cameraMode;
	        }
    	}
    }
    
    public void RefreshConnection() {
    	if (ConnectionMode== 1) {
	        if (Bluetooth!= null) {
	            if (Bluetooth.getState()!= 3) {
	                // Attempting to connect
	            	Bluetooth.start();
	            	if (Bluetooth.Device!= null) {
		            	// Attempt to connect to the device
		                Bluetooth.connect(Bluetooth.Device);
	            	}
	            }
	            else {
		            // Already connected: send default camera status
		            Bluetooth.setCameraSyncMode(-100);
		            Bluetooth.SyncConnectionMode= -100;
		        	Bluetooth.refreshCamera();
	            }
	        }
    	}
    	else {
	        if (Wifi!= null) {
	            if (Wifi.getState()!= 3) {
	                // Attempting to connect
	            	if (Wifi.TcpPort> 0) {
	            		Wifi.connect(Wifi.TcpAddress, Wifi.TcpPort);
	            	}
	            }
	            else {
		            // Already connected: send default camera status
		            Wifi.setCameraSyncMode(-100);
		            Wifi.SyncConnectionMode= -100;
		        	Wifi.refreshCameraRequest();
	            }
	        }
    	}
    }
    
    // The Handler that gets information back from sync service
    private final Handler SyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// getInt returns 0 for a missing key, so a message without "state" takes the state 0
        	// branch of case 1.
        	Bundle data= msg.getData();
        	int state= data.getInt("state");
        	int extra= data.getInt("extra");
            // Case 1 updates the Bluetooth side and case 2 the Wifi side. Other codes are ignored.
            switch (msg.what) {
            case 1:
            	// Connected?
            	if (state== 3) {
            		// Update status
            		ConnectionMode= 1;
            	}
            	else if (state== 0) {
            		// Setup sync handlers
            		if (UtilNetwork.IsBluetoothAvailable()) {
                		// Replaces the Bluetooth service with a fresh one without stopping the old
                		// instance.
                		Bluetooth= AppRemoteSyncServices.NewServiceDataBluetooth();
                		Bluetooth.SetSyncHandler(SyncHandler);
            		}
            		
                	// Refresh connection list
                	AppRemoteSync.SyncListAdapter.notifyDataSetChanged();
            	}
                break;
            case 2:
            	// Connected?
            	if (state== 3) {
            		// Set WIFI connection
            		ConnectionMode= 2;
        			AppRemoteSync.HandleWifiConnected();            		
            	}
                break;
            }
        }
    };
}
