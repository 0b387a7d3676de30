/*
 * Tracks the device position through Android's LocationManager and can also report heading from
 * the orientation sensor. RegisterLocationListeners builds a fine-accuracy listener, a
 * coarse-accuracy listener and a GPS status listener, then attaches the two location listeners to
 * the best enabled providers. Fine fixes go to OnNewLocationListener; coarse fixes only replace
 * newLocation under accuracy rules. Satellite events update gpsCount and gpsFixed. All state is
 * static, so every instance shares one set of listeners, callbacks and results. AppShared.gContext
 * must be set before anything is registered.
 */
package com.velleren.cameraremote;

import android.app.Service;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

public class MyLocationManager {

	/**
	 * Set by each location listener's status callback; each side checks the other's flag, so a
	 * false availability report is sent only when the other provider is not marked available
	 * either.
	 */
	private static boolean				coarseLocAvailable;
	private static boolean				fineLocAvailable;
	/**
	 * Minimum time in milliseconds between updates. It is static, so a new instance changes the
	 * interval used by the next registration for all instances.
	 */
	private static long					updateInterval	= 1000;
	private static LocationManager		locationManager;
	private static LocationListener		locationListenerCoarse, locationListenerFine;
	private static Criteria				criteriaCoarse, criteriaFine;
	private static OnNewLocationListener mNewLocationListener;
	private static OnNewSensorRotationListener mNewRoationListener;
	private static OnGpsAvailabilityChangedListener mGpsAvailabilityChangedListener;
	/**
	 * Written by the GPS status listener and reset to 0 and false whenever the location listeners
	 * are removed.
	 */
	public static int					gpsCount;
	public static boolean				gpsFixed;
	private static OnGpsFixedListener	mGpsFixedListener;
	private static GpsStatus.Listener	gpsstatusListener;
	private static SensorManager		sensorManager;
	private static Sensor				orientationSensor;
	private static Sensor				accelerometer;
	private static Sensor				magnetometer;
	private static SensorEventListener	sensorListener;

	/**
	 * Only stores the interval; no updates arrive until RegisterLocationListeners or
	 * ChangeUpdateInterval runs.
	 */
	public MyLocationManager(long aUpdateInterval) {
		updateInterval = aUpdateInterval;
	}

	/**
	 * Registers location updates at once, and the orientation sensor as well when bSensors is
	 * true.
	 */
	public MyLocationManager(long aUpdateInterval, boolean bSensors) {

		updateInterval = aUpdateInterval;
		RegisterLocationListeners();
		if (bSensors) RegisterSensorListeners();
	}

	public interface OnNewLocationListener {
		public void onNewLocation(Location newLocation);
	}

	public interface OnNewSensorRotationListener {
		public void onNewSensorRotation(float sRotation);
	}

	public interface OnGpsAvailabilityChangedListener {
		public void onGpsAvailabilityChanged(boolean isAvailable);
	}

	public interface OnGpsFixedListener {
		public void onGpsFixedListener(boolean gpsFixed);
	}

	/**
	 * Both location listeners use this as the reference for their time and accuracy filters. It is
	 * public, and this class only reads it.
	 */
	public static Location lastLocation;
	/**
	 * Latest accepted fix, written by both location listeners and by both RequestLastKnownLocation
	 * overloads.
	 */
	public static Location newLocation;

	/**
	 * Location listeners are removed before sensors. Each step also catches its own exceptions.
	 */
	public void Close() {
		try {
			UnRegisterLocationListeners();
			UnRegisterSensorListeners();
		} catch (Exception e1) {
		}
	}

	public boolean IsLocationManagerRunning() {
		return locationManager != null;
	}

