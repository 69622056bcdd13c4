/*
 * Sets up the process-wide objects when the application starts and hands them out through getters:
 * the Otto event bus, settings, the call and My2n managers, the packet queue and several audio and
 * notification helpers. onCreate fixes the order: crash reporting, the database and settings
 * first, then the managers, background services, the image loader and private directories. It also
 * keeps two platform locks for the life of the app. A Wi-Fi plus multicast lock is re-acquired
 * every 15 seconds on the main looper, and a screen wake lock is released only after the system
 * screen-off timeout. A static flag records whether an activity is in the foreground.
 */
package cz.ixnenia.android.hipmo.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;

import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.linphone.BackgroundAudioService;
import cz.ixnenia.android.hipmo.app.linphone.CallDurationService;
import cz.ixnenia.android.hipmo.app.linphone.CallManager;
import cz.ixnenia.android.hipmo.app.linphone.IterationService;
import cz.ixnenia.android.hipmo.app.linphone.ProxyRegistrationService;
import cz.ixnenia.android.hipmo.app.linphone.recorder.RecordToneResolver;
import cz.ixnenia.android.hipmo.app.my2n.My2nManager;
import cz.ixnenia.android.hipmo.app.net.multicast.IcuPacketQueueManager;
import cz.ixnenia.android.hipmo.app.service.DNDNotificationService;
import cz.ixnenia.android.hipmo.app.service.DoorBellService;
import cz.ixnenia.android.utils.FileUtils;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.Toast;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;

import org.linphone.core.LinphoneCoreException;

public class BaseApp extends Application {
    // Wake lock

    private static boolean activityVisible;
    private CallDurationService mCallDurationService;
    private RecordToneResolver mRecordToneResolver;
    private Bus mBusProvider;
    private IcuPacketQueueManager mIcuPacketQueueManager;
    private SettingsPrefs mSettingsPrefs;
    private My2nManager mMy2nManager;
    private CallManager mCallManager;
    private Toast mToast;
    /**
     * Created while the application object is constructed on the main thread, so delayed wake-lock
     * releases run on the main looper; acquireWakeLock and releaseWakeLock cancel and repost on
     * this handler.
     */
    private Handler mWakeLockHandler = new Handler(); // Handler for display wake lock
    /**
     * Stays null until the first acquireWakeLock calls createWakeLock; releaseWakeLock checks for
     * null before touching it.
     */
    private PowerManager.WakeLock mScreenOnWakeLock; // Wake lock
    private BackgroundAudioService mBackgroundAudioService;
    private DoorBellService mDoorBellService;
    private DNDNotificationService mDNDNotificationService;

    /**
     * Posted by releaseWakeLock after the screen-off timeout; acquireWakeLock removes it so an
     * older pending release cannot undo a newer acquire. Because the lock is not reference
     * counted, this single release frees it however many acquires came before.
     */
    private Runnable mWakeLockReleasePayload = new Runnable() {
        @Override
        public void run() {
            Log.d("WakeLock release");
            mScreenOnWakeLock.release();
        }
    };


    // Wifi

    private static long WIFI_KEEP_ALIVE_TIMEOUT_IN_MS = 1000 * 15;

    /**
     * Both locks stay null until the first acquireWifiLock creates them, and remain null if the
     * Wi-Fi system service is unavailable.
     */
    private WifiLock mWifiLock = null;
    private MulticastLock mMulticastLock = null;
    private Handler mKeepAliveWifi = new Handler();
    /**
     * Re-acquires the Wi-Fi and multicast locks and reposts itself unconditionally after
     * WIFI_KEEP_ALIVE_TIMEOUT_IN_MS (1000 * 15 = 15000 ms), so the locks are taken again within 15
     * s of any releaseWifiLock.
     */
    private Runnable mKeepAlivePayload = new Runnable() {

        @Override
        public void run() {
            acquireWifiLock();
            mKeepAliveWifi.postDelayed(mKeepAlivePayload, WIFI_KEEP_ALIVE_TIMEOUT_IN_MS);
        }
    };

    /**
     * Removing pending callbacks first keeps a second call from starting a parallel loop; the
     * first tick runs on a later main-looper pass, after onCreate has returned.
     */
    private void startWifiKeepAlive() {
        mKeepAliveWifi.removeCallbacks(mKeepAlivePayload);
        mKeepAliveWifi.post(mKeepAlivePayload);
    }

