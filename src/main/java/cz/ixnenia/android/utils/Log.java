package cz.ixnenia.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static logger without a tag argument. Every message goes to android.util.Log under one fixed
 * tag. Once the cache is enabled, each line is also appended to CACHE, which the on-screen debug
 * console copies and clears.
 */
public class Log {

    private static final String TAG = "ixnenia";

    /**
     * Written from many threads and drained on the UI thread, so the list is synchronized.
     */
    public static final List<String> CACHE = Collections.synchronizedList(new ArrayList<String>());

    private static volatile boolean sCacheEnabled = false;

    public static void enableCache(boolean enable) {
        sCacheEnabled = enable;
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
        cache("D", msg);
    }

    /**
     * Debug line meant for the console: it is cached even when the cache is not enabled.
     */
    public static void dc(String msg) {
        android.util.Log.d(TAG, msg);
        CACHE.add("C: " + msg);
    }

    /**
     * Debug line shown as a header, so it stands out in logcat and in the console.
     */
    public static void dTitle(String msg) {
        String title = "===== " + msg + " =====";
        android.util.Log.d(TAG, title);
        cache("D", title);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
        cache("I", msg);
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
        cache("V", msg);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
        cache("W", msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
        cache("E", msg);
    }

    public static void e(String msg, Throwable tr) {
        android.util.Log.e(TAG, msg, tr);
        cache("E", msg + ": " + tr);
    }

    private static void cache(String level, String msg) {
        if (sCacheEnabled) {
            CACHE.add(level + ": " + msg);
        }
    }
}