	/**
	 * Returns false whenever the listeners are unregistered, even if GPS is switched on, because
	 * unregistering nulls locationManager.
	 */
	public boolean IsGPSEnabled() {
		if (locationManager == null) return false;
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The callback field is static, so setting it here replaces the callback for every instance.
	 */
	public void setOnNewLocationListener(OnNewLocationListener onNewLocation) {
		mNewLocationListener = onNewLocation;
	}

	public void setOnGpsAvailabilityChangedListener(
			OnGpsAvailabilityChangedListener onGpsChanged) {
		mGpsAvailabilityChangedListener = onGpsChanged;
	}

	public void setOnNewRotationListener(
			OnNewSensorRotationListener onNewRotation) {
		mNewRoationListener = onNewRotation;
	}

	public void setOnGpsFixedListener(OnGpsFixedListener onGpsFixed) {
		mGpsFixedListener = onGpsFixed;
	}

	/**
	 * Call this function to request an update from last know location for the
	 * given provider. Call this only if the location manager has been
	 * initialized.
	 */
	public static void RequestLastKnownLocation(String aProvider) {
		Location aLoc = null;

		aLoc = locationManager.getLastKnownLocation(aProvider);
		// newLocation is overwritten even when the provider has no cached fix, but the listener is
		// called only for a non-null one.
		newLocation = aLoc;
		if (aLoc != null)
			if (mNewLocationListener != null) {
				mNewLocationListener.onNewLocation(aLoc);
			}
	}

	/**
	 * Request a location for the GPS provider, if it fails, it will try for the
	 * network provider.
	 * 
	 * @return the last known location, or null if none is available
	 */
	public static Location RequestLastKnownLocation() {

		if (locationManager == null) return null;
		// GPS cached fix is tried first, with the network provider as fallback.
		newLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (newLocation == null) {
			newLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return newLocation;
	}

	/**
	 * Call this function to change the update interval.
	 */
	public void ChangeUpdateInterval(long aUpdateInterval) {

		updateInterval = aUpdateInterval;
		// Re-registration is needed because the interval is read only when requestLocationUpdates
		// is called; false keeps the sensors running.
		DisableLocationUpdate(false);
		RegisterLocationListeners();
	}

	/**
	 * Call this function to stop getting location updates.
	 */
	public static void DisableLocationUpdate(boolean stopSensors) {

		try {
			// Counters are reset before the null check, so they are cleared even when nothing is
			// registered.
			gpsFixed = false;
			gpsCount = 0;
			if (locationManager == null) return;
			if (gpsstatusListener != null) {
				locationManager.removeGpsStatusListener(gpsstatusListener);
			}
			if (locationListenerCoarse != null) {
				locationManager.removeUpdates(locationListenerCoarse);
			}
			if (locationListenerFine != null) {
				locationManager.removeUpdates(locationListenerFine);
			}
			locationListenerCoarse = null;
			locationListenerFine = null;
			gpsstatusListener = null;
			// With locationManager null, IsLocationManagerRunning reports false and the GPS status
			// listener ignores late events.
			locationManager = null;
			// Unlike UnRegisterSensorListeners, sensorListener is kept here, so a later
			// RegisterSensorListeners reuses it.
			if (stopSensors) {
				if (sensorManager != null) {
					sensorManager.unregisterListener(sensorListener,
							orientationSensor);
				}
				sensorManager = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call this function to stop getting location updates.
	 */
	public static void UnRegisterLocationListeners() {
		try {
			gpsFixed = false;
			gpsCount = 0;
			if (locationManager == null) return;
			if (gpsstatusListener != null) {
				// refused from Android 12 on, as addGpsStatusListener is; the updates are removed anyway
				try {
				locationManager.removeGpsStatusListener(gpsstatusListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (locationListenerCoarse != null) {
				locationManager.removeUpdates(locationListenerCoarse);
			}
			if (locationListenerFine != null) {
				locationManager.removeUpdates(locationListenerFine);
			}
			locationListenerCoarse = null;
			locationListenerFine = null;
			gpsstatusListener = null;
			// Nulling the fields lets RegisterLocationListeners start from scratch and makes
			// repeated calls return early.
			locationManager = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call this function to stop rotation sensor updates.
	 */
	public static void UnRegisterSensorListeners() {

		try {
			if (sensorManager == null) return;
			// Listener and manager are both nulled, so the next RegisterSensorListeners builds a
			// fresh listener.
			sensorManager.unregisterListener(sensorListener, orientationSensor);
			sensorListener = null;
			sensorManager = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize the location manager to receive location updates.
	 */
	public static void RegisterLocationListeners() {

		// Listeners registered before are removed first; their fields are replaced below.
		UnRegisterLocationListeners();
		locationManager = (LocationManager) AppShared.gContext
				.getSystemService(Service.LOCATION_SERVICE);
		// Define the criteria how to select the locatioin provider
		criteriaFine = new Criteria();
		criteriaCoarse = new Criteria();
		criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
		criteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);

		// Listeners must exist before the requestLocationUpdates and addGpsStatusListener calls
		// below, which are given these fields.
		CreateLocationListeners();
		// With enabledOnly true, getBestProvider returns null when no enabled provider matches,
		// and that listener is then never attached. Both criteria can resolve to the same
		// provider.
		String fineProvider = locationManager.getBestProvider(criteriaFine,
				true);
		if (fineProvider != null) {
			// A minimum distance of 0 means updates are limited only by time.
			locationManager.requestLocationUpdates(fineProvider, updateInterval,
					0, locationListenerFine);
		}
		String corseProvider = locationManager.getBestProvider(criteriaCoarse,
				true);
		if (corseProvider != null) {
			locationManager.requestLocationUpdates(corseProvider,
					updateInterval, 0, locationListenerCoarse);
		}
		try {
			locationManager.addGpsStatusListener(gpsstatusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Private function to create the listeners for location updates.
	 */
	private static void CreateLocationListeners() {
		locationListenerCoarse = new LocationListener() {
			public void onLocationChanged(Location newLoc) {
				try {
					// Fixes are used only within 4000 ms of lastLocation: with lastLocation at
					// 10000 ms, a fix at 13500 passes and one at 14000 is dropped.
					if (lastLocation != null) {
						Long timeDiff = Math.abs(newLoc.getTime()
								- lastLocation.getTime());
						if (timeDiff >= 4000) return;
					}
					// A coarse fix replaces newLocation only while the fine provider is
					// unavailable and its accuracy radius is smaller than lastLocation's, if any.
					// No listener is notified.
					if (!fineLocAvailable && newLoc.hasAccuracy()
							&& (lastLocation == null || lastLocation.hasAccuracy()
							&& newLoc.getAccuracy() < lastLocation.getAccuracy())) {
						newLocation = newLoc;
					}
				} catch (Exception e) {
				}
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE both clear the coarse flag, while
				// AVAILABLE reports true without checking the fine side.
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					coarseLocAvailable = false;
					if (!fineLocAvailable && mGpsAvailabilityChangedListener != null) {
						mGpsAvailabilityChangedListener
								.onGpsAvailabilityChanged(false);
					}
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					coarseLocAvailable = false;
					if (!fineLocAvailable && mGpsAvailabilityChangedListener != null) {
						mGpsAvailabilityChangedListener
								.onGpsAvailabilityChanged(false);
					}
					break;
				case LocationProvider.AVAILABLE:
					coarseLocAvailable = true;
					if (mGpsAvailabilityChangedListener != null) {
						mGpsAvailabilityChangedListener
								.onGpsAvailabilityChanged(true);
					}
					break;
				}
				extras.isEmpty();
			}
		};
		locationListenerFine = new LocationListener() {
			public void onLocationChanged(Location newLoc) {
				try {
					// Network-provider fixes are dropped here, so only fixes from other providers
					// reach mNewLocationListener.
					if (newLoc.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) return;
					if (lastLocation != null) {
						Long timeDiff = Math.abs(newLoc.getTime()
								- lastLocation.getTime());
						// This is the reverse of the coarse filter: a fix needs at least 500 ms
						// from lastLocation, so a gap of 300 ms is dropped and 800 ms is accepted.
						if (timeDiff < 500) return;
					}
					newLocation = newLoc;
					if (mNewLocationListener != null) {
						mNewLocationListener.onNewLocation(newLocation);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				// Same rules as the coarse listener, with the roles of the two flags swapped.
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					fineLocAvailable = false;
					if (!coarseLocAvailable	&& mGpsAvailabilityChangedListener != null) {
						mGpsAvailabilityChangedListener
								.onGpsAvailabilityChanged(false);
					}
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					fineLocAvailable = false;
					if (!coarseLocAvailable	&& mGpsAvailabilityChangedListener != null) {
						mGpsAvailabilityChangedListener
								.onGpsAvailabilityChanged(false);
					}
					break;
				case LocationProvider.AVAILABLE:
					fineLocAvailable = true;
					if (mGpsAvailabilityChangedListener != null) {
						mGpsAvailabilityChangedListener
								.onGpsAvailabilityChanged(true);
					}
					break;
				}
				extras.isEmpty();
			}
		};
		gpsstatusListener = new GpsStatus.Listener() {
			public void onGpsStatusChanged(int event) {
				// Events arriving after unregistering are ignored, since getGpsStatus below needs
				// the manager.
				if (locationManager == null)
				 return;
				// Starting or stopping the engine clears the count and fix state and tells the
				// listener.
				if (event == GpsStatus.GPS_EVENT_STARTED
						|| event == GpsStatus.GPS_EVENT_STOPPED) {
					gpsCount = 0;
					gpsFixed = false;
					if (mGpsFixedListener != null) {
						mGpsFixedListener.onGpsFixedListener(gpsFixed);
					}
				}
				// The first fix sets gpsFixed before any satellites are counted; the next
				// satellite event may clear it again.
				if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
					gpsFixed = true;
					if (mGpsFixedListener != null) {
						mGpsFixedListener.onGpsFixedListener(gpsFixed);
					}
				}
				if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
					int iLowestSnr = 100;
					// The count is rebuilt from zero on each event and includes only satellites
					// used in the fix.
					gpsCount = 0;
					GpsStatus status = locationManager.getGpsStatus(null);
					Iterable<GpsSatellite> sats = status.getSatellites();
					Iterator<GpsSatellite> satI = sats.iterator();
					StringBuilder tempStringBuilder = new StringBuilder();
					int count = 0;
					while (satI.hasNext()) {
						count++;
						GpsSatellite gpsSat = satI.next();
						tempStringBuilder.append(gpsSat.getPrn() + ": ");
						int iSnr = (int) gpsSat.getSnr();
						tempStringBuilder.append(iSnr + " Snr");
						if (gpsSat.usedInFix()) {
							gpsCount++;
							tempStringBuilder.append(" (*) ");
							if (iSnr < iLowestSnr) {
								iLowestSnr = iSnr;
							}
						}
						if (gpsSat.hasEphemeris()) {
							tempStringBuilder.append(" Eph ");
						}
						if (gpsSat.hasAlmanac()) {
							tempStringBuilder.append(" Alm ");
						}
					}
					tempStringBuilder.length();
					gpsCount = gpsCount <= 0 ? 0 : gpsCount;
					// Treat the GPS as fixed once more than two satellites are used in the fix
					if (gpsCount > 2) {
						gpsFixed = true;
					} else {
						gpsFixed = false;
					}
					if (mGpsFixedListener != null) {
						mGpsFixedListener.onGpsFixedListener(gpsFixed);
					}
				}
			}
		};
	}

	/**
	 * Call this to activate sensors
	 */
	public void RegisterSensorListeners() {
		// Clears any earlier registration. sensorListener survives only when sensorManager was
		// already null, such as after DisableLocationUpdate(true), and is then reused.
		UnRegisterSensorListeners();
		sensorManager = (SensorManager) AppShared.gContext
				.getSystemService(Service.SENSOR_SERVICE);
		if (sensorListener == null) {
			CreateSensorListeners();
		}
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ORIENTATION);
		// Only the first orientation sensor is used. If there is none, nothing is registered and
		// rotation callbacks never fire.
		if (sensors.size() > 0) {
			orientationSensor = sensors.get(0);
			sensorManager.registerListener(sensorListener, orientationSensor,
					SensorManager.SENSOR_DELAY_UI);
		} else {
			orientationSensor = null;
		}
	}

	private void registerSensor(int sType) {
		Sensor s = sensorManager.getDefaultSensor(sType);
		if (s != null) {
			sensorManager.registerListener(sensorListener, s, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Create Listeners for the heading sensors.
	 */
	private void CreateSensorListeners() {
		sensorListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// For TYPE_ORIENTATION events, values[0] is the azimuth in degrees, so the
				// callback receives a heading from 0 to 360.
				if (mNewRoationListener != null) {
					mNewRoationListener
							.onNewSensorRotation(event.values[0]);
				}
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
	}
}
