/*
 * Sensor listener tied to a UnityActivity. It stores the activity and its creation time, but its
 * sensor callbacks and its OnResume and OnPause hooks have empty bodies, so it sends nothing
 * anywhere.
 */
package com.drarivo.airship_hunter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorManagerEvent implements SensorEventListener {
	private UnityActivity mainActivity = null;
	private long lastUpdate;
	private SensorManager sensorManager;

	public SensorManagerEvent(UnityActivity activity)
	{
		mainActivity = activity;

		// Wall-clock milliseconds at construction, kept in lastUpdate.
		lastUpdate = System.currentTimeMillis();
	}

	@Override
	public void onSensorChanged(SensorEvent arg0) {
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	public void OnResume()
	{
	}

	public void OnPause()
	{
	}
}
