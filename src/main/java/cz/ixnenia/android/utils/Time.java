package cz.ixnenia.android.utils;

import java.util.Locale;

public class Time {

    /**
     * Formats a duration in seconds as "mm:ss", or "h:mm:ss" from one hour on.
     * For example 65 gives "01:05" and 3725 gives "1:02:05".
     */
    public static String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
