/*
 * Turns the library's lock-pattern screen into an alarm. doAlarm starts the AlarmServicetini
 * service, raises music volume to maximum, and runs a thread that cycles the screen colour and the
 * camera torch every 400 ms until it is interrupted. An accepted pattern stops the countdown, the
 * service, the camera and the thread, then restores the saved volume. The screen turns on over the
 * lock screen and stays on. isOk makes doAlarm do nothing after acceptance.
 */
package com.cyraren.antitheft;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.haibison.android.lockpattern.LockPatternActivity;

public class LockPatternActivityX extends LockPatternActivity {

	Thread blinkThread;
	Camera cam;
	Camera.Parameters cameraParams;
	AudioManager mAudioManager;
	Intent alarmIntent;
	boolean blinking = true;
	int originalVolume = 0;

	boolean isOk = false; 
	@Override
	public void doAlarm() {
		if (!isOk) {

			alarmIntent = new Intent(this, AlarmServicetini.class);
			startService(alarmIntent);
			try {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						mAudioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						0);
			} catch (Exception e) {
			}
			// The camera is released by the blink thread when it ends through an exception, in
			// finishWithResultOk or in onDestroy. Without a free camera the alarm runs without
			// the torch.
			try {
				cam = Camera.open();
				cameraParams = cam.getParameters();
			} catch (Exception e) {
			}
			blinkThread = new Thread() {
				// Cycles red, blue, yellow. Red turns the torch on, blue raises the volume to
				// maximum again, and yellow turns the torch off, so the torch is lit for two of
				// every three steps.
				int color = R.color.red;

				public void run() {
					try {
						blinking = true;
						while (blinking) {
							// Checked before each posted frame, so an interrupt that lands outside
							// the sleep still ends the loop.
							if (Thread.interrupted()) {
								return;
							}
							runOnUiThread(new Runnable() {
								public void run() {
									final View root = mFooter.getRootView();
									if (color == R.color.red) {
										root.setBackgroundColor(getResources()
												.getColor(R.color.red));
										color = R.color.blue;
										try {
											cameraParams.setFlashMode("torch");
											cam.setParameters(cameraParams);
										} catch (Exception e) {
										}
									} else if (color == R.color.blue) {
										root.setBackgroundColor(getResources()
												.getColor(R.color.blue));
										color = R.color.yellow;
										try{mAudioManager
											.setStreamVolume(
													AudioManager.STREAM_MUSIC,
													mAudioManager
															.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
													0);}catch(Exception e){}
									} else {
										root.setBackgroundColor(getResources()
												.getColor(R.color.yellow));
										color = R.color.red;
										try {
											cameraParams
													.setFlashMode("off");
											cam.setParameters(cameraParams);
										} catch (Exception e) {
										}
									}
								}
							});
							Thread.sleep(400);
						}
					} catch (InterruptedException e) {
						// Restores the interrupt flag and releases the camera; the branch below
						// does the same for any other exception in the loop.
						Thread.currentThread().interrupt();
						try {
							cam.release();
						} catch (Exception e1) {}
					} catch (Exception e) {
						Thread.currentThread().interrupt();
						try {
							cam.release();
						} catch (Exception e1) {}
					}
					// The anonymous thread has no Runnable target, so this base call does nothing.
					super.run();
				}
			};
			blinkThread.start();
			super.doAlarm();

		}
	}

	@Override
	public void finishWithResultOk(char[] pattern) {

		isOk=true;
		// Each step is wrapped separately, so a failure in one, such as a null field when no alarm
		// fired, doesn't skip the rest.
		try{coundownThread.interrupt();}catch(Exception e){e.printStackTrace();}
		try{stopService(alarmIntent);}catch(Exception e){e.printStackTrace();}
		try{cam.release();}catch(Exception e){e.printStackTrace();}
		try{blinkThread.interrupt();}catch(Exception e){e.printStackTrace();}
		try {
			mAudioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC,
					originalVolume, 0);
		} catch (Exception e) {
		}

		super.finishWithResultOk(pattern);
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Never calls the superclass, so the Activity's default key handling is skipped for every
		// key.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The alarm delay comes from the LISTWAIT preference (default 1) mapped through Utilities;
		// any failure there falls back to 3.
		try{ countDown= Utilities.getAlarmDelaySeconds(this.getSharedPreferences("ANTITHIE6FPREF8", Context.MODE_PRIVATE).getInt("LISTWAIT",1));
		}catch(Exception e){
			countDown = 3;
		}
		try {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
		}
		try {
			mAudioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);

			// Saved so that finishWithResultOk can put the music volume back after the alarm has
			// maxed it.
			originalVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen without the pattern ends the countdown and blink threads and frees
		// the camera. The siren service keeps running.
		try{coundownThread.interrupt();}catch(Exception e){}
		try{blinkThread.interrupt();}catch(Exception e){}
		try{cam.release();}catch(Exception e){}
		super.onDestroy();
	}
}
