/*
 * Keeps the app-wide list of SyncServiceData and the selection state in static fields, and
 * supplies the listeners that the row adapter and list views attach. Selection is a Selected flag
 * on each item. The selection listeners clear the previous flag, set the new one, publish the item
 * as AppRemoteSync.SelectedSyncServiceData, refresh its camera, redraw through
 * AppRemoteSync.SyncListAdapter and stop the cameras of unselected items. Factory methods build
 * Bluetooth and WiFi sync objects wired to the AppHandlers handlers, with default names and
 * addresses.
 */
package com.velleren.cameraremote;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

public class AppRemoteSyncServices {

    private static MyCameraPreview myCameraPreview;

    private static AppRemoteSyncServices	mSyncServices;

    // App remote sync service data objects array and items
	public static ArrayList<SyncServiceData> ServiceList = new ArrayList<SyncServiceData>();

		
	/**
	 * Lazily created. Only the first call also stores the camera preview from
	 * MyCameraPreview.GetMyCameraPreview.
	 */
	public static AppRemoteSyncServices getInstance() {
		if (mSyncServices == null) {
			mSyncServices = new AppRemoteSyncServices();
            myCameraPreview = MyCameraPreview.GetMyCameraPreview();
		}
		return mSyncServices;
	}
	
	/**
	 * The Bluetooth service is started before it is returned, and its DeviceName is set after
	 * start. The AppHandlers handlers and context must be set before this is called.
	 */
	public static BluetoothServiceSync NewServiceDataBluetooth() {
		BluetoothServiceSync bt = new BluetoothServiceSync(AppHandlers.HandlerContext, 
		AppHandlers.BluetoothHandlerRemote, AppHandlers.CameraSettingsHandlerRemote, 
		null, null, AppShared.MY_UUID, 3);
		bt.start();
		bt.DeviceName = "Not connected";
		bt.Device = null;
		return bt;
	}
	
	public static WifiServiceSync NewServiceDataWifi() {
		WifiServiceSync wifi = new WifiServiceSync(AppHandlers.HandlerContext, 
		AppHandlers.BluetoothHandlerRemote, AppHandlers.CameraSettingsHandlerRemote, 
		null, null, 3);
		wifi.TcpAddress = "0.0.0.0";
		wifi.TcpPort = 0;
		return wifi;
	}
	
	/**
	 * ArrayList allows duplicates, and remove drops only the first element that is equal.
	 */
	public static void AddServiceItem(SyncServiceData mData) {
		ServiceList.add(mData);
	}

	public static void RemoveServiceItem(SyncServiceData mData) {
		ServiceList.remove(mData);
	}
	
	/**
	 * Every item, the target included, has its flag cleared and StopCamera called before the
	 * target is flagged, so only the target ends up selected. A null argument throws only after
	 * all cameras have been stopped.
	 */
	public static void SetSelected(SyncServiceData mSelectedData) {
		for (SyncServiceData item : ServiceList) {
			item.Selected = false;
			item.StopCamera();
			if (item.equals(mSelectedData)) {
			} else {
			}
		}
		mSelectedData.Selected = true;
	}

	/**
	 * Returns the first flagged item in list order, or null when none is flagged.
	 */
	public static SyncServiceData GetSelected() {
		for (SyncServiceData item : ServiceList) {
			if (item.Selected) {
				return item;
			}
		}
		return null;
	}
	
	public static int GetSelectedPosition() {
		for (int i = 0; i < ServiceList.size(); i++) {
			SyncServiceData item = ServiceList.get(i);
			if (item.Selected) {
				return i;
			}
		}
		return -1;
	}
	
	// Listen to current selected item
	public static class ListItemSelectedListener implements AdapterView.OnItemSelectedListener {
		private Context mContext;
		private int mPosition;
		private SyncServiceData mItem;
	    
		public ListItemSelectedListener(Context context) {
		    this.mContext = context;
		}
	    
