package com.velleren.cameraremote;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.widget.ListView;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.http.conn.util.InetAddressUtils;

public class UtilNetwork {
	/**
	 * Lower bound checked by IsPortAvailable; a port below it makes that method throw
	 * IllegalArgumentException instead of returning false.
	 */
	private static final int MIN_PORT_NUMBER = 8100;
	private static final int MAX_PORT_NUMBER = 65535;

	/**
	 * Port handed out by GetSocketFreePort; 0 means none has been chosen yet, otherwise it is kept
	 * across calls for as long as IsPortAvailable still reports it free.
	 */
	private static int mFreePort = 0;

	/**
	 * True only when an active network exists and reports itself connected; a missing service or
	 * any other exception yields false.
	 */
	public static boolean IsOnline(Context c) {
		try {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			return (networkInfo != null && networkInfo.isConnected());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks only at the Wi-Fi network type, so a connection still being set up (CONNECTING)
	 * already counts as available; any exception, such as a null NetworkInfo on a device without
	 * Wi-Fi, leaves the result false.
	 */
	public static boolean IsWifiAvaiable(Context context) {
		boolean retVal = false;
		try{
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = mWifi.getState();
			
			if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING ) {
				retVal = true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	      
		return retVal;
	}

	public static String GetWifiIpAddress2(Context context) {
		String result = "127.0.0.1";
		try
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			
			return Formatter.formatIpAddress(ipAddress);
			
		}catch (Exception e){
			e.printStackTrace();
		}     
		return result;
	}

	public static String GetWifiIpAddress(Context context) {
	      String sIpAddress = "127.0.0.1";
	      try{
		      WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		      WifiInfo wifiInf = wifiMan.getConnectionInfo();
		      int ipAddress = wifiInf.getIpAddress();
		      
		      // the address is stored in little-endian byte order; unsigned shifts, as a last octet
		      // of 128 or more makes the int negative
		      int l_ip_4 = ipAddress >>> 24;
		      int l_ip_3 = ipAddress >>> 16 & 255;
		      int l_ip_2 = ipAddress >>> 8 & 255;
		      int l_ip_1 = ipAddress & 255;
		      
		      sIpAddress = String.valueOf(l_ip_1) + "."+ String.valueOf(l_ip_2) + "." + String.valueOf(l_ip_3) + "."+ String.valueOf(l_ip_4);
		      
	      }catch (Exception e){
				e.printStackTrace();
			}
	     
	      return sIpAddress;
	}
	
	/**
	 * Walks every interface and its addresses in the order the system enumerates them and returns
	 * the first address that is not loopback and whose text form is IPv4, so IPv6 addresses are
	 * skipped. Returns null when none qualifies or when the enumeration throws.
	 */
	public static String GetLocalIpAddressString() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
							return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {

		}
		return null;
	}
	
	/**
	 * Opens a throwaway server socket on port 0 so the system picks a free ephemeral port. The
	 * first call caches that port; later calls keep the cached port while IsPortAvailable says it
	 * can still be bound, and swap in the new ephemeral port otherwise. On any exception the
	 * cached value, possibly 0, is returned.
	 */
	public static int GetSocketFreePort(){
		
		try {  
			ServerSocket ss = new ServerSocket(0);  
			if (mFreePort == 0){
				mFreePort = ss.getLocalPort();            
			}else{
				if (IsPortAvailable(mFreePort) == false) {  
					mFreePort = ss.getLocalPort();
				}
			}
			// The probe socket is closed before returning, so the reported port is free for the
			// caller to bind.
			ss.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return mFreePort;
	}

	/**
	 * Rejects ports outside 8100–65535 with IllegalArgumentException rather than false. A port
	 * counts as free only when both a TCP server socket and a UDP socket can bind it; a failure on
	 * either bind returns false.
	 */
	public static boolean IsPortAvailable(int port) {
		if (port < MIN_PORT_NUMBER || port > MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid start port: " +
					port);
		}

		ServerSocket ss = null;
		DatagramSocket ds = null;
		try {
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			ds = new DatagramSocket(port);
			ds.setReuseAddress(true);
			// The finally block still runs after this return and closes both sockets, so the probe
			// does not keep the port occupied.
			return true;
		} catch (IOException e) {
		} finally {
			if (ds != null) {
				ds.close();
			}

			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Fetches the default adapter once and keeps it in AppShared.gBluetoothAdapter. With no
	 * adapter (null, meaning no Bluetooth support) it stops and empties any existing connection
	 * list; otherwise it makes sure the list exists. Returns false on every path.
	 */
	public static boolean InitBluetoothService(){
		try{
			if (AppShared.gBluetoothAdapter == null) {
				AppShared.gBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
   	        }
			
			if (AppShared.gBluetoothAdapter == null) {
				UtilNetwork.ClearBluetoothServiceList();
   	     	}else{
   	     		UtilNetwork.InitBluetoothServiceList();
   	     	}	  
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Shares the lazy adapter lookup with InitBluetoothService, so whichever runs first stores the
	 * adapter. Exceptions are written to a timestamped file under AppShared.RootFolder instead of
	 * the log, and the result stays false.
	 */
	public static boolean IsBluetoothAvailable() {
		boolean retVal = false;
		try {
 			if (AppShared.gBluetoothAdapter == null) {
 				AppShared.gBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
   	        }
 			
 			if (AppShared.gBluetoothAdapter != null) {
 				retVal = true;
   	     	}
			 	
		}catch (Exception e){
	        String fileName = AppShared.RootFolder + "err_IsBluetoothAvailable_" + String.valueOf(System.currentTimeMillis()) + ".txt" ;
	        Util.SaveExceptionToFile(fileName, e);
		}
		return retVal;
	}
	
	/**
	 * Creates the list only when it is null, so existing connections survive repeated calls.
	 */
	public static void InitBluetoothServiceList(){
		try{			
			if (AppShared.gBluetoothList == null) {
				AppShared.gBluetoothList = new ArrayList<BluetoothServiceSync>();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Each connection is stopped before the list is cleared, so no entry leaves the list while
	 * still running; a null or empty list is left as it is.
	 */
	public static void ClearBluetoothServiceList() {
		if (AppShared.gBluetoothList == null) return;
		if (AppShared.gBluetoothList.size() > 0) {
			BluetoothServiceSync mConn;
			for (Iterator<BluetoothServiceSync> it = AppShared.gBluetoothList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.stop();
			}
			
			AppShared.gBluetoothList.clear();
		}
	}
	
	/**
	 * Calls pauseCamera on each registered connection; entries stay in the list.
	 */
	public static void PauseAllBluetoothCameras() {
		if (AppShared.gBluetoothList == null) return;
		if (AppShared.gBluetoothList.size() > 0) {
			BluetoothServiceSync mConn;
			for (Iterator<BluetoothServiceSync> it = AppShared.gBluetoothList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.pauseCamera();
			}
		}
	}
	
	public static void RefreshAllBluetoothCameras() {
		if (AppShared.gBluetoothList == null) return;
		if (AppShared.gBluetoothList.size() > 0) {
			BluetoothServiceSync mConn;
			for (Iterator<BluetoothServiceSync> it = AppShared.gBluetoothList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.refreshCamera();
			}
		}
	}
	
	/**
	 * Stops only the camera on each connection; unlike ClearBluetoothServiceList it neither calls
	 * stop nor removes entries.
	 */
	public static void StopAllBluetoothCameras() {
		if (AppShared.gBluetoothList == null) return;
		if (AppShared.gBluetoothList.size() > 0) {
			BluetoothServiceSync mConn;
			for (Iterator<BluetoothServiceSync> it = AppShared.gBluetoothList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.stopCamera();
			}
		}
	}
	
	/**
	 * Returns the first connection whose DeviceName equals the argument ignoring case, or null
	 * when the list is null, empty or has no match.
	 */
	public static BluetoothServiceSync GetBluetoothConnection(String deviceName) {
		if (AppShared.gBluetoothList == null) return null;
		if (AppShared.gBluetoothList.size() > 0) {
			for (BluetoothServiceSync mConn : AppShared.gBluetoothList) {
				if (mConn.DeviceName.equalsIgnoreCase(deviceName)) {
					return mConn;
				}
			}
		}
		return null;
	}
	
	/**
	 * Creates the list on first use; duplicates are not checked, and ArrayList.add always returns
	 * true.
	 */
	public static boolean AddBluetoothConnection(BluetoothServiceSync mConn) {
		if (AppShared.gBluetoothList == null) {
			UtilNetwork.InitBluetoothServiceList();
		}
		return AppShared.gBluetoothList.add(mConn);
	}
	
	/**
	 * Removes only the first case-insensitive name match.
	 */
	public static void RemoveBluetoothConnection(String deviceName) {
		if (AppShared.gBluetoothList == null) return;
		if (AppShared.gBluetoothList.size() > 0) {
			for (BluetoothServiceSync mConn : AppShared.gBluetoothList) {
				if (mConn.DeviceName.equalsIgnoreCase(deviceName)) {
					AppShared.gBluetoothList.remove(mConn);
					// Leaving the loop right after remove is required, since continuing the
					// for-each over the modified ArrayList would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}
	
	public static void RemoveBluetoothConnection(BluetoothServiceSync mConn) {
		if (AppShared.gBluetoothList == null) return;
		if (AppShared.gBluetoothList.size() > 0) {
			AppShared.gBluetoothList.remove(mConn);
		}
	}
	/**
	 * Removes the first ListView child whose toString() equals the device name ignoring case, then
	 * drops the device from the shared list; when the ListView has no children the shared list is
	 * left untouched.
	 */
	public static void RemoveBluetoothConnectionFromListView(ListView lv, BluetoothServiceSync device){
		if (AppShared.gBluetoothList == null) return;
		if (AppShared.gBluetoothList.size() > 0) {
			String childText = "";
			int childCount = lv.getChildCount();
			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					childText = lv.getChildAt(i).toString();
					if (childText.equalsIgnoreCase(device.DeviceName)) {
						lv.removeViewAt(i);
						break;
					}
				}
				
				AppShared.gBluetoothList.remove(device);
			}
		}
	}
	
	
	/**
	 * Same lazy creation as InitBluetoothServiceList, for Wi-Fi connections.
	 */
	public static void InitWifiServiceList(){
		try{			
			if (AppShared.gWifiList == null) {
				AppShared.gWifiList = new ArrayList<WifiServiceSync>();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops every Wi-Fi connection, then empties the list.
	 */
	public static void ClearWifiServiceList() {
		if (AppShared.gWifiList == null) return;
		if (AppShared.gWifiList.size() > 0) {
			WifiServiceSync mConn;
			for (Iterator<WifiServiceSync> it = AppShared.gWifiList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.stop();
			}
			
			AppShared.gWifiList.clear();
		}
	}
	
	public static void PauseAllWifiCameras() {
		if (AppShared.gWifiList == null) return;
		if (AppShared.gWifiList.size() > 0) {
			WifiServiceSync mConn;
			for (Iterator<WifiServiceSync> it = AppShared.gWifiList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.pauseCameraRequest();
			}
		}
	}
	
	public static void RefreshAllWifiCameras() {
		if (AppShared.gWifiList == null) return;
		if (AppShared.gWifiList.size() > 0) {
			WifiServiceSync mConn;
			for (Iterator<WifiServiceSync> it = AppShared.gWifiList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.refreshCameraRequest();
			}
		}
	}
	
	/**
	 * Sends stopCameraRequest to each entry without removing it; ClearWifiServiceList is the one
	 * that stops and drops connections.
	 */
	public static void StopAllWifiCameras() {
		if (AppShared.gWifiList == null) return;
		if (AppShared.gWifiList.size() > 0) {
			WifiServiceSync mConn;
			for (Iterator<WifiServiceSync> it = AppShared.gWifiList.iterator(); it.hasNext();) {
				mConn = it.next();
				mConn.stopCameraRequest();
			}
		}
	}
	
	public static WifiServiceSync GetWifiConnection(String tcpAddress, String tcpPort) {
		if (AppShared.gWifiList == null) return null;
		if (AppShared.gWifiList.size() > 0) {
			for (WifiServiceSync mConn : AppShared.gWifiList) {
				if (mConn.TcpAddress.equalsIgnoreCase(tcpAddress) && ("".equals(tcpPort) || (mConn.TcpPort == Integer.parseInt(tcpPort)))) {
					return mConn;
				}
			}
		}
		return null;
	}
	
	/**
	 * Creates the list on first use and appends without checking for an existing entry with the
	 * same address and port.
	 */
	public static boolean AddWifiConnection(WifiServiceSync mConn) {
		if (AppShared.gWifiList == null) {
			UtilNetwork.InitWifiServiceList();
		}
		return AppShared.gWifiList.add(mConn);
	}
	
	/**
	 * Same flow as the Bluetooth variant, but child views are matched against the device's
	 * TcpAddress, so the port plays no part in which view is removed.
	 */
	public static void RemoveWifiConnectionFromListView(ListView lv, WifiServiceSync device){
		if (AppShared.gWifiList == null) return;
		if (AppShared.gWifiList.size() > 0) {
			String childText = "";
			int childCount = lv.getChildCount();
			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					childText = lv.getChildAt(i).toString();
					if (childText.equalsIgnoreCase(device.TcpAddress)) {
						lv.removeViewAt(i);
						break;
					}
				}
				
				AppShared.gWifiList.remove(device);
			}
		}
	}
	
	public static void RemoveWifiConnection(WifiServiceSync device) {
		if (AppShared.gWifiList == null) return;
		if (AppShared.gWifiList.size() > 0) {
			AppShared.gWifiList.remove(device);
		}
	}
	
	/**
	 * Removes the first entry at the given address whose port matches, with an empty tcpPort
	 * matching any port; the break after each remove avoids a ConcurrentModificationException from
	 * the for-each.
	 */
	public static void RemoveWifiConnection(String tcpAddress, String tcpPort) {
		if (AppShared.gWifiList == null) return;
		if (AppShared.gWifiList.size() > 0) {
			for (WifiServiceSync mConn : AppShared.gWifiList) {
				if (mConn.TcpAddress.equalsIgnoreCase(tcpAddress)) {
					if ("".equals(tcpPort)) {
						AppShared.gWifiList.remove(mConn);
						break;
					} else if (mConn.TcpPort == Integer.parseInt(tcpPort)) {
						AppShared.gWifiList.remove(mConn);
						break;
					}
				}
			}
		}
	}
	
}
