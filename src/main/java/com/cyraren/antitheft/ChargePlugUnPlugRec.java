/*
 * Handles charger plug and unplug broadcasts through shared preferences. When the charger is
 * plugged in, MODE is set to 1 if autoChargeSwitcher is on; otherwise MainActivity opens if
 * autoChargeNotify is on, which it is by default. Unplugging while MODE is 1 resets MODE to 0 and
 * opens ThiefActivity.
 */
package com.cyraren.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ChargePlugUnPlugRec extends BroadcastReceiver {
    SharedPreferences pref;
	@Override
	public void onReceive(Context context, Intent intent) {
		pref = context.getSharedPreferences("ANTITHIE6FPREF8", Context.MODE_PRIVATE);
		Log.v("action", intent.getAction());
		if( intent.getAction().equals( Intent.ACTION_POWER_CONNECTED )) {
              if (pref.getBoolean("autoChargeSwitcher", false)){
            	  pref.edit().putInt("MODE", 1).commit();
              }else if(pref.getBoolean("autoChargeNotify", true)){
            		Intent i = new Intent(context,MainActivity.class);
            		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		context.startActivity(i);
              }
		}
		// Both checks run on each broadcast, but any one action matches at most one of them.
		if( intent.getAction().equals( Intent.ACTION_POWER_DISCONNECTED )){
			// if thief mode ON then turn off thief mode
			if(pref.getInt("MODE", 0)==1){
				pref.edit().putInt("MODE", 0).commit();
        		Intent i = new Intent(context,ThiefActivity.class);
        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(i);
			}
		}
	}
}
