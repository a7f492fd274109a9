/*
 * Plays the device's default notification sound once per call, through one eagerly created
 * instance that uses the application context from AppContext.
 */
package com.valbedor.heartmark.util;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.valbedor.heartmark.application.AppContext;

/**
 * 声音提醒
 */
public class SingManager {

	private static SingManager instance = new SingManager();

	private SingManager() {
	}

	public static SingManager getInstance() {
		return instance;
	}

	/**
	 * 播放系统默认的通知声音
	 */
	public void setVoiceReminder() {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone ringtone = RingtoneManager.getRingtone(AppContext.getAppContext(), uri);
		// getRingtone may return null when the sound can't be resolved; then nothing plays.
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
