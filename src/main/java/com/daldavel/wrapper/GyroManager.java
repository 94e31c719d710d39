package com.daldavel.wrapper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the gyroscope's latest rates in one array that native code holds, so it is filled in place
 * and never replaced. It listens only while the activity is resumed.
 */
public class GyroManager implements SensorEventListener {
	/**
	 * Native code keeps this array, so it is never replaced. It holds rates around x, y and z in
	 * rad/s.
	 */
	private final float[] gyro = new float[3];
	private final SensorManager sensorManager;

	public GyroManager(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public float[] getGyro() {
		return gyro;
	}

	public void resume() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		// Without a gyroscope nothing registers, and the array stays all zero.
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		sensorManager.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		// Copies in place, so the reference native code holds stays current.
		System.arraycopy(event.values, 0, gyro, 0, gyro.length);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
