package com.velleren.cameraremote.app2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from construction on and reports a shake: a reading over
 * ShakeThreshold g. The readings of one shake give one report: a new one counts only
 * ShakeSlopTime ms after the last.
 */
public class ShakeListener implements SensorEventListener {
	private static final float ShakeThreshold = 2.7f;
	private static final long ShakeSlopTime = 1000;

	public interface OnShakeListener {
		void onShake();
	}

	private final OnShakeListener mListener;
	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
	private long mShakeTime = 0;

	public ShakeListener(Context context, OnShakeListener listener) {
		mListener = listener;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		ToggleSensorManager(true);
	}

	/**
	 * Registers (true) or unregisters (false) the accelerometer. Events come on the main thread.
	 */
	public void ToggleSensorManager(boolean enable) {
		if (enable) {
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		else {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// 1 g while the device rests
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce > ShakeThreshold) {
			long now = System.currentTimeMillis();
			if (now - mShakeTime < ShakeSlopTime) return;
			mShakeTime = now;
			mListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