		public ListItemSelectedListener(Context context, int position, SyncServiceData item) {
		    this.mContext = context;
		    this.mPosition = position;
		    this.mItem = item;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			this.mPosition = position;
			// The position is looked up in ServiceList, so the view's adapter must list the same
			// items in the same order.
			this.mItem = ServiceList.get(position);
			
			// unselect last item
			SyncServiceData lastSelected = GetSelected();
			// Only the first flagged item is cleared; any other item still flagged keeps its flag
			// and its camera, because the loop below skips it.
			if (lastSelected != null && !lastSelected.equals(mItem)) {
				lastSelected.Selected = false;
			}
			// select current item
			mItem.Selected = true;
			AppRemoteSync.SelectedSyncServiceData = mItem;
			AppRemoteSync.SelectedSyncServiceData.RefreshCamera(-100);
			// redraw list items
			if (AppRemoteSync.SyncListAdapter != null) {
				AppRemoteSync.SyncListAdapter.notifyDataSetChanged();
			}
			// release unused camera objects
			for (SyncServiceData item : ServiceList) {
				if (item.equals(mItem)) {
				} else if (item.Selected){
					// Support multiple camera preview in grid
				} else {
					item.StopCamera();
				}
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			for (SyncServiceData item : ServiceList) {
				item.Selected = false;
			}
		}

	}

	// Listen clicked event
	public static class ListItemClickListener implements View.OnClickListener {
		private Context mContext;
		private int mPosition;
		private SyncServiceData mItem;
	    
		public ListItemClickListener(Context context) {
		    this.mContext = context;
		}
	    
		public ListItemClickListener(Context context, int position, SyncServiceData item) {
		    this.mContext = context;
		    this.mPosition = position;
		    this.mItem = item;
		}
	
		@Override
		public void onClick(View view) {
			
			// unselect last item
			SyncServiceData lastSelected = GetSelected();
			if (lastSelected != null && !lastSelected.equals(mItem)) {
				lastSelected.Selected = false;
			}
			// select current item
			mItem.Selected = true;
			AppRemoteSync.SelectedSyncServiceData = mItem;
			// Unlike onItemSelected, a click also sets the global connection mode from the clicked
			// item.
			AppShared.gConnectionMode = mItem.ConnectionMode;
			mItem.RefreshCamera(-100);
			
			// redraw list items
			if (AppRemoteSync.SyncListAdapter != null) {
				AppRemoteSync.SyncListAdapter.notifyDataSetChanged();
			}
			for (SyncServiceData item : ServiceList) {
				if (item.equals(mItem)) {
					// select current camera
					item.RefreshCamera(-100);
				} else if (item.Selected){
					item.RefreshCamera(-100);
				} else {
					item.StopCamera();
				}
			}
		}
	}
	
	public static class ItemDisconnectClickListener implements View.OnClickListener {
	    private Context mContext;
		private int mPosition;
		private SyncServiceData mItem;
	    
		public ItemDisconnectClickListener(Context context, int position, SyncServiceData item) {
		    this.mContext = context;
		    this.mPosition = position;
		    this.mItem = item;
		}

		@Override
		public void onClick(View v) {
			// The connection is closed before the item is removed. This listener calls
			// SyncListAdapter without a null check, so it must already exist.
			mItem.CloseConnection();
			ServiceList.remove(mItem);
			AppRemoteSync.SyncListAdapter.notifyDataSetChanged();
			// The item's flag is still readable after removal, and the global selection is cleared
			// only if the removed item was the selected one.
			if (mItem.Selected) {
				AppRemoteSync.SelectedSyncServiceData = null;
			}
		}
	}

	public static class ItemBluetoothClickListener implements View.OnClickListener {
	    private Context mContext;
		private int mPosition;
		private SyncServiceData mItem;
	    
		public ItemBluetoothClickListener(Context context, int position, SyncServiceData item) {
		    this.mContext = context;
		    this.mPosition = position;
		    this.mItem = item;
		}

		@Override
		public void onClick(View v) {
			// Only the selected row acts on a press; a press on any other row just shows a toast.
			if (mItem.Selected) {
				AppRemoteSync.HandleBluetoothConnection();
			} else {
				Toast.makeText(mContext, "not current selection", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static class ItemWifiClickListener implements View.OnClickListener {
	    private Context mContext;
		private int mPosition;
		private SyncServiceData mItem;
	    
		public ItemWifiClickListener(Context context, int position, SyncServiceData item) {
		    this.mContext = context;
		    this.mPosition = position;
		    this.mItem = item;
		}

		@Override
		public void onClick(View v) {
			if (mItem.Selected) {
				String cmd = null;
				if (mItem.Bluetooth != null) {
					// When a Bluetooth link exists, command 16 is first sent over it, followed by
					// CRLF, and then the WiFi connection is handled.
					cmd = String.valueOf(16)+"\r\n";
					AppHandlers.SendRemoteMessage(cmd, mItem.Bluetooth, mItem.Wifi);
				}
				AppRemoteSync.HandleWifiConnection();
			} else {
				Toast.makeText(mContext, "not current selection", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
