package cz.ixnenia.android.hipmo.app.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.otto.NetworkStateChange;
import cz.ixnenia.android.utils.Log;

/**
 * Proxy registrations for 2N chanin and IE1 Sip server proxy (for ip phone)
 * Timer is for reload registration only
 */
public class ProxyRegistrationService extends Service {

    /**
     * Half of the registration expiration time in ms, reload must be send
     * before the registeration expired
     */
    public static final int EXPIRE_TIME_IN_MS_HALF = 5 * 30 * 1000;
    /**
     * exp settings for proxy
     */
    public static final int EXPIRE_TIME_IN_S = 5 * 60;

    /**
     * Keeps the registration of the SIP proxy renewed while the service runs.
     */
    private Handler mReloadRegistrationHandler = new Handler();

    /**
     * Always schedules itself again, even when neither login nor proxy is active. The timer
     * therefore runs for as long as the service lives.
     */
    private Runnable mReloadPayload = new Runnable() {

        @Override
        public void run() {
            if(App.get().getMy2nManager().isLogged() || App.get().getSettings().isSipProxyEnabled()) {
                App.get().getCallManager().getSipProxy().reloadRegistration();
                Log.d("Reload SIP Proxy registration after: " + EXPIRE_TIME_IN_MS_HALF + "s");
            }
            reloadDelayed();
        }
    };

    private void reloadDelayed() {
        // 5 * 30 * 1000 = 150000 ms, which is 150 s, half of EXPIRE_TIME_IN_S = 300 s.
        mReloadRegistrationHandler.postDelayed(mReloadPayload, EXPIRE_TIME_IN_MS_HALF);
    }

    private void reloadNow() {
        mReloadRegistrationHandler.post(mReloadPayload);
    }

    private void stopReloader() {
        mReloadRegistrationHandler.removeCallbacks(mReloadPayload);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service cannot be bound. It is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //register onNetworkStateChange event
        App.get().getBusProvider().register(this);

        // The first renewal comes 150000 ms after creation, not at once.
        reloadDelayed();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending renewals are removed before unregistering, so none run after destroy.
        stopReloader();

        App.get().getBusProvider().unregister(this);
    }

    @Subscribe
    public void onNetworkStateChange(NetworkStateChange networkState) {
        //if the network changed interface type, we must reload the service
        stopReloader();
        // With no active interface (0 or less), the renewal loop stays stopped until the next
        // positive change arrives.
        if (networkState.activeInterface > 0)
            reloadNow();
    }

}
