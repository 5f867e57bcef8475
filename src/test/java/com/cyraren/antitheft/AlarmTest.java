/*
 * Robolectric tests for the theft paths and the alarm. A charger unplug in charge mode and a shake
 * in motion mode each lead to ThiefActivity, which starts LockPatternActivityX to compare against
 * the saved pattern. Further tests drive that screen: its countdown, the siren service, the volume
 * and background changes, stopping by the right pattern, and release of the camera when the screen
 * goes away. setUp stores the pattern and registers an accelerometer for the motion tests to feed.
 */
package com.cyraren.antitheft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

/** The ways to the thief screen, and the alarm that it sounds. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	Application app;
	SharedPreferences pref;
	/**
	 * Registered with the sensor manager in setUp, so the motion service has an accelerometer to
	 * listen to.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * The service from the latest shake(), kept so tests can ask whether it stopped itself.
	 */
	AndroidMtnService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("ANTITHIE6FPREF8", Context.MODE_PRIVATE);
		// Dots 1, 2, 3 and 5 of the grid that MainActivityTest.draw uses. The tests below draw it,
		// or the wrong pattern 1236.
		pref.edit().putString("pwd", "1235").commit();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	@Test
	public void unplugInChargeModeOpensThiefScreenWithSavedPattern() {
		// MODE 1 is charge mode. An unplug resets it to 0 and opens the thief screen.
		pref.edit().putInt("MODE", 1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// Broadcasts reach their receivers only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pref.getInt("MODE", -1));
		Intent thief = shadowOf(app).getNextStartedActivity();
		assertEquals(ThiefActivity.class.getName(), thief.getComponent().getClassName());

		// ThiefActivity finishes in its own onCreate, having already started the pattern screen.
		assertTrue(Robolectric.buildActivity(ThiefActivity.class, thief).setup().get().isFinishing());
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(LockPatternActivityX.class.getName(), lock.getComponent().getClassName());
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
		assertArrayEquals("1235".toCharArray(), lock.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));

		// MODE is now 0, so the same broadcast must start nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("out of charge mode an unplug opens nothing", shadowOf(app).getNextStartedActivity());
	}

	/** One reading of (0, 0, z) to a new motion service, the phone having rested at gravity. */
	Intent shake(float z) {
		// Each call makes a new service and destroys it after its single reading. Each shake is
		// therefore judged by one fresh instance, and at most one activity start is returned.
		service = Robolectric.setupService(AndroidMtnService.class);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, z }).build());
		service.onDestroy();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void shakeInMotionModeOpensThiefScreenOnce() {
		pref.edit().putInt("MODE", 2).commit();
		// At the default SENSE_POSITION, z = 11 (about 1.2 over gravity) stays below the
		// threshold, while 14 (about 4.2 over) passes it.
		assertNull(shake(11f));
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(ThiefActivity.class.getName(), shake(14f).getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, pref.getInt("MODE", -1));
		// The first detection reset MODE, so this shake opens nothing.
		assertNull(shake(14f));
		assertTrue("out of motion mode a shake only stops the service", shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void sensitivitySetsTheShakeThreshold() {
		// Position 4 puts the threshold above 13.5 and position 0 puts it below 11, so a higher
		// position needs a harder shake.
		pref.edit().putInt("MODE", 2).putInt("SENSE_POSITION", 4).commit();
		assertNull(shake(13.5f));
		pref.edit().putInt("SENSE_POSITION", 0).commit();
		assertNotNull(shake(11f));
	}

	@Test
	public void thiefScreenSoundsAlarmUntilRightPattern() throws Exception {
		// Position 0 gives WAIT_SECONDS[0] = 3 s before the siren.
		pref.edit().putInt("LISTWAIT", 0).commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A low starting volume lets the test see it raised to the maximum and later restored to
		// 3.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, app,
				LockPatternActivityX.class).putExtra(LockPatternActivity.EXTRA_PATTERN, "1235".toCharArray());
		long start = System.currentTimeMillis();
		LockPatternActivityX screen = Robolectric.buildActivity(LockPatternActivityX.class, intent).setup().get();
		// The countdown sleeps on a real thread and posts to the UI thread. The test therefore
		// waits in real time and runs the main looper, giving up after 8 s.
		while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() - start < 8000) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waits getAlarmDelaySeconds(0) = 3 s", System.currentTimeMillis() - start >= 3000);
		Intent siren = shadowOf(app).getNextStartedService();
		assertEquals(AlarmServicetini.class.getName(), siren.getComponent().getClassName());
		// Creating the service starts exactly one tone.
		Robolectric.buildService(AlarmServicetini.class, siren).create();
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A short wait lets pending UI work from the alarm run before the background is read as
		// red.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getResources().getColor(R.color.red),
				((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());

		// Back does not close the alarm screen, and neither does the wrong pattern 1236.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		MainActivityTest.draw(screen, "1236");
		assertFalse(screen.isFinishing());
		MainActivityTest.draw(screen, "1235");
		assertTrue(screen.isFinishing());
		// Only the right pattern stops the siren service and puts the music volume back to 3.
		assertEquals(AlarmServicetini.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void leavingTheAlarmScreenFreesTheCamera() throws Exception {
		ActivityController<LockPatternActivityX> controller = Robolectric.buildActivity(LockPatternActivityX.class,
				new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, app, LockPatternActivityX.class)).setup();
		LockPatternActivityX screen = controller.get();
		// Called directly instead of waiting for a countdown, so the blink thread and the camera
		// exist before teardown.
		screen.doAlarm();
		// Full teardown must end the blink thread within 2 s and release the camera.
		controller.pause().stop().destroy();
		screen.blinkThread.join(2000);
		assertFalse(screen.blinkThread.isAlive());
		assertTrue(shadowOf(screen.cam).isReleased());
	}
}
