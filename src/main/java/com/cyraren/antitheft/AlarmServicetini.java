package com.cyraren.antitheft;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;

/**
 * The siren: a repeating platform tone on the music stream, from the service's start until it is
 * stopped.
 */
public class AlarmServicetini extends Service {
	ToneGenerator siren;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		siren = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		siren.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
	}

	@Override
	public void onDestroy() {
		siren.stopTone();
		siren.release();
		super.onDestroy();
	}
}
