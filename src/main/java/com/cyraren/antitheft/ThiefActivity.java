package com.cyraren.antitheft;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.haibison.android.lockpattern.LockPatternActivity;

/**
 * Opened when a theft is detected: hands over to the alarm screen, which asks for the saved
 * pattern, and closes.
 */
public class ThiefActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String savedPattern = getSharedPreferences("ANTITHIE6FPREF8", MODE_PRIVATE)
				.getString("pwd", Constant.EMPTY_STRING);
		Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
				this, LockPatternActivityX.class);
		intent.putExtra(LockPatternActivity.EXTRA_PATTERN, savedPattern.toCharArray());
		startActivity(intent);
		finish();
	}
}
