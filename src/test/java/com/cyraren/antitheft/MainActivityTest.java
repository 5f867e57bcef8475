/*
 * Robolectric tests of the main screen: first-run pattern creation, choosing a mode block under
 * the charger rule, and the countdown that arms motion or pocket mode. They also cover stopping
 * and resetting protection, and the share and rate buttons. Arming and stopping are checked
 * through the prefs file (MODE, ADSCOUNT, pwd), the notification with id 8974417, scheduled
 * alarms, and started or stopped services. The draw helper, which drags a touch across the pattern
 * grid, is also used by AlarmTest.
 */
package com.cyraren.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app;
	SharedPreferences pref;

	@Before
	public void setUp() {
		app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		pref = app.getSharedPreferences("ANTITHIE6FPREF8", Context.MODE_PRIVATE);
		// A saved pattern keeps launch() from starting the create-pattern screen.
		// firstRunCreatesPatternAndStoresIt clears it to get that flow.
		pref.edit().putString("pwd", "1235").commit();
	}

	MainActivity launch() {
		// setup() runs create, start and resume, so the screen is ready for clicks.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Drags across the dots, '1' to '9' row by row, on the pattern screen's grid. */
	static void draw(Activity activity, String dots) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Takes the root LinearLayout, then its child 1: the pattern view, which sits between the
		// message at 0 and the footer at 2.
		View view = ((ViewGroup) content.getChildAt(0)).getChildAt(1);
		for (int k = 0; k < dots.length(); k++) {
			// Characters map to cells 0 to 8. For example, '5' gives 4, so column 4 % 3 = 1 and
			// row 4 / 3 = 1, the centre cell.
			int dot = dots.charAt(k) - '1';
			// The first point presses, the last releases and the rest move. A one-dot string only
			// presses.
			int action = k == 0 ? MotionEvent.ACTION_DOWN
					: k == dots.length() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Aims at the centre of the cell: for column 1 that is 1.5 thirds of the width.
			float x = (dot % 3 + 0.5f) * view.getWidth() / 3;
			float y = (dot / 3 + 0.5f) * view.getHeight() / 3;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
	}

	int background(MainActivity activity, int id) {
		// Works only while the block's background is a ColorDrawable.
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void mainScreenOpensWithStartLabelAndHiddenBanner() {
		MainActivity activity = launch();
		assertEquals("Start protection", ((Button) activity.findViewById(R.id.buttonLogin)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_countdown).getVisibility());
		// The countdown text reads 8 before any mode is armed.
		assertEquals("8", activity.countdown.getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void firstRunCreatesPatternAndStoresIt() {
		// With no pwd, the launch starts pattern creation.
		pref.edit().clear().commit();
		MainActivity main = launch();
		Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());

		LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
		// Three dots are below MIN_DOTS (4), so each try is refused and nothing is kept as the
		// first pattern.
		draw(screen, "123");
		draw(screen, "123");
		assertFalse("3 dots are too few", screen.isFinishing());
		draw(screen, "1478");
		// A mismatch clears the first pattern, so the next two draws start over.
		draw(screen, "1479");
		assertFalse("a different second pattern starts over", screen.isFinishing());
		draw(screen, "14789");
		draw(screen, "14789");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// The activity result hands the pattern back to MainActivity, which saves it under pwd.
		shadowOf(main).receiveResult(create, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertEquals("14789", pref.getString("pwd", ""));
	}

	@Test
	public void chargeNeedsChargerAndStartNeedsMode() {
		MainActivity activity = launch();
		activity.findViewById(R.id.buttonLogin).performClick();
		// Pressing Start with no mode chosen only shows a toast.
		assertEquals("Choose a mode first", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.block_charge).performClick();
		// Without a charger the charge block refuses with a toast and stays unselected.
		assertEquals("Connect a charger to choose charge mode", ShadowToast.getTextOfLatestToast());
		int selected = app.getResources().getColor(R.color.linerSelectedColor);
		activity.findViewById(R.id.block_pocket).performClick();
		assertEquals(selected, background(activity, R.id.block_pocket));

		// A sticky battery broadcast with the USB bit set, which Utilities.isPowerConnected reads.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		activity.findViewById(R.id.block_charge).performClick();
		assertEquals(selected, background(activity, R.id.block_charge));
		// Selecting charge sets pocket back to the divider colour, so only one block is selected
		// at a time.
		assertEquals(app.getResources().getColor(R.color.divider_color), background(activity, R.id.block_pocket));
		assertNull("no settings screen opens", shadowOf(app).getNextStartedActivity());
	}

	/** Picks the mode, presses Start and lets the fly-out end, which starts the countdown. */
	MainActivity startCountdown(int block) {
		MainActivity activity = launch();
		activity.findViewById(block).performClick();
		activity.findViewById(R.id.buttonLogin).performClick();
		// One second of looper time lets the fly-out animation end and the countdown begin.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(activity.lnMain.isShown());
		return activity;
	}

	@Test
	public void motionCountdownArmsAndCloses() throws Exception {
		MainActivity activity = startCountdown(R.id.block_motion);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The motion service is scheduled more than 8 s and at most 10 s ahead.
		long due = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 8000 && due <= 10000);
		assertEquals(AndroidMtnService.class.getName(), shadowOf(alarm.operation)
				.getSavedIntent().getComponent().getClassName());

		// countDownTask runs off the main thread. get waits up to 20 s for it to finish, then
		// idling the looper applies the updates it posted.
		activity.countDownTask.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", activity.countdown.getText().toString());
		// MODE 2 marks motion mode. ADSCOUNT was absent before arming and is now 2.
		assertEquals(2, pref.getInt("MODE", 0));
		assertEquals(2, pref.getInt("ADSCOUNT", 1));
		assertTrue(activity.isFinishing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may appear a moment later, so the test polls for up to 50 × 20 ms = 1
		// s.
		for (int i = 0; i < 50 && shadowOf(notifications).getNotification(8974417) == null; i++) {
			Thread.sleep(20);
		}
		assertNotNull(shadowOf(notifications).getNotification(8974417));
	}

	@Test
	public void screenOffArmsPocketAtOnceAndBackCancels() {
		// A large ADSCOUNT, which arming sets back to 1.
		pref.edit().putInt("ADSCOUNT", 1000000).commit();
		MainActivity activity = startCountdown(R.id.block_pocket);
		// Pocket mode starts its service as soon as the countdown begins.
		assertEquals(DetectPocketService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Put the phone in your pocket now",
				((TextView) activity.findViewById(R.id.txv_startingchuu)).getText().toString());
		// Screen off arms pocket mode at once (MODE 3) without waiting for the countdown, which is
		// cancelled.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pref.getInt("MODE", 0));
		assertEquals(1, pref.getInt("ADSCOUNT", 0));
		assertTrue(activity.isFinishing());
		assertTrue(activity.countDownTask.isCancelled());

		// MODE goes back to 0 so the next launch offers Start rather than Stop.
		pref.edit().putInt("MODE", 0).commit();
		MainActivity backed = startCountdown(R.id.block_motion);
		// Back during the countdown cancels it, leaves MODE at 0, stops the pocket service and
		// leaves no alarm scheduled.
		backed.onBackPressed();
		assertTrue(backed.countDownTask.isCancelled());
		assertEquals(0, pref.getInt("MODE", 0));
		assertEquals(DetectPocketService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull("the motion service is not started later",
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void stopResetsModeAndCancelsNotification() {
		// MODE 3 plus a posted notification make the screen open as already armed.
		pref.edit().putInt("MODE", 3).commit();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Utilities.createNotification(notifications, "on", "on", app);
		MainActivity activity = launch();
		Button button = (Button) activity.findViewById(R.id.buttonLogin);
		assertEquals("Stop protection", button.getText().toString());
		// Stop resets MODE, relabels the button and cancels the notification. It then stops the
		// motion service and the pocket service, in that order.
		button.performClick();
		assertEquals(0, pref.getInt("MODE", -1));
		assertEquals("Start protection", button.getText().toString());
		assertNull(shadowOf(notifications).getNotification(8974417));
		assertEquals(AndroidMtnService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(DetectPocketService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void resetAsksPatternThenClearsPrefs() {
		pref.edit().putInt("MODE", 3).commit();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Utilities.createNotification(notifications, "on", "on", app);
		MainActivity activity = launch();
		// The menu item with id 2 asks for confirmation before the compare-pattern screen opens.
		shadowOf(activity).clickMenuItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent compare = shadowOf(app).getNextStartedActivity();
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());

		LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, compare).setup().get();
		draw(screen, "1236");
		assertFalse(screen.isFinishing());
		draw(screen, "1235");
		assertTrue(screen.isFinishing());

		// The compare result goes back to MainActivity. It removes pwd, cancels the notification
		// and stops the three services in the order checked below.
		shadowOf(activity).receiveResult(compare, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertFalse(pref.contains("pwd"));
		assertNull(shadowOf(notifications).getNotification(8974417));
		for (Class<?> service : new Class<?>[] { AndroidMtnService.class, DetectPocketService.class,
				MotionDetectorService.class }) {
			assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		}
		// The OK button of a final dialog closes the main screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareAndRateSendTheirIntents() {
		MainActivity activity = launch();
		// Share opens a chooser around a plain-text ACTION_SEND. Like opens the store's details
		// page for this package.
		activity.findViewById(R.id.imgbt_share).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());

		activity.findViewById(R.id.imgbt_like).performClick();
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.cyraren.antitheft", rate.getDataString());
	}
}
