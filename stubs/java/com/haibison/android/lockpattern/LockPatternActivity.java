// Replaces the lock pattern library, which no registry serves: the screen that creates a pattern
// or compares one with EXTRA_PATTERN, with the optional alarm countdown that subclasses build on.
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener {
	public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.CREATE_PATTERN";
	public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.COMPARE_PATTERN";
	/** A char[] extra: the pattern to compare with, and the pattern given back. */
	public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.PATTERN";
	static final int MIN_DOTS = 4;

	/** Seconds until doAlarm(); with 0 no countdown runs. */
	protected int countDown;
	protected Thread coundownThread;
	/** The bar at the bottom of the screen: the seconds left, then the alarm. */
	protected TextView mFooter;
	private TextView mMessage;
	/** In create mode, the first pattern while it waits to be drawn again. */
	private char[] mFirstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mMessage = new TextView(this);
		mMessage.setText(isCompare() ? "Draw your pattern" : "Draw an unlock pattern");
		mFooter = new TextView(this);
		root.addView(mMessage);
		root.addView(new LockPatternView(this, this), new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(mFooter);
		setContentView(root);

		if (countDown > 0) {
			coundownThread = new Thread() {
				public void run() {
					try {
						for (int left = countDown; left > 0; left--) {
							final String text = left + " s";
							runOnUiThread(new Runnable() {
								public void run() {
									mFooter.setText(text);
								}
							});
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
						return;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							doAlarm();
						}
					});
				}
			};
			coundownThread.start();
		}
	}

	private boolean isCompare() {
		return ACTION_COMPARE_PATTERN.equals(getIntent().getAction());
	}

	@Override
	public void onPatternDetected(char[] pattern) {
		if (isCompare()) {
			if (Arrays.equals(pattern, getIntent().getCharArrayExtra(EXTRA_PATTERN))) {
				finishWithResultOk(pattern);
			} else {
				mMessage.setText("Wrong pattern, try again");
			}
		} else if (mFirstPattern == null) {
			if (pattern.length < MIN_DOTS) {
				mMessage.setText("Connect at least " + MIN_DOTS + " dots, try again");
			} else {
				mFirstPattern = pattern;
				mMessage.setText("Draw the pattern again to confirm");
			}
		} else if (Arrays.equals(pattern, mFirstPattern)) {
			finishWithResultOk(pattern);
		} else {
			mFirstPattern = null;
			mMessage.setText("The patterns differ, draw a new one");
		}
	}

	protected void doAlarm() {
		mFooter.setText("Alarm is on");
	}

	protected void finishWithResultOk(char[] pattern) {
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
		finish();
	}
}
