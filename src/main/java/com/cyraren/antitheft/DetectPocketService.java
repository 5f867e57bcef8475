/*
 * Uses the proximity sensor to tell near from far, showing a toast for near readings. It stops
 * itself the first time a far reading arrives more than 5 seconds after the latest start.
 * Registration happens in onStartCommand, so sensorMan stays null until the service is started,
 * and onDestroy swallows the resulting exception in that case.
 */
package com.cyraren.antitheft;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class DetectPocketService extends Service implements SensorEventListener {
	private SensorManager sensorMan;
	private Sensor proximitySensor;
	long startTime = 0;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("create", "createxxx");
	}

	@Override
	public void onDestroy() {
		try {
			sensorMan.unregisterListener(this);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorMan.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sensorMan.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		
		// Each start command registers this listener again and resets the 5-second window.
		startTime = System.currentTimeMillis();
		Toast.makeText(this,"hehehe. start cmd", Toast.LENGTH_LONG).show();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

			// A reading of exactly 0 counts as near; any other distance counts as far.
			if (event.values[0] == 0) {
				
				Log.v("proximity", "near");
				Toast.makeText(this,"dcm near", Toast.LENGTH_LONG).show();
			} else {
				// stop only once "far" is reported more than 5 seconds after start
				long currTime = System.currentTimeMillis();
				if (currTime - startTime > 5000) {
					Toast.makeText(this,"dcm far", Toast.LENGTH_LONG).show();
					Log.v("proximity", "far");
					this.stopSelf();
				}
			}
		}
	}

}
