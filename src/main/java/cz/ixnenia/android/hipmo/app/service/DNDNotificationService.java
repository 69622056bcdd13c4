/*
 * Shows and refreshes an ongoing notification while do-not-disturb or night mode is active.
 * sendDndNotification prepares a builder and posts the update runnable to a handler shared by all
 * instances. Each run either cancels the notification and posts DNDUpdate(false), or rebuilds it
 * with the remaining time and posts DNDUpdate(true), then reschedules itself 60 seconds later.
 * cancelDndNotification removes the notification and any pending run. The builder and handler are
 * static, so every instance shares them.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.otto.DNDUpdate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DNDNotificationService {

    /**
     * Shared id so that notify and cancel address the same notification.
     */
    public final static int NOTIFICATION_ID = 1;
    /**
     * Refresh period in milliseconds, which is 60 s.
     */
    private final static int NOTIFICATION_UPDATE_TIMEOUT = 60000;

    private static NotificationCompat.Builder mNotificationBuilder;
    /**
     * Created when the class initializes, so it binds to the looper of the thread that first
     * touches this class.
     */
    private static Handler mNotificationUpdateHandler = new Handler();

    private Context mContext;

    // periodically refreshes the dnd notification, or hides it when no dnd mode is active
    private Runnable mNotificationUpdateTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            // The notification is hidden only when plain DND is off and night mode is either
            // disabled or outside its period; any other combination keeps it shown.
            if (!App.get().getSettings().isDndEnabled() &&
                    (!App.get().getSettings().isNightModeEnabled() || !App.get().getSettings().isNightModeDuring())
                    ) {
                cancelDndNotification();
                App.get().getBusProvider().post(new DNDUpdate(false));
            } else {
                updateDndNotification();
                App.get().getBusProvider().post(new DNDUpdate(true));
            }

            mNotificationUpdateHandler.postDelayed(this, NOTIFICATION_UPDATE_TIMEOUT);
        }
    };

    public DNDNotificationService(Context context) {
        this.mContext = context;
    }

    private void notifyNotificationChange() {
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    /**
     * Remaining DND time in ms, taken as the period length minus the time elapsed since the start,
     * which equals end minus now. Example: start 10:00, end 12:00 and now 10:30 give 7,200,000 -
     * 1,800,000 = 5,400,000 ms.
     */
    private long getDndTimeout(long now) {
        return (App.get().getSettings().getDndEndTimestamp() - App.get().getSettings()
                .getDndStartTimestamp())
                - (now - App.get().getSettings().getDndStartTimestamp());
    }

    /**
     * Same calculation for the night-mode period; the result is negative once now is past the end.
     */
    private long getDndNightTimeout(long now) {
        return (App.get().getSettings().getDndNightEndTimestamp() - App.get().getSettings()
                .getDndNightStartTimestamp())
                - (now - App.get().getSettings().getDndNightStartTimestamp());
    }

    /**
     * Returns a UTC calendar whose time is the remaining duration rather than a clock time, so
     * formatting it as H:mm shows the hours and minutes left; 5,400,000 ms reads as 1:30. When
     * both modes are active the longer remaining time is used, and when neither is active the
     * result is null.
     */
    private Calendar getCalendarWithDndTimeout() {
        Calendar now = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTimeInMillis(System.currentTimeMillis());

        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (App.get().getSettings().isDndEnabled() && App.get().getSettings().isNightModeDuring() && App.get().getSettings().isNightModeEnabled()) {
            // Both DnD and Night mode enabled

            // Timeout for current DnD period
            cal.setTimeInMillis(getDndTimeout(now.getTimeInMillis()));

            // Timeout for current night mode period
            long timeNightMode = getDndNightTimeout(now.getTimeInMillis());
            Calendar calNightMode = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            calNightMode.setTimeInMillis(timeNightMode);

            // Show night mode timeout if it's later than DnD timeout
            if (calNightMode.getTimeInMillis() > cal.getTimeInMillis())
                cal.setTimeInMillis(timeNightMode);
        } else if (App.get().getSettings().isDndEnabled()) {
            // Only DnD enabled
            cal.setTimeInMillis(getDndTimeout(now.getTimeInMillis()));
        } else if (App.get().getSettings().isNightModeDuring() && App.get().getSettings().isNightModeEnabled()) {
            // Only night mode enabled
            cal.setTimeInMillis(getDndNightTimeout(now.getTimeInMillis()));
        } else {
            // Both disabled, return null
            cal = null;
        }

        return cal;
    }

    private void updateDndNotification() {
        // The builder is rebuilt from scratch on each refresh, which replaces the one that
        // sendDndNotification made.
        mNotificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.dnd_red)
                .setContentTitle(mContext.getString(R.string.dnd_notification_title))
                .setOngoing(true)
                .setAutoCancel(false);

        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses and updates the existing pending intent for request code 0 on
        // each refresh, rather than creating a new one.
        final PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(contentIntent);

        // A permanent mode shows fixed text and skips the time calculation.
        if (App.get().getSettings().isDndModePermanent()) {
            mNotificationBuilder.setContentText(mContext
                    .getString(R.string.dnd_notification_text_active_permanent));
        } else {
            Calendar cal = getCalendarWithDndTimeout();
            if (cal != null) {
                // The formatter's calendar is the UTC one, so the duration is not shifted by the
                // device time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("H:mm", Locale.US);
                sdf.setCalendar(cal);

                mNotificationBuilder.setContentText(mContext
                        .getString(R.string.dnd_notification_text_active,
                                sdf.format(cal.getTime())));
            } else {
                cancelDndNotification();
            }
        }

        notifyNotificationChange();
    }

    public void cancelDndNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        // Also removes any refresh run still waiting on the shared handler.
        mNotificationUpdateHandler.removeCallbacks(mNotificationUpdateTimeoutCallback);
    }

    /**
     * Prepares a builder with the permanent text and posts the update runnable at once; the
     * notification is first shown by that run, which rebuilds the builder.
     */
    public void sendDndNotification() {
        mNotificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.dnd_red)
                .setContentTitle(mContext.getString(R.string.dnd_notification_title))
                .setContentText(mContext.getText(R.string.dnd_notification_text_active_permanent))
                .setOngoing(true)
                .setAutoCancel(false);

        // open main activity after notification click
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        final PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationBuilder.setContentIntent(contentIntent);

        mNotificationUpdateHandler.post(mNotificationUpdateTimeoutCallback);
    }
}
