package cz.ixnenia.android.hipmo.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Schedules and handles DND alarms: a one-off timed stop, and a daily start and stop pair for
 * night mode. Request code 0 is used by the timed stop, 1 by the night start and 2 by the night
 * stop.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private final static String DND_STOP = "DND_STOP";
    public final static String ALARM_IS_START = "start_alarm";
    public final static String ALARM_DAYS = "days";

    /**
     * Schedules one alarm that switches DND off after duration milliseconds and stores both ends.
     * Example: duration 3600000 at 14:00 gives an alarm at 15:00.
     */
    public static void buildAlarm(Context context, long duration) {
        Log.d("AlarmReceiver Start alarm " + duration);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // onReceive checks this extra first, so it takes priority over ALARM_IS_START.
        intent.putExtra(DND_STOP, true);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its extras,
        // so calling again moves the single alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                Intent.FILL_IN_DATA
        );

        // Get the current time
        java.util.Calendar nowTime = java.util.Calendar.getInstance(context.getResources().getConfiguration().locale);
        nowTime.setTimeInMillis(System.currentTimeMillis());

        Calendar endTime = java.util.Calendar.getInstance(context.getResources().getConfiguration().locale);
        endTime.setTimeInMillis(nowTime.getTimeInMillis() + duration);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), pendingIntent);

        // TimeChangeReceiver compares the stored end timestamp with the clock to decide whether
        // DND has expired.
        App.get().getSettings().setDndStartTimestamp(nowTime.getTimeInMillis());
        App.get().getSettings().setDndEndTimestamp(endTime.getTimeInMillis());
    }
    /**
     * Only the hour and minute of both times are used, and their dates are ignored. days must hold
     * numeric strings, or Integer.parseInt throws.
     */
    public static void buildAlarm(Context context, long startTimeInMillis, long endTimeInMillis, Set<String> days) {
        Log.i("AlarmReceiver: prevent disable if not in interval");
        // Cleared first; it is set back to true below only when now falls inside the interval on a
        // selected day.
        App.get().getSettings().setNightModeDuring(false);
        Calendar calendar = java.util.Calendar.getInstance(context.getResources().getConfiguration().locale);
        calendar.setTimeInMillis(startTimeInMillis);
        int startHour = calendar.get(Calendar.HOUR_OF_DAY);
        int startMinute = calendar.get(Calendar.MINUTE);
        calendar.setTimeInMillis(endTimeInMillis);
        int endHour = calendar.get(Calendar.HOUR_OF_DAY);
        int endMinute = calendar.get(Calendar.MINUTE);

        // getInstance starts at the current moment, so these values get today's date with the
        // chosen clock time; milliseconds are left as they were.
        calendar  = GregorianCalendar.getInstance(context.getResources().getConfiguration().locale);
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, 0);
        long alarmStartTime = calendar.getTimeInMillis();
        Log.i("NightDND Start: " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, context.getResources().getConfiguration().locale) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        calendar  = GregorianCalendar.getInstance(context.getResources().getConfiguration().locale);
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        calendar.set(Calendar.MINUTE, endMinute);
        calendar.set(Calendar.SECOND, 0);
        long alarmEndTimeWithoutOffset = calendar.getTimeInMillis();

        // If the end time is before the start time, move the end
        // to the next day.
        long alarmEndTime = calendar.getTimeInMillis();
        // Example: 22:00 to 06:00 gives start today 22:00 and end tomorrow 06:00, while
        // alarmEndTimeWithoutOffset stays today 06:00.
        if (alarmStartTime > alarmEndTime) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            alarmEndTime = calendar.getTimeInMillis();
        }
        Log.i("NightDND End: " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, context.getResources().getConfiguration().locale) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        // Equals alarmEndTime.
        long finalEndTime = alarmStartTime + (alarmEndTime - alarmStartTime);
        // Get selected days.
        String[] repeatDays = days.toArray(new String[days.size()]);
        // Make corrections in days so it matches the standards of Calendar.DAY_OF_WEEK
        for (int i = 0; i < repeatDays.length; i++) {
            // Monday "1" becomes Calendar.MONDAY "2", and Sunday "7" becomes Calendar.SUNDAY "1".
            repeatDays[i] = (Integer.parseInt(repeatDays[i]) % 7 + 1) + "";
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(ALARM_IS_START, true);
        intent.putExtra(ALARM_DAYS, repeatDays);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 1, so the start
        // alarm carries this new days array.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Set alarm.

        calendar.setTimeInMillis(System.currentTimeMillis());
        long now = calendar.getTimeInMillis();
        // True in the morning part of an interval that crosses midnight, e.g. 03:00 for 22:00 to
        // 06:00, when today is selected.
        if (alarmStartTime > alarmEndTimeWithoutOffset &&
                now < (alarmEndTimeWithoutOffset) &&
                Arrays.asList(repeatDays).contains(calendar.get(Calendar.DAY_OF_WEEK) + "")) {
            // Set here: an immediate alarm on this PendingIntent would be replaced by the
            // repeating start alarm below.
            App.get().getSettings().setNightModeDuring(true);
        } else if (now > alarmStartTime &&
                now < (alarmEndTime) &&
                Arrays.asList(repeatDays).contains(calendar.get(Calendar.DAY_OF_WEEK) + "")) {
            // If current time is between start and end times and this day is selected, DND will be enabled.
            App.get().getSettings().setNightModeDuring(true);
        }

        // A start time already past today is due at once, and then repeats every INTERVAL_DAY.
        am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                alarmStartTime,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        );

        // Prepare and build alarm stop

        Intent endIntent = new Intent(context, AlarmReceiver.class);
        // Unlike the start intent, this carries the days without the DAY_OF_WEEK shift.
        endIntent.putExtra(ALARM_IS_START, false);
        endIntent.putExtra(ALARM_DAYS, days.toArray(new String[days.size()]));

        pendingIntent = PendingIntent.getBroadcast(
                context, 2, endIntent, PendingIntent.FLAG_CANCEL_CURRENT
        );

        AlarmManager endAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // If the interval spans midnight and the current time is still before today's end time,
        // stop at today's end time instead of tomorrow's.
        if (alarmStartTime > alarmEndTimeWithoutOffset &&
                now < (alarmEndTimeWithoutOffset) &&
                Arrays.asList(repeatDays).contains(calendar.get(Calendar.DAY_OF_WEEK) + "")) {
            // In the example, today's 06:00, so night mode stops this morning; later repeats keep
            // that clock time.
            endAlarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    alarmEndTimeWithoutOffset,
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent
            );
        } else {
            endAlarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    alarmEndTime,
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent
            );
        }
        Log.i("AlarmReceiver: start alarmas");

        // The stored end is that of the coming interval, after any move to the next day.
        App.get().getSettings().setDndNightStartTimestamp(alarmStartTime);
        App.get().getSettings().setDndNightEndTimestamp(finalEndTime);
    }

    /**
     * Cancels both night alarms. PendingIntent matching ignores extras, so these bare intents
     * match the scheduled ones.
     */
    public static void stopAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                Intent.FILL_IN_DATA
        );
        am.cancel(pendingIntent);

        intent = new Intent(context, AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(
                context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                Intent.FILL_IN_DATA
        );
        am.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(DND_STOP, false)) {
            App.get().getSettings().setDND(false);
        } else {
            // Build current day and time.
            GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance(context.getResources().getConfiguration().locale);
            // If this is not alarm start then it's alarm end.
            if (intent.getBooleanExtra(ALARM_IS_START, false)) {
                Log.i("AlarmReceiver: onReceive start");
                // Enable night mode only if today is one of the selected days.
                if (Arrays.asList(intent.getStringArrayExtra(ALARM_DAYS)).contains(now.get(Calendar.DAY_OF_WEEK) + "")) {
                    App.get().getSettings().setNightModeDuring(true);
                    now.setTimeInMillis(System.currentTimeMillis());
                    App.get().getSettings().setDndNightStartTimestamp(now.getTimeInMillis());
                    // The end timestamp comes from the stored night mode end time, not from this
                    // alarm.
                    now.setTimeInMillis(App.get().getSettings().getNightModeEndTime());
                    App.get().getSettings().setDndNightEndTimestamp(now.getTimeInMillis());
                } else {
                    Log.i("AlarmReceiver: days not matched");
                    App.get().getSettings().setNightModeDuring(false);
                }
            } else {
                // Every intent without DND_STOP and without ALARM_IS_START true ends here,
                // including the request code 2 stop alarm.
                Log.i("AlarmReceiver: onReceive stop");
                App.get().getSettings().setNightModeDuring(false);
            }
        }
    }
}
