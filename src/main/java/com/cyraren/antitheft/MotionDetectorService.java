/*
 * Watches the accelerometer while running. After the device has stayed still for a configured
 * number of minutes with protection off, it switches to motion mode by saving MODE 2 and starting
 * AndroidMtnService. The sensor listener is registered in onCreate and removed in onDestroy.
 * Movement is judged from a smoothed change in total acceleration, and each detected movement
 * restarts the idle timer held in lastMovement.
 */
package com.cyraren.antitheft;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.FloatMath;

import java.util.Calendar;

public class MotionDetectorService extends Service implements SensorEventListener {

	private SensorManager sensorMan;
	private Sensor accelerometer;
	private float[] mGravity;
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	Calendar lastMovement = Calendar.getInstance();
	SharedPreferences pref;
	/**
	 * Index of the idle-time setting, read once in onCreate from IDLE_POSITION (default 4) and
	 * passed to Utilities to get the waiting time in minutes.
	 */
	int pos = 4;

	@Override
	public void onCreate() {
		super.onCreate();
		pref = getSharedPreferences("ANTITHIE6FPREF8",
				MODE_PRIVATE);
		pos = pref.getInt("IDLE_POSITION", 4);

		sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mAccel = 0.00f;
		// Starting both magnitudes at standard gravity keeps the first reading from a resting
		// device from counting as a jump.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		sensorMan.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onDestroy() {
		sensorMan.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values.clone();
			// Shake detection
			float x = mGravity[0];
			float y = mGravity[1];
			float z = mGravity[2];
			mAccelLast = mAccelCurrent;
			// Uses the total magnitude, so the check does not depend on how the device is held.
			mAccelCurrent = FloatMath.sqrt(x * x + y * y + z * z);
			// delta is the change in magnitude since the last event, and decaying mAccel by 0.9
			// per event lets small changes fade. Example: resting at 9.81 and then reading 14
			// gives a delta of about 4.19, which is above 3, so movement is recorded.
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			// Make this higher or lower according to how much
			// motion you want to detect
			if (mAccel > 3) {
				lastMovement = Calendar.getInstance();
			} else {
				Calendar currentCalendar = Calendar.getInstance();
				long elapsedMs = currentCalendar.getTime().getTime()
						- lastMovement.getTime().getTime();
				// The minutes from Utilities are turned into milliseconds. Example: a value of 5
				// needs 300000 ms without movement.
				if (elapsedMs >= Utilities.getWaitingTimeForAutoLaunchToProtectModeMotion(pos) * 1000
						* 60) {
					// Acts only while protection is off. Once MODE is 2, later idle periods do
					// nothing until it returns to 0, and resetting lastMovement restarts the wait.
					if (pref.getInt("MODE", 0) == 0) {
						pref.edit().putInt("MODE", 2).commit();
						Intent intent = new Intent(MotionDetectorService.this,
								AndroidMtnService.class);
						startService(intent);
						lastMovement = Calendar.getInstance();
					}
				}
			}
		}
	}
}
