/*
 * Runs the screen where the user picks one of three protection modes, arms it after a short
 * animated countdown, and creates or checks the stored unlock pattern used to reset everything.
 * The chosen mode stays in the mode field until it is saved as MODE in shared preferences, either
 * when CountDownTask finishes or when the screen turns off mid-countdown through onStopInterrupt.
 * The start button reads the saved MODE to decide whether a press arms or disarms. A hidden lnMain
 * marks the countdown phase for onStopInterrupt and onBackPressed. Both arming paths share an
 * ADSCOUNT counter that may show an interstitial, and then close the activity.
 */
package com.cyraren.antitheft;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.haibison.android.lockpattern.LockPatternActivity;

import java.util.Calendar;

public class MainActivity extends Activity implements View.OnClickListener {
	private InterstitialAd interstitial;

	LinearLayout lnBlockCharge;
	LinearLayout lnBlockMotion;
	LinearLayout lnBlockPocket;
	Button start;
	LinearLayout lnMain;
	TextView countdown;
	FrameLayout countdownLayout;
	SharedPreferences pref;
	AdView adView;
	/**
	 * A new task is created for each arming; it stays null until the first fly-out animation ends.
	 */
	CountDownTask countDownTask;
	private ImageView radar;
	/**
	 * Turning the screen off during the countdown ends the countdown early and arms protection at
	 * once, through onStopInterrupt.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onStopInterrupt();
		}
	};
	/**
	 * Selected mode: 0 none, 1 charge, 2 motion, 3 pocket. Block taps in onClick set it, and it is
	 * saved as MODE only when protection is armed.
	 */
	private int mode = 0;

