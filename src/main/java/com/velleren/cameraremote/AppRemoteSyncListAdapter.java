/*
 * Draws one row per SyncServiceData, with a status line, a background colour from the item's
 * Selected flag and Bluetooth/WiFi icon backgrounds chosen by connection state 3. Each bind
 * attaches click listeners from AppRemoteSyncServices, bound to that row's position and item.
 * getCount and setListObjects make mList, not the list handed to the ArrayAdapter base, the source
 * of rows. The static SetRemoteConnectedStatusImage fills separate name views and tints icons for
 * one service, taking its WiFi label from the shared AppShared address.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppRemoteSyncListAdapter extends ArrayAdapter<SyncServiceData> {

	private Context mContext;
	private	 ArrayList<SyncServiceData> mList;

	/**
	 * Static, so both drawables are loaded from AppShared.gResources on the first construction and
	 * shared by every later adapter; AppShared.gResources must already be set by then.
	 */
	private static Drawable mDrawableConnected;
	private static Drawable mDrawableNotConnected;
	
	public AppRemoteSyncListAdapter(Context context, int textViewResourceId, ArrayList<SyncServiceData> list) {
		super(context, textViewResourceId, list);
		mContext = context;
		mList = list;
		if (mDrawableConnected == null) {
			mDrawableConnected = AppShared.gResources.getDrawable(R.drawable.btn_backgroud_w1_src_dark);
		}
		if (mDrawableNotConnected == null) {
			mDrawableNotConnected = AppShared.gResources.getDrawable(R.drawable.btn_backgroud_w1_src);
		}
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.layout_remote_sync_list_item, null);
			view.setClickable(true);
		}
		
		// A null or empty list returns the row as it is, which may be a freshly inflated row with
		// no data filled in.
		if (mList == null || mList.size() < 1) return view;
		SyncServiceData service = mList.get(position);
		if (service == null) {
			return view;
		}
		
		if (position > -1) {
			view.setTag(service);
			TextView mBluetoothName = (TextView) view.findViewById(R.id.txtBluetoothName);
			TextView mWifiName = (TextView) view.findViewById(R.id.txtWifiName);
			
			Button mButtonDisconnect = (Button) view.findViewById(R.id.btnDisconnect);
			ImageView mButtonBluetooth = (ImageView) view.findViewById(R.id.btnBluetooth);
			ImageView mButtonWifi = (ImageView) view.findViewById(R.id.btnWifi);
			TextView mConnectStatus = (TextView) view.findViewById(R.id.textViewConnectionStatus);
			// display connection mode AND status (state 3 = connected)
			if (service.Bluetooth != null) {
				String deviceName = service.Bluetooth.DeviceName;
				// Bluetooth wins over WiFi: when a Bluetooth object exists, the WiFi address is
				// never shown. For example, with both present, a Bluetooth state other than 3 and
				// a null device name, the text is "Not connected".
				if (service.Bluetooth.getState() == 3) {
					mConnectStatus.setText(service.Bluetooth.DeviceName);
				} else {
					if (deviceName == null) {
						mConnectStatus.setText("Not connected");
					} else {
						mConnectStatus.setText(service.Bluetooth.DeviceName);
					}
				}
			} else if (service.Wifi != null) {
				mConnectStatus.setText(service.Wifi.TcpAddress+":"+String.valueOf(service.Wifi.TcpPort));
			} else {
				mConnectStatus.setText("Not connected");
			}
			
			// This colour is always replaced by the Selected block just below, so the item's
			// Selected flag alone decides the final background.
			if (view.isSelected()) {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.blue2D));
			} else {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.bw40));
			}
			if (service.Selected) {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.blue2D));
			} else {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.bw40));
			}
			
			// An icon gets the dark "connected" drawable only when its own service reports state
			// 3; a missing service counts as not connected.
			if (service.Bluetooth != null && service.Bluetooth.getState() == 3) {
				mButtonBluetooth.setBackgroundDrawable(mDrawableConnected);
			} else {
				mButtonBluetooth.setBackgroundDrawable(mDrawableNotConnected);
			}
			if (service.Wifi != null && service.Wifi.getState() == 3) {
				mButtonWifi.setBackgroundDrawable(mDrawableConnected);
			} else {
				mButtonWifi.setBackgroundDrawable(mDrawableNotConnected);
			}
			
			// New listeners are built on every bind, so a recycled row acts on the item now at its
			// position, not on the item it showed before.
			AppRemoteSyncServices.ItemBluetoothClickListener mBluetoothClickListener = new AppRemoteSyncServices.ItemBluetoothClickListener(mContext, position, service);
			AppRemoteSyncServices.ItemWifiClickListener mWifiClickListener = new AppRemoteSyncServices.ItemWifiClickListener(mContext, position, service);
			AppRemoteSyncServices.ItemDisconnectClickListener mDisconnectClickListener = new AppRemoteSyncServices.ItemDisconnectClickListener(mContext, position, service);
			AppRemoteSyncServices.ListItemClickListener mItemClickListener = new AppRemoteSyncServices.ListItemClickListener(mContext, position, service);
			mButtonBluetooth.setOnClickListener(mBluetoothClickListener);
			mButtonWifi.setOnClickListener(mWifiClickListener);
			mButtonDisconnect.setOnClickListener(mDisconnectClickListener);
			view.setOnClickListener(mItemClickListener);
       }
		
		return view;
	}
	
	/**
	 * Replaces the list read by getView; getCount counts it too.
	 */
	public void setListObjects(ArrayList<SyncServiceData> list) {
		mList = list;
	}

	// The rows are those of mList, not of the list the ArrayAdapter base was given
	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is not called for it.
		return mList == null ? 0 : mList.size();
	}

	/**
	 * Both connection checks use state 3 as connected, which tints that icon red2D. Any exception,
	 * such as one from a null argument, is caught and printed, and the views may then be left
	 * partly updated.
	 */
	public static void SetRemoteConnectedStatusImage(SyncServiceData mSelectedService, TextView mBluetoothName,
			TextView mWifiName, ImageView mButtonBluetooth, ImageView mButtonWifi) {
		try {
		// The name is "Not connected" when there is no Bluetooth object; it can be null when one
		// exists with a null DeviceName, and it is then shown as "Not available" if not connected.
		String deviceName = mSelectedService.Bluetooth != null ? mSelectedService.Bluetooth.DeviceName : "Not connected";
		String wifiName = null;
		if (mSelectedService.Bluetooth != null) {
			// check bluetooth connection (state 3 = connected)
			if (mSelectedService.Bluetooth.getState() == 3) {
				mBluetoothName.setText(deviceName);
				mBluetoothName.invalidate();
				mButtonBluetooth.setColorFilter(AppShared.gResources.getColor(R.color.red2D));
				mButtonBluetooth.invalidate();
			} else {
				if (deviceName == null) {
					deviceName = "Not available";
				}
				mBluetoothName.setText(deviceName);
				mBluetoothName.invalidate();
				mButtonBluetooth.setColorFilter(null);
				mButtonBluetooth.invalidate();
			}
		} else {
			mBluetoothName.setText(deviceName != null ? deviceName : "Not connected");
			mBluetoothName.invalidate();
			mButtonBluetooth.setColorFilter(null);
			mButtonBluetooth.invalidate();
		}	

		// check wifi connection
		wifiName = AppShared.gWifiInfoIp + ":" + String.valueOf(AppShared.gWifiInfoPort);
		if (mSelectedService.Wifi != null) {
			if (mSelectedService.Wifi.getState() == 3) {
				mWifiName.setText(wifiName);
				mWifiName.invalidate();
				mButtonWifi.setColorFilter(AppShared.gResources.getColor(R.color.red2D));
				mButtonWifi.invalidate();
			} else {
				// not connect, use basic name
				mWifiName.setText(wifiName);
				mWifiName.invalidate();
				mButtonWifi.setColorFilter(null);
				mButtonWifi.invalidate();
			}
		} else {
			// not connect, use basic name
			mWifiName.setText(wifiName);
			mWifiName.invalidate();
			mButtonWifi.setColorFilter(null);
			mButtonWifi.invalidate();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
