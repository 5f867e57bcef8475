// Replaces the lock pattern library's view: a 3x3 grid of dots, joined by dragging across them.
package com.haibison.android.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class LockPatternView extends View {

	public interface OnPatternListener {
		/** A finished drag: one char a dot, '1' to '9' row by row, in the order drawn. */
		void onPatternDetected(char[] pattern);
	}

	private final OnPatternListener listener;
	private final StringBuilder pattern = new StringBuilder();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, OnPatternListener listener) {
		super(context);
		this.listener = listener;
		paint.setStrokeWidth(12);
	}

	private float centreX(int dot) {
		return (dot % 3 + 0.5f) * getWidth() / 3;
	}

	private float centreY(int dot) {
		return (dot / 3 + 0.5f) * getHeight() / 3;
	}

	/** Adds the dot whose centre the point is near, unless the pattern already holds it. */
	private void touch(float x, float y) {
		float reach = Math.min(getWidth(), getHeight()) / 8f;
		for (int dot = 0; dot < 9; dot++) {
			char c = (char) ('1' + dot);
			if (Math.hypot(x - centreX(dot), y - centreY(dot)) < reach
					&& pattern.indexOf(String.valueOf(c)) < 0) {
				pattern.append(c);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pattern.setLength(0);
		}
		for (int h = 0; h < event.getHistorySize(); h++) {
			touch(event.getHistoricalX(h), event.getHistoricalY(h));
		}
		touch(event.getX(), event.getY());
		if (event.getAction() == MotionEvent.ACTION_UP && pattern.length() > 0) {
			char[] drawn = pattern.toString().toCharArray();
			pattern.setLength(0);
			listener.onPatternDetected(drawn);
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 16f;
		paint.setColor(Color.GRAY);
		for (int dot = 0; dot < 9; dot++) {
			canvas.drawCircle(centreX(dot), centreY(dot), radius, paint);
		}
		paint.setColor(Color.BLACK);
		for (int k = 0; k < pattern.length(); k++) {
			int dot = pattern.charAt(k) - '1';
			canvas.drawCircle(centreX(dot), centreY(dot), radius, paint);
			if (k > 0) {
				int last = pattern.charAt(k - 1) - '1';
				canvas.drawLine(centreX(last), centreY(last), centreX(dot), centreY(dot), paint);
			}
		}
	}
}