	/**
	 * Radar angles: degree grows by 10 per countdown step on the background thread, and lastDegree
	 * trails it so each animation turns from the previous end point.
	 */
	float lastDegree = 0f;
	float degree = 0f;
	Handler handler = new Handler();
	/**
	 * Posted to the main thread about every 30 ms. Each run starts a 210 ms turn around the image
	 * centre that replaces the one before, and fillAfter keeps the end angle shown.
	 */
	Runnable rotateRadar = new Runnable() {

		@Override
		public void run() {
			RotateAnimation ra = new RotateAnimation(lastDegree,
					degree, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(210);
			ra.setFillAfter(true);
			radar.startAnimation(ra);
			lastDegree = degree;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isTaskRoot()) {
			finish();
		}
		setContentView(R.layout.activity_main);

		// Unregistered in onDestroy; while registered, a screen-off broadcast calls
		// onStopInterrupt.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, filter);
		pref = getSharedPreferences(
				"ANTITHIE6FPREF8", MODE_PRIVATE);

		// The banner stays hidden until adListener reports a loaded ad.
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		adView.setAdListener(adListener);
		adView.setVisibility(View.GONE);

		// Loaded up front so displayInterstitial can show it as soon as arming completes; if it is
		// still loading then, no ad is shown.
		interstitial = new InterstitialAd(MainActivity.this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest interstitialRequest = new AdRequest.Builder().build();
		interstitial.loadAd(interstitialRequest);

		lnBlockCharge = (LinearLayout) findViewById(R.id.block_charge);
		lnBlockCharge.setOnClickListener(this);

		lnBlockMotion = (LinearLayout) findViewById(R.id.block_motion);
		lnBlockMotion.setOnClickListener(this);

		lnBlockPocket = (LinearLayout) findViewById(R.id.block_pocket);
		lnBlockPocket.setOnClickListener(this);

		start = (Button) findViewById(R.id.buttonLogin);

		// The label follows the saved MODE: any nonzero value means protection is already on, so a
		// press will stop it.
		if (pref.getInt("MODE", 0) == 0) {
			start.setText(getString(R.string.protection_start));
		} else {
			start.setText(getString(R.string.protection_stop));
		}
		start.setOnClickListener(this);
		countdown = (TextView) this.findViewById(R.id.countdown);
		lnMain = (LinearLayout) this.findViewById(R.id.layout_mainn);
		countdownLayout = (FrameLayout) this.findViewById(R.id.layout_countdown);

		radar = (ImageView) findViewById(R.id.rotaterx);

		ImageView settingCharge = (ImageView) this
				.findViewById(R.id.ic_settingcharge);
		settingCharge.setOnClickListener(this);

		ImageView settingMotion = (ImageView) this
				.findViewById(R.id.ic_settingmotion);
		settingMotion.setOnClickListener(this);

		ImageView settingPocket = (ImageView) this
				.findViewById(R.id.ic_settingpocket);
		settingPocket.setOnClickListener(this);

		ImageButton imgbtMenu = (ImageButton) findViewById(R.id.imgbt_menu);
		imgbtMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		ImageButton imgbtShare = (ImageButton) findViewById(R.id.imgbt_share);
		imgbtShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent
						.putExtra(
								android.content.Intent.EXTRA_SUBJECT,
								"https://play.google.com/store/apps/details?id=com.cyraren.antitheft");
				startActivity(Intent.createChooser(sharingIntent,
						getString(R.string.sharevia)));
			}
		});
		ImageButton imgbtLike = (ImageButton) findViewById(R.id.imgbt_like);
		imgbtLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.cyraren.antitheft"));
				startActivity(intent);
			}
		});
		// With no saved pattern, the user is sent to create one, and onActivityResult stores it
		// under request code 1.
		if (pref.getString("pwd", Constant.EMPTY_STRING)
				.equals(Constant.EMPTY_STRING)) {
			Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
					null, this, LockPatternActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Arms protection at once when the screen turns off during the countdown phase, that is while
	 * lnMain is hidden. It saves the chosen mode, starts that mode's service, advances the ad
	 * counter, closes the activity and posts the protected notification. Outside that phase it
	 * does nothing.
	 */
	protected void onStopInterrupt() {
		if (!lnMain.isShown()) {
			try {
				pref.edit().putInt("MODE", mode).commit();

				// Charge mode (1) starts no service here; pocket or any other mode starts its
				// service immediately.
				if (mode != 1) {
					if (mode == 2) {
						// Motion service is started by an alarm 10 seconds from now
						Intent intent = new Intent(this, AndroidMtnService.class);
						PendingIntent pintent = PendingIntent.getService(this, 0,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.SECOND, 10);
						alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
								pintent);
					} else {
						Intent intent = new Intent(this, DetectPocketService.class);
						startService(intent);
					}
				}

				// The counter defaults to 1, so on a fresh install the ad shows on the third
				// arming. Example: a stored 3 gives 3 % 3 == 0, so the ad shows and 4 is saved. A
				// stored 1000000 is not a multiple of 3; it wraps to 0 and 1 is saved.
				int adsCount = pref.getInt(
						"ADSCOUNT", 1);
				if (adsCount % 3 == 0) {
					displayInterstitial();
				}
				if (adsCount >= 1000000) {
					adsCount = 0;
				}
				pref.edit().putInt("ADSCOUNT", ++adsCount)
						.commit();
				// finish only requests closing, so the notification and the cancel below still
				// run.
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Cancelling the task below stops doInBackground from saving MODE again and stops
				// onPostExecute from counting a second ad run.
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Utilities.createNotification(mNotificationManager,
						getString(R.string.notification_protected),
						getString(R.string.notification_protectedsticker),
						MainActivity.this);
				// If the countdown never started, countDownTask is null and the empty catch absorbs
				// the failure.
				countDownTask.cancel(true);
			} catch (Exception e) {
			}

		}

	}

	@Override
	public void onClick(View v) {
		// Block taps only choose a mode and highlight its row; nothing is saved until the start
		// button arms it.
		switch (v.getId()) {
		case R.id.block_pocket:
			mode = 3;
			lnBlockCharge
					.setBackgroundColor(getResources().getColor(R.color.divider_color));
			lnBlockMotion
					.setBackgroundColor(getResources().getColor(R.color.divider_color));
			lnBlockPocket.setBackgroundColor(getResources().getColor(
					R.color.linerSelectedColor));
			break;
		case R.id.block_motion:
			mode = 2;
			lnBlockCharge
					.setBackgroundColor(getResources().getColor(R.color.divider_color));
			lnBlockMotion.setBackgroundColor(getResources().getColor(
					R.color.linerSelectedColor));
			lnBlockPocket
					.setBackgroundColor(getResources().getColor(R.color.divider_color));

			break;
		case R.id.block_charge:
			// Charge mode can be chosen only while power is connected. Otherwise a toast explains,
			// and the previous choice and highlight stay.
			if (!Utilities.isPowerConnected(MainActivity.this)) {
				Toast.makeText(MainActivity.this,
						getString(R.string.MsgRequestForCharger),
						Toast.LENGTH_LONG).show();
				break;
			} else {
				mode = 1;
				lnBlockCharge.setBackgroundColor(getResources().getColor(
						R.color.linerSelectedColor));
				lnBlockMotion
						.setBackgroundColor(getResources().getColor(R.color.divider_color));
				lnBlockPocket
						.setBackgroundColor(getResources().getColor(R.color.divider_color));
				break;

			}
		// Each settings icon opens SettingAct with a modeSetting value (2 charge, 3 motion, 4
		// pocket). Request code 10 has no case in onActivityResult.
		case R.id.ic_settingcharge:

			Intent t = new Intent(MainActivity.this, SettingAct.class);
			t.putExtra("modeSetting", 2);
			startActivityForResult(t, 10);
			break;
		case R.id.ic_settingmotion:
			Intent t1 = new Intent(MainActivity.this, SettingAct.class);
			t1.putExtra("modeSetting", 3);
			startActivityForResult(t1, 10);
			break;
		case R.id.ic_settingpocket:
			Intent t2 = new Intent(MainActivity.this, SettingAct.class);
			t2.putExtra("modeSetting", 4);
			startActivityForResult(t2, 10);
			break;
		case R.id.buttonLogin:
			// A saved MODE of 0 means protection is off, so this press arms it; any other saved
			// value makes the button stop protection.
			if (pref.getInt("MODE", 0) == 0) {
				// A block must be chosen first; with mode 0 the press only shows a toast.
				if (mode == 0) {
					Toast.makeText(MainActivity.this,
							getString(R.string.pleaseselectoption),
							Toast.LENGTH_LONG).show();

					break;
				}

				// Services start only when the fly-out animation ends. Hiding lnMain there marks
				// the countdown phase that onStopInterrupt and onBackPressed check.
				start.setVisibility(View.GONE);
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.flyout);
				anim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation a) {
					}

					public void onAnimationRepeat(Animation a) {
					}

					public void onAnimationEnd(Animation a) {
						// Uses the same mode dispatch as onStopInterrupt: charge starts no
						// service, and pocket starts its service immediately.
						if (mode != 1) {
							if (mode == 2) {
								// Motion service is started by an alarm 10 seconds from now
								Intent intent = new Intent(MainActivity.this,
										AndroidMtnService.class);
								PendingIntent pintent = PendingIntent.getService(
										MainActivity.this, 0, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
								AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
								Calendar cal = Calendar.getInstance();
								cal.add(Calendar.SECOND, 10);
								alarm.set(AlarmManager.RTC_WAKEUP,
										cal.getTimeInMillis(), pintent);
							} else {
								Intent intent = new Intent(MainActivity.this,
										DetectPocketService.class);
								startService(intent);
							}
						}

						lnMain.setVisibility(View.GONE);

						// A fresh task is needed each time because an AsyncTask can execute only
						// once.
						countDownTask = new CountDownTask();
						countDownTask.execute();
					}
				});

				lnMain.startAnimation(anim);

			} else {
				// The motion and pocket services are stopped here. Resetting MODE to 0 is what lets
				// the next press start protection again.
				try {
					Intent intent = new Intent(MainActivity.this,
							AndroidMtnService.class);
					stopService(intent);
					stopService(new Intent(MainActivity.this,
							DetectPocketService.class));
				} catch (Exception e) {

				}
				pref.edit().putInt("MODE", 0)
						.commit();

				start.setText(getString(R.string.protection_start));
				try {
					NotificationManager mNotificationManager = (NotificationManager) MainActivity.this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(8974417);
				} catch (Exception e) {
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is pattern creation from onCreate, and request 2 is the pattern check before a
		// reset. Other codes, including the settings code 10, change nothing.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// The pattern's characters are saved as one string, which onOptionsItemSelected
				// turns back into a char array for comparison. A cancelled creation saves nothing,
				// so onCreate asks again on the next launch.
				char[] pattern = data
						.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				pref.edit()
						.putString("pwd", String.valueOf(pattern))
						.commit();
			}
			break;
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				// Request 2 means the stored pattern was confirmed. Protection stops with its
				// services and notification, then all prefs are wiped, including the pattern, MODE
				// and the ad counter, and the activity closes after the dialog.
				stopService(new Intent(this, AndroidMtnService.class));
				stopService(new Intent(this, DetectPocketService.class));
				stopService(new Intent(this, MotionDetectorService.class));
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(8974417);
				pref.edit().clear().commit();
				Utilities.showDialog(MainActivity.this,
						getString(R.string.dlgInfoTitle),
						getString(R.string.dlgInfoResetmsg),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();

							}
						});

				break;
			}
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 opens settings; id 2 starts the reset flow in onOptionsItemSelected.
		menu.add(1, 1, 1, getString(R.string.menu_setting));
		menu.add(1, 2, 2, getString(R.string.menu_restoresetting));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Skips the ad if it has not finished loading.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any id other than 1 is treated as the reset item. Settings opened from here carry no
		// modeSetting extra.
		if (item.getItemId() == 1) {
			Intent t = new Intent(MainActivity.this, SettingAct.class);
			startActivityForResult(t, 10);
		} else {
			Utilities.showConfirmDialog(
					MainActivity.this,
					getString(R.string.dlgConfirmTitle),
					getString(R.string.dlgConfirmReset),
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Reset needs the stored pattern. It is passed to the compare screen,
							// and only a RESULT_OK under request 2 wipes preferences in
							// onActivityResult.
							Intent intent = new Intent(
									LockPatternActivity.ACTION_COMPARE_PATTERN, null,
									MainActivity.this, LockPatternActivity.class);
							String savedPattern = pref.getString("pwd",
									Constant.EMPTY_STRING);
							char[] pwd = savedPattern.toCharArray();
							intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pwd);
							startActivityForResult(intent, 2);
						}
					}, null);

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		Log.v("on screen off", "ondestroy");
		// Guarded because unregistering a receiver that is not registered throws.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Backing out during the countdown cancels it, with the pocket service and the motion
		// alarm that the fly-out started. The mode is then never saved by the countdown.
		if (!lnMain.isShown()) {
			try {
				stopService(new Intent(this, DetectPocketService.class));
				((AlarmManager) getSystemService(Context.ALARM_SERVICE))
						.cancel(PendingIntent.getService(this, 0, new Intent(this,
								AndroidMtnService.class), PendingIntent.FLAG_UPDATE_CURRENT));
				countDownTask.cancel(true);
			} catch (Exception e) {
			}
		}
		super.onBackPressed();

	}

	/**
	 * Runs the arming countdown. A background loop paces the radar spin and the countdown text,
	 * then saves MODE; on the main thread it then advances the ad counter and closes the activity.
	 * Cancelling it at any point skips both the save and the close.
	 */
	class CountDownTask extends AsyncTask<Void, Integer, Void> {
		int countLoop = 0;

		@Override
		protected Void doInBackground(Void... params) {
			// From 2800 down in steps of 10 gives 280 steps of about 30 ms each, so the countdown
			// lasts roughly 8.4 seconds plus overhead, and the radar turns 2800 degrees in total.
			int timeLeft = 2800;
			while (timeLeft > 0) {
				if (this.isCancelled()) {
					return null;
				}
				handler.post(rotateRadar);
				// countLoop first reaches 35 at step 35, then resets and climbs back from 1.
				// Updates therefore fall at steps 35, 69, 103 and so on, eight in all before step
				// 280.
				if (countLoop >= 35) {
					onProgressUpdate(timeLeft);
					countLoop = 0;
				}
				try {
					Thread.sleep(30);
					countLoop++;
				} catch (Exception e) {
				}
				timeLeft = timeLeft - 10;
				degree = degree + 10;
			}
			// MODE is saved from this thread, before onPostExecute runs.
			if (!this.isCancelled()) {
				pref.edit().putInt("MODE", mode).commit();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			countdownLayout.setVisibility(View.VISIBLE);
			// Pocket mode shows its own message text.
			if (mode == 3)
				((TextView) findViewById(R.id.txv_startingchuu))
						.setText(R.string.pleasesedontphoneshell);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Uses the same every-third-run ad counter as onStopInterrupt. The activity closes once
			// protection is armed.
			if (!this.isCancelled()) {
				int adsCount = pref.getInt(
						"ADSCOUNT", 1);
				if (adsCount % 3 == 0) {
					displayInterstitial();
				}
				if (adsCount >= 1000000) {
					adsCount = 0;
				}
				pref.edit().putInt("ADSCOUNT", ++adsCount)
						.commit();

				try {
					this.cancel(true);
				} catch (Exception e) {
				}
				finish();
				super.onPostExecute(result);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The text change is posted to the main thread, so it is applied there whichever
			// thread calls this method.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Expects the countdown view to hold a whole number. Example: 3 becomes 2 and
					// no notification is posted; 2 becomes 1 and the notification is posted, as it
					// is on every later update.
					int num = Integer.parseInt(countdown.getText().toString());
					if (num >= 0)
						countdown.setText(String.valueOf(--num));
					if (num <= 1) {
						(new Thread() {
							public void run() {
								NotificationManager mNotificationManager = (NotificationManager) MainActivity.this
										.getSystemService(Context.NOTIFICATION_SERVICE);
								Utilities.createNotification(
										mNotificationManager,
										getString(R.string.notification_protected),
										getString(R.string.notification_protectedsticker),
										MainActivity.this);
								super.run();
							}
						}).start();
					}

				}
			});

			super.onProgressUpdate(values);
		}

	}

	final AdListener adListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			adView.setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}
	};
}
