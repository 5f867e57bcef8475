package com.cyraren.antitheft;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Charger state, the "protected" notification, dialogs, and the tables behind the idle-time and
 * alarm-delay settings.
 */
public class Utilities {
	/** Minutes the phone must lie still before auto-protect, one per IDLE_POSITION. */
	static final int[] IDLE_MINUTES = { 1, 2, 3, 4, 5, 10, 15, 30 };
	/** Seconds the thief screen waits before the alarm sounds, one per LISTWAIT. */
	static final int[] WAIT_SECONDS = { 3, 5, 10, 15, 20, 30 };

	/** True while the sticky battery broadcast says a charger is plugged in. */
	public static boolean isPowerConnected(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int plugged = battery == null ? 0 : battery.getIntExtra(
				BatteryManager.EXTRA_PLUGGED, 0);
		return (plugged & (BatteryManager.BATTERY_PLUGGED_AC
				| BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS)) != 0;
	}

	/** Posts the ongoing notification under the id that MainActivity cancels; a tap opens it. */
	public static void createNotification(NotificationManager manager,
			String title, String text, Context context) {
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(
				context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText(text).setContentIntent(open).setOngoing(true)
				.build();
		manager.notify(8974417, notification);
	}

	public static void showDialog(Context context, String title, String message,
			DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk).show();
	}

	public static void showConfirmDialog(Context context, String title,
			String message, DialogInterface.OnClickListener onOk,
			DialogInterface.OnClickListener onCancel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onCancel).show();
	}

	public static int getWaitingTimeForAutoLaunchToProtectModeMotion(int position) {
		return IDLE_MINUTES[position];
	}

	public static int getAlarmDelaySeconds(int position) {
		return WAIT_SECONDS[position];
	}
}
