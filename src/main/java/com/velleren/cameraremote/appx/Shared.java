package com.velleren.cameraremote.appx;

/**
 * Device status the camera reports to the remote in its BATTERYDISK line.
 */
public class Shared {

	// null until the camera screen fills it; SendBatteryAndDiskStatus sends nothing before that
	public static AppStatusData gAppStatus;
	// asked to refresh gAppStatus when the last status is older than 5 s
	public static StatusEvents gStatusEvents;

	public static class AppStatusData {
		public StorageStatusData StorageStatus = new StorageStatusData();
		public BatteryStatusData BatteryStatus = new BatteryStatusData();
	}

	public static class StorageStatusData {
		public long Available;		// MB free on internal storage
		public long AvailableSD;	// MB free on the SD card / user folder
	}

	public static class BatteryStatusData {
		public float Percent;
		public boolean Charging;
	}

	public interface StatusEvents {
		void BatteryStatusEvent();
	}
}
