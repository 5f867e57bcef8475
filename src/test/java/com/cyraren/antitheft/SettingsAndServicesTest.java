/*
 * Robolectric tests that the settings screen writes the pref keys other components read, and that
 * the background parts act on those prefs. The charger-connected broadcast either arms charge mode
 * or opens MainActivity. DetectPocketService reports the proximity sensor and stops itself.
 * MotionDetectorService arms motion mode once the phone has lain still long enough. Helpers open
 * SettingAct for one mode, pick spinner items, plug in a charger and feed sensor readings to
 * registered listeners.
 */
package com.cyraren.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndServicesTest {
	Application app;
	SharedPreferences pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("ANTITHIE6FPREF8", Context.MODE_PRIVATE);
	}

	/**
	 * modeSetting 2, 3 or 4 shows a single part; 0 shows them all.
	 */
	SettingAct open(int modeSetting) {
		Intent intent = new Intent(app, SettingAct.class).putExtra("modeSetting", modeSetting);
		return Robolectric.buildActivity(SettingAct.class, intent).setup().get();
	}

	void select(SettingAct screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// The spinner reports a selection later on the main looper, so idling is needed before the
		// pref gets written.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void plugCharger() {
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Runs the receivers registered for the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void sense(Sensor sensor, float... values) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	Sensor addSensor(int type) {
		// Added before a service is created, so the service finds a sensor of this type.
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		return sensor;
	}

	@Test
	public void settingsPartsWriteWhatTheAppReads() {
		SettingAct charge = open(2);
		assertEquals(View.GONE, charge.findViewById(R.id.layout_motion).getVisibility());
		// autoChargeNotify defaults to true; the other boxes default to false.
		assertTrue(((CheckBox) charge.findViewById(R.id.cb_auto_charge_notify)).isChecked());
		charge.findViewById(R.id.cb_auto_charge_switcher).performClick();
		assertTrue(pref.getBoolean("autoChargeSwitcher", false));

		SettingAct motion = open(3);
		assertEquals(View.GONE, motion.findViewById(R.id.layout_charge).getVisibility());
		select(motion, R.id.spinner_sense, 0);
		// Position 6 means IDLE_MINUTES[6] = 15 minutes.
		select(motion, R.id.spinner_idle, 6);
		assertEquals(0, pref.getInt("SENSE_POSITION", 2));
		assertEquals(6, pref.getInt("IDLE_POSITION", 4));
		// The auto-motion box starts MotionDetectorService when checked and stops it when cleared.
		motion.findViewById(R.id.cb_auto_motion).performClick();
		assertEquals(MotionDetectorService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		motion.findViewById(R.id.cb_auto_motion).performClick();
		assertEquals(MotionDetectorService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		SettingAct pocket = open(4);
		assertEquals(View.GONE, pocket.findViewById(R.id.layout_charge).getVisibility());
		assertEquals(View.GONE, pocket.findViewById(R.id.layout_motion).getVisibility());
		// Position 3 means WAIT_SECONDS[3] = 15 s.
		select(pocket, R.id.spinner_wait, 3);
		assertEquals(3, pref.getInt("LISTWAIT", 1));
		// The full screen (modeSetting 0) restores the idle position saved from the motion screen.
		assertEquals(6, ((Spinner) open(0).findViewById(R.id.spinner_idle)).getSelectedItemPosition());
	}

	@Test
	public void chargerPluggedArmsOrOpensApp() {
		// With auto-switching on, a charger arms charge mode (MODE 1) and opens nothing.
		pref.edit().putBoolean("autoChargeSwitcher", true).commit();
		plugCharger();
		assertEquals(1, pref.getInt("MODE", 0));
		assertNull(shadowOf(app).getNextStartedActivity());

		pref.edit().putInt("MODE", 0).putBoolean("autoChargeSwitcher", false).commit();
		// With auto-switching off and notify at its default of true, the charger opens
		// MainActivity instead. With notify off, nothing opens.
		plugCharger();
		assertEquals(0, pref.getInt("MODE", 0));
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		pref.edit().putBoolean("autoChargeNotify", false).commit();
		plugCharger();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pocketServiceToastsAndStopsOnceFarAfter5s() {
		Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
		DetectPocketService service = Robolectric.buildService(DetectPocketService.class)
				.create().startCommand(0, 1).get();
		// Near (0) shows a toast. Far (5) within 5 s of the start shows no new toast and keeps the
		// service running.
		sense(proximity, 0f);
		assertEquals("dcm near", ShadowToast.getTextOfLatestToast());
		sense(proximity, 5f);
		assertEquals("dcm near", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Moving startTime back 6 s puts the start more than 5 s ago, so far now shows its toast
		// and stops the service.
		service.startTime -= 6000;
		sense(proximity, 5f);
		assertEquals("dcm far", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stillPhoneArmsMotionModeAfterIdleMinutes() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		// Position 0 means IDLE_MINUTES[0] = 1 minute of stillness.
		pref.edit().putInt("IDLE_POSITION", 0).commit();
		MotionDetectorService service = Robolectric.setupService(MotionDetectorService.class);
		// The last movement was 30 s ago and the reading is pure gravity: the phone is still, but
		// not yet for a minute.
		service.lastMovement.add(Calendar.SECOND, -30);
		sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
		assertNull("still for less than 1 minute", shadowOf(app).getNextStartedService());

		// Two more minutes back makes 2.5 minutes of stillness, so motion mode (MODE 2) is armed
		// and AndroidMtnService is started.
		service.lastMovement.add(Calendar.MINUTE, -2);
		sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
		assertEquals(2, pref.getInt("MODE", 0));
		assertEquals(AndroidMtnService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		pref.edit().putInt("MODE", 0).commit();
		service.lastMovement.add(Calendar.MINUTE, -2);
		// z = 15 is far from gravity, so it counts as a movement and restarts the idle time
		// despite the back-dating.
		sense(accelerometer, 0, 0, 15f);
		assertNull("a move restarts the idle time", shadowOf(app).getNextStartedService());
	}
}
