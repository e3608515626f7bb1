// Stand-in for the expansion downloader's service and Play's licensing server: the licence is always
// refused, so nothing is downloaded and an alarm tries again later.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
	private static final long RETRY_DELAY = 60 * 60 * 1000;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DownloaderService", "licence check with key " + getPublicKey() + " and a " + getSALT().length
				+ "-byte salt: not licensed, nothing downloaded");
		Intent retry = new Intent().setClassName(this, getAlarmReceiverClassName());
		PendingIntent operation = PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY, operation);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
