/*
 * A singleton that schedules and cancels a repeating wake-up broadcast to My2nTimerManagerReceiver
 * through AlarmManager. startAlarm and stopAlarm build the same PendingIntent (the same receiver
 * class, request code 0 and no extras). That is why cancel in stopAlarm matches the alarm that
 * startAlarm set, and why a new startAlarm call replaces the previous alarm instead of adding a
 * second one.
 */
package cz.ixnenia.android.hipmo.app.my2n;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.my2n.receiver.My2nTimerManagerReceiver;
import cz.ixnenia.android.utils.Log;

public class My2nTimerManager {
	private static final My2nTimerManager sInstance = new My2nTimerManager();

	// singleton impl. begin
	private My2nTimerManager() {
		if (sInstance != null) {
			throw new IllegalStateException("Already instantiated");
		}
	}

	public static My2nTimerManager getInstance() {
		return sInstance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Cannot clone instance of this class");
	}

	// singleton impl. end

	// general = methods
	public void startAlarm(Context context, int timeMinutes) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, My2nTimerManagerReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

		// The interval arrives in minutes and is converted with Settings.MIN_TO_MS. The first
		// alarm fires one full period from now: 30 minutes gives a first wake-up 30 minutes from
		// now, then roughly every 30 minutes.
		long repeating_period = Settings.MIN_TO_MS * timeMinutes;
		long timetowakeup = System.currentTimeMillis() + repeating_period;

		// Set the alarm to wake my2n app repeatedly using inexact repeats.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, timetowakeup, repeating_period, pi);

		Log.d("Started Repeating Alarm " + timeMinutes + " minutes.");
	}

	public void stopAlarm(Context context) {
		Intent intent = new Intent(context, My2nTimerManagerReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);

		Log.d("Cancelled alarm");
	}

}