    /**
     * Static so it can be read without an application instance; it is only accurate if activities
     * call activityResumed and activityPaused from their lifecycle callbacks.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }


    /**
     * Creates the records and tones directories under the app's private files directory when
     * absent, so a cleared files directory is rebuilt on the next start. Bundled assets are copied
     * into tones only when that directory is newly created, so if the copy fails the directory
     * still exists and the copy is not tried again on later launches.
     */
    private void prepareFileSystemStructure() {
        String fullPath = getApplicationContext().getFilesDir() + "/records/";
        File file = new File(fullPath);
        if (!file.exists()) {
            file.mkdir();
        }

        fullPath = getApplicationContext().getFilesDir() + "/tones/";
        file = new File(fullPath);
        if (!file.exists()) {
            file.mkdir();
            // Copy errors are printed and ignored so start-up continues.
            try {

                FileUtils.copyAssets(getApplicationContext().getAssets(), file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered first so failures in the rest of start-up are reported.
        Fabric.with(this, new Crashlytics());

        Log.enableCache(true);
        Configuration.Builder builder = new Configuration.Builder(this);
        // 4 * 1024 * 1024 = 4,194,304 bytes, a 4 MB cache.
        builder.setCacheSize(4 * 1024 * 1024);

        // A failed database initialisation is only logged; start-up continues.
        try {
            ActiveAndroid.initialize(builder.create(), false);
        } catch (Exception e) {
            Log.e("Could not update DB.");
        }

        Settings.init(this);
        startWifiKeepAlive();


        Log.d("App: initialize bus provider");
        // The no-argument Otto Bus accepts register, unregister and post only on the main thread;
        // every subscriber must use this one instance, obtained through getBusProvider.
        mBusProvider = new Bus();

        mToast = new Toast();

        mIcuPacketQueueManager = new IcuPacketQueueManager();


        Log.d("App: initialize settings pref");
        // Create settings prefs
        mSettingsPrefs = new SettingsPrefs(getApplicationContext());

        Log.d("App: initializa settings My2nManager");

        // Init my2nManager
        try {
            mMy2nManager = My2nManager.getInstance();
            mMy2nManager.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("App: initialize settings CallManager");

        // Initialize linphone SDK
        try {
            // The manager is assigned before init, so after a LinphoneCoreException or IOException
            // getCallManager returns a manager whose init did not complete; any other exception
            // type propagates out of onCreate.
            mCallManager = new CallManager();
            mCallManager.init(getApplicationContext());

        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        Log.d("App: initialize base startServices");
        startService(new Intent(this, IterationService.class));
        startService(new Intent(this, ProxyRegistrationService.class));

        // The image loader singleton needs this init, with the default configuration, before other
        // code loads images through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Constructed directly and held for the life of the process; the ones that need a Context
        // get the application context, which outlives any activity.
        mCallDurationService = new CallDurationService();
        mRecordToneResolver = new RecordToneResolver(getApplicationContext());
        mBackgroundAudioService = new BackgroundAudioService(getApplicationContext());
        mDoorBellService = new DoorBellService(getApplicationContext());
        mDNDNotificationService = new DNDNotificationService(getApplicationContext());
        prepareFileSystemStructure();
    }

    /**
     * An application bus provider.
     *
     * @return The bus provider.
     */
    public Bus getBusProvider() {
        return mBusProvider;
    }

    public SettingsPrefs getSettings() {
        return mSettingsPrefs;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    public Toast getToast() {
        return mToast;
    }

    public IcuPacketQueueManager getIcuPacketQueueManager() {
        return mIcuPacketQueueManager;
    }

    public CallDurationService getCallDurationService() {
        return mCallDurationService;
    }

    public RecordToneResolver getRecordToneResolver() {
        return mRecordToneResolver;
    }

    public BackgroundAudioService getBackgroundAudioService() {

        return mBackgroundAudioService;
    }

    public DoorBellService getDoorBellService() {

        return mDoorBellService;
    }

    public DNDNotificationService getDNDNotificationService() {

        return mDNDNotificationService;
    }

    public My2nManager getMy2nManager() {
        return mMy2nManager;
    }

    /**
     * Wifi lock creation.
     */
    private void createWifiLock() {
        // When the Wi-Fi service is missing, neither lock is created and acquireWifiLock skips
        // both acquires. The locks are not reference counted, so the repeated acquires from the 15
        // s keep-alive never stack up, and one release frees each lock.
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        if (wifi != null) {
            mWifiLock = wifi.createWifiLock("Backup wifi lock crap");
            mWifiLock.setReferenceCounted(false);
            mMulticastLock = wifi.createMulticastLock("Some Multicast Lock crap");
            mMulticastLock.setReferenceCounted(false);
        }
    }

    /**
     * Do wifi lock
     */
    public void acquireWifiLock() {
        // Runs on every keep-alive tick, rewriting the system Wi-Fi sleep setting each time.
        setNeverSleepPolicy();

        // Lazy create
        if (mMulticastLock == null || mWifiLock == null) {
            createWifiLock();
        }

        if (mWifiLock != null) {
            mWifiLock.acquire();
        }

        if (mMulticastLock != null) {
            mMulticastLock.acquire();
        }
        Log.d("Wifi lock acquired");
    }

    /**
     * Kill wifi lock
     */
    public void releaseWifiLock() {
        // The isHeld checks make the call harmless when the locks were never created or are
        // already released. It does not cancel the keep-alive loop, which acquires both locks
        // again at its next tick.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (mMulticastLock != null && mMulticastLock.isHeld()) {
            mMulticastLock.release();
        }
    }

    /**
     * On SDK 16 and below the setting is written under Settings.System; on 17 and up under
     * Settings.Global. Any exception from the write is printed and ignored, so lock acquisition
     * still proceeds.
     */
    private void setNeverSleepPolicy() {
        try {
            ContentResolver cr = getContentResolver();
            if (Build.VERSION.SDK_INT <= 16) { // up to API 16
                android.provider.Settings.System.putInt(cr, android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
            } else { // API 17 and up
                android.provider.Settings.System.putInt(cr, android.provider.Settings.Global.WIFI_SLEEP_POLICY, android.provider.Settings.Global.WIFI_SLEEP_POLICY_NEVER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on, and ACQUIRE_CAUSES_WAKEUP turns it on at acquire
        // time. Because the lock is not reference counted, repeated acquireWakeLock calls need
        // only one release.
        mScreenOnWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenlockTag");
        mScreenOnWakeLock.setReferenceCounted(false);
    }

    /**
     * Cancelling the pending delayed release first stops a release scheduled by an earlier
     * releaseWakeLock from freeing the lock during this new hold.
     */
    public void acquireWakeLock() {
        if (mScreenOnWakeLock == null) {
            createWakeLock();
        }
        Log.d("WakeLock acquired");

        // Remove timeout for release if any
        mWakeLockHandler.removeCallbacks(mWakeLockReleasePayload);

        mScreenOnWakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (mScreenOnWakeLock != null && mScreenOnWakeLock.isHeld()) {
            // Reads the user's screen-off timeout in milliseconds, defaulting to 15000 when the
            // setting is missing; with a stored 30000, for example, the lock is freed 30 s later.
            // Does nothing when the lock was never created or is not held.
            int timeout = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 15000);

            // Delay for timeout so as not to unlock immediately but honour screen timout
            mWakeLockHandler.removeCallbacks(mWakeLockReleasePayload);
            mWakeLockHandler.postDelayed(mWakeLockReleasePayload, timeout);
        }
    }

    @Override
    public void onTerminate() {

        // The platform does not call onTerminate on production devices, so this cleanup cannot be
        // relied on there. Here releaseWakeLock only schedules a delayed release.
        mCallManager.destroy();
        releaseWakeLock();
        super.onTerminate();
        ActiveAndroid.dispose();

        Log.d("App Terminated");
    }

    public void sendActionBroadcast(Intent intent) {
        // Thin wrapper that lets holders of this object send a broadcast without needing a
        // separate Context.
        sendBroadcast(intent);
    }

    public void reset() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity, and
        // CLEAR_TOP drops activities above an existing MainActivity. The start request goes to the
        // system before killProcess, so all state held here and in the managers is lost and
        // rebuilt by onCreate in the next process.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
