/*
 * Binds three spinners and three check boxes of the settings layout to keys in the app's private
 * prefs file. Each control is restored from its stored value, or from a default, before the
 * listener that saves it is attached. The auto-motion box also starts or stops
 * MotionDetectorService. The mode extra hides whichever of the charge and motion sections it does
 * not select.
 */
package com.cyraren.antitheft;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

/**
 * Settings. The extra "modeSetting" picks the part shown: 2 charge, 3 motion, 4 pocket (the alarm
 * delay only); without it every part shows. Each control writes its pref at once.
 */
public class SettingAct extends Activity {
	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Same prefs file that ThiefActivity and the services read, so a key written here takes
		// effect there.
		pref = getSharedPreferences("ANTITHIE6FPREF8", MODE_PRIVATE);

		// A missing extra gives 0, which keeps both sections. With 4 both tests below are true and
		// both sections hide; with 3 only the charge section hides.
		int modeSetting = getIntent().getIntExtra("modeSetting", 0);
		if (modeSetting != 0 && modeSetting != 2) {
			findViewById(R.id.layout_charge).setVisibility(View.GONE);
		}
		if (modeSetting != 0 && modeSetting != 3) {
			findViewById(R.id.layout_motion).setVisibility(View.GONE);
		}

		// Stored positions index the tables: default 1 means WAIT_SECONDS[1] = 5 s, and default 4
		// for idle means IDLE_MINUTES[4] = 5 minutes.
		bindSpinner(R.id.spinner_wait, "LISTWAIT", 1, Utilities.WAIT_SECONDS);
		// No table here, so the spinner keeps the entries its layout gives it, and only the chosen
		// position is stored.
		bindSpinner(R.id.spinner_sense, "SENSE_POSITION", 2, null);
		bindSpinner(R.id.spinner_idle, "IDLE_POSITION", 4, Utilities.IDLE_MINUTES);
		bindCheckBox(R.id.cb_auto_charge_switcher, "autoChargeSwitcher", false);
		bindCheckBox(R.id.cb_auto_charge_notify, "autoChargeNotify", true);
		bindCheckBox(R.id.cb_auto_motion, "autoMotionSwitcher", false);
	}

	/** A table, where given, labels the choices; its position is what the pref keeps. */
	private void bindSpinner(int id, final String key, int defaultPosition, int[] table) {
		Spinner spinner = (Spinner) findViewById(id);
		if (table != null) {
			String[] labels = new String[table.length];
			for (int i = 0; i < table.length; i++) {
				labels[i] = String.valueOf(table[i]);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, labels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		spinner.setSelection(pref.getInt(key, defaultPosition));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// commit writes synchronously, so code that reads the key right afterwards, such
				// as the tests, sees the new position.
				pref.edit().putInt(key, position).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** The idle auto-protect box also starts or stops MotionDetectorService. */
	private void bindCheckBox(final int id, final String key, boolean defaultValue) {
		CheckBox box = (CheckBox) findViewById(id);
		box.setChecked(pref.getBoolean(key, defaultValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				pref.edit().putBoolean(key, checked).commit();
				// One listener class serves every box. Only the auto-motion box, matched by its
				// view id, also controls the service.
				if (id == R.id.cb_auto_motion) {
					Intent intent = new Intent(SettingAct.this, MotionDetectorService.class);
					if (checked) {
						startService(intent);
					} else {
						stopService(intent);
					}
				}
			}
		});
	}
}
