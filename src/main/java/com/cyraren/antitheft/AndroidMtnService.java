/*
 * Watches the accelerometer from creation and stops itself once smoothed movement passes a
 * threshold chosen from preferences. If MODE is 2 at that moment, it first resets MODE to 0 and
 * opens ThiefActivity in a new task. onCreate registers the listener and fixes the threshold,
 * onSensorChanged does the detection, and onDestroy unregisters.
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

public class AndroidMtnService   extends Service implements SensorEventListener {


    private SensorManager sensorMan;
    private Sensor accelerometer;

    private float[] mGravity;
    /**
     * Smoothed change in acceleration magnitude. The two magnitude fields below start at standard
     * gravity, so a phone at rest gives a first delta near zero.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;

    SharedPreferences pref;
    float sensitivityLevel = 2.f;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorMan = (SensorManager)getSystemService(SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        sensorMan.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_UI);

        pref = getSharedPreferences("ANTITHIE6FPREF8", MODE_PRIVATE);
        // SENSE_POSITION below 2 gives threshold 1, which is the most sensitive. Above 2 gives 4,
        // and 2 or no value gives 2. For example, position 3 needs four times the movement of
        // position 0.
        if (pref.getInt("SENSE_POSITION", 2)<2){
        	sensitivityLevel = 1.f;
        }else if(pref.getInt("SENSE_POSITION", 2)>2){
        	sensitivityLevel = 4.f;
        }else{
        	sensitivityLevel = 2.f;	
        }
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
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();
            // Shake detection
            float x = mGravity[0];
            float y = mGravity[1];
            float z = mGravity[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = FloatMath.sqrt(x*x + y*y + z*z);

            float delta = mAccelCurrent - mAccelLast;
            // Keeps 90% of the previous value and adds the new change. Starting from 0, a jump in
            // magnitude from 9.81 to 12.31 gives 2.5, which is above the default threshold of 2.
            mAccel = mAccel * 0.9f + delta;

            // Movement threshold depends on the chosen sensitivity
            if(mAccel  > sensitivityLevel){
            	if(pref.getInt("MODE", 0)==2){
	            	pref.edit().putInt("MODE", 0).commit();
	            	Intent intent = new Intent(this,ThiefActivity.class);
            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(intent);
            	}
        	 this.stopSelf();
            	
            }
        }
    }
    
}
