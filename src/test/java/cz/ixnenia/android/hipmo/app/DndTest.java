/*
 * Tests do-not-disturb and night mode through the settings screens, the alarms the app schedules
 * and the broadcasts it receives. Robolectric records every AlarmManager alarm, so alarm() finds
 * one by a boolean extra on its intent. fire() then sends that PendingIntent now, whatever time it
 * was set for. Results are read from the notification with id 1, the DND icon and the vibrator.
 * Night-mode timing depends on local time, so localHour() picks a fixed-offset zone that gives a
 * chosen hour, and restoreZone() undoes it.
 */
package cz.ixnenia.android.hipmo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

/** DND and night mode, and the alarm and day rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DndTest {

    /**
     * The default zone at construction, restored after each test because localHour changes it for
     * the whole process.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** Puts the local clock at the given hour (plus the current minutes) by choosing the zone. */
    private static void localHour(int hour) {
        // The difference between the wanted hour and the current UTC hour; for example, a target
        // of 12 at 20:xx UTC gives -8.
        int offset = hour - (int) (System.currentTimeMillis() / 3600000 % 24);
        // Offsets are kept within -12..+14. A target of 23 at 02:xx UTC gives 21, which becomes
        // -3, so the local date is the day before.
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        // Etc/GMT names use the reversed POSIX sign, so an offset of -8 becomes Etc/GMT+8, which
        // is UTC-8 and shows 12:xx locally.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
    }

    private static MainActivity launchOnDndScreen() {
        MainActivity activity = StartApp.launch();
        // Opens navigation item 6 and taps setting_dnd there before the tests go on from the
        // screen that follows.
        activity.findViewById(R.id.navigation_item_6).performClick();
        StartApp.run(Duration.ZERO);
        click(activity, "setting_dnd");
        return activity;
    }

    private static void click(MainActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference object to find the one to click.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        StartApp.run(Duration.ZERO);
    }

    private static void pickTime(MainActivity activity, String key, int hour) {
        click(activity, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is the first child of the dialog's custom frame.
        TimePicker picker = (TimePicker) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        picker.setHour(hour);
        // Minutes are set to zero, so the chosen times fall on the hour.
        picker.setMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ZERO);
    }

    private static List<ScheduledAlarm> alarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms();
    }

    /** The recorded alarm whose intent carries the extra, as the system delivers it at its time. */
    private static ScheduledAlarm alarm(String extra, boolean value) {
        for (ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // hasExtra filters out intents without the key, so the default given to
            // getBooleanExtra never decides the match. The first match is returned, or null if
            // there is none.
            if (intent.hasExtra(extra) && intent.getBooleanExtra(extra, !value) == value) {
                return alarm;
            }
        }
        return null;
    }

    private static void fire(ScheduledAlarm alarm) throws Exception {
        // Sending the recorded PendingIntent delivers its broadcast now, whatever time it was set
        // for.
        alarm.operation.send();
        StartApp.run(Duration.ZERO);
    }

    private static CharSequence notificationText() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with id 1 is posted; the tests read that as DND being off.
        Notification notification = shadowOf(nm).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static boolean ringing() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(vibrator).isVibrating();
    }

    private static String today() {
        // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7. Sunday (1) gives 6%7+1=7,
        // Monday (2) gives 7%7+1=1 and Saturday (7) gives 12%7+1=6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 + "";
    }

    @Test
    public void dndTimedThenPermanentSilencesCalls() throws Exception {
        MainActivity activity = launchOnDndScreen();
        View icon = activity.findViewById(R.id.dnd_state_icon);

        click(activity, "setting_dnd");
        // The first choice in the list is a timed DND; its remaining time shows as 0:14 or 0:15,
        // depending on when the clock is read.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        StartApp.run(Duration.ZERO);
        assertTrue(App.get().getSettings().isDndEnabled());
        assertTrue(notificationText().toString().matches("Time left 0:1[45]"));
        assertEquals(View.VISIBLE, icon.getVisibility());

        // Firing the stop alarm ends timed DND and clears the notification, the icon and the
        // switch.
        fire(alarm("DND_STOP", true));
        assertFalse(App.get().getSettings().isDndEnabled());
        assertNull(notificationText());
        assertEquals(View.GONE, icon.getVisibility());
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertFalse(((SwitchPreference) fragment.findPreference("setting_dnd")).isChecked());

        click(activity, "setting_dnd");
        // The seventh choice turns DND on with no end.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 6, 6);
        StartApp.run(Duration.ZERO);
        assertEquals("On until turned off", notificationText().toString());

        LinphoneCoreImpl core = (LinphoneCoreImpl) App.get().getCallManager().getLinphoneCore();
        core.remote("sip:door@127.0.0.1", "call");
        // During DND an incoming call still opens the video screen, but the vibrator stays off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof CallVideoFragment);
        assertFalse(ringing());
        core.remote("sip:door@127.0.0.1", "hangup");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // With DND off, the same call makes the phone vibrate.
        App.get().getSettings().setDND(false);
        core.remote("sip:door@127.0.0.1", "call");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ringing());
    }

    @Test
    public void nightModeAlarmsStartAndStopIt() throws Exception {
        // Noon local time, inside the 10:00-14:00 window picked below.
        localHour(12);
        MainActivity activity = launchOnDndScreen();
        pickTime(activity, "setting_night_start_time", 10);
        pickTime(activity, "setting_night_end_time", 14);
        click(activity, "setting_dnd_night_mode");
        assertTrue(App.get().getSettings().isAnyDndEnabled());

        // The start alarm is due at 10:00 today, so the system delivers it at once.
        fire(alarm("start_alarm", true));
        assertTrue(App.get().getSettings().isAnyDndEnabled());
        // From 12:mm to 14:00 leaves 2:00 at exactly 12:00 and 1:30 at 12:30, hence hour 1 or 2.
        assertTrue(notificationText().toString().matches("Time left [12]:\\d\\d"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dnd_state_icon).getVisibility());

        // The stop alarm (14:00) ends it.
        fire(alarm("start_alarm", false));
        assertFalse(App.get().getSettings().isAnyDndEnabled());
        assertNull(notificationText());
        assertEquals(View.GONE, activity.findViewById(R.id.dnd_state_icon).getVisibility());

        // A clock change inside the interval rebuilds the alarms and puts night mode back on.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        StartApp.run(Duration.ZERO);
        assertTrue(App.get().getSettings().isAnyDndEnabled());
    }

    @Test
    public void alarmCodesAndDays() throws Exception {
        // 01:00 local time, inside a 23:00-03:00 window that crosses midnight.
        localHour(1);
        MainActivity activity = StartApp.launch();
        SettingsPrefs settings = App.get().getSettings();
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 23);
        time.set(Calendar.MINUTE, 0);
        long start = time.getTimeInMillis();
        // The end is set on the same date as the start but at an earlier hour, which is how a
        // window past midnight is stored here.
        time.set(Calendar.HOUR_OF_DAY, 3);
        settings.getSettings().edit().putLong(SettingsPrefs.SETTING_NIGHT_START_TIME, start)
                .putLong(SettingsPrefs.SETTING_NIGHT_END_TIME, time.getTimeInMillis()).apply();
        settings.setDNDNightMode(true);
        StartApp.run(Duration.ZERO);

        // Every selected weekday, Saturday and Sunday included, maps to a Calendar.DAY_OF_WEEK.
        String[] days = shadowOf(alarm("start_alarm", true).operation).getSavedIntent().getStringArrayExtra("days");
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7")), new HashSet<>(Arrays.asList(days)));

        // 01:00 inside 23:00-03:00: night mode is on now.
        assertTrue(settings.isAnyDndEnabled());

        // The timed DND stop and the night start are separate alarms.
        settings.setDND(true);
        StartApp.run(Duration.ZERO);
        assertTrue(alarm("start_alarm", true) != null && alarm("DND_STOP", true) != null);
        // Turning night mode off and on again rebuilds its alarms and leaves the DND stop alarm in
        // place.
        settings.setDNDNightMode(false);
        settings.setDNDNightMode(true);
        StartApp.run(Duration.ZERO);
        assertTrue(alarm("start_alarm", true) != null && alarm("DND_STOP", true) != null);

        // A clock change keeps DND while its end is ahead, and ends it once the end has passed.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        StartApp.run(Duration.ZERO);
        assertTrue(settings.isDndEnabled());
        // The end is 1 ms in the past, so the next clock change turns DND off.
        settings.setDndEndTimestamp(System.currentTimeMillis() - 1);
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        StartApp.run(Duration.ZERO);
        assertFalse(settings.isDndEnabled());

        // A start alarm on a day that is not selected leaves night mode off.
        List<String> others = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
        others.remove(today());
        // Selects every day except today, in today()'s numbering.
        settings.setSetting(SettingsPrefs.SETTING_NIGHT_DAYS, new HashSet<>(others));
        StartApp.run(Duration.ZERO);
        // The start alarm is delivered today, a day no longer selected, so night mode stays off.
        fire(alarm("start_alarm", true));
        assertFalse(settings.isNightModeDuring());
    }
}
