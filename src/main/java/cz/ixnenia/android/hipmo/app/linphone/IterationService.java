package cz.ixnenia.android.hipmo.app.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cz.ixnenia.android.hipmo.app.App;

/**
 * Drives the SIP engine: calls CallManager.iterate() every ITERATE_PERIOD_IN_MS on the main
 * looper for as long as the service lives. The engine's callbacks therefore run on the main
 * thread.
 */
public class IterationService extends Service {

    public static final int ITERATE_PERIOD_IN_MS = 20;

    private Handler mIterateHandler = new Handler(Looper.getMainLooper());

    private Runnable mIteratePayload = new Runnable() {

        @Override
        public void run() {
            App.get().getCallManager().iterate();
            mIterateHandler.postDelayed(mIteratePayload, ITERATE_PERIOD_IN_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIterateHandler.post(mIteratePayload);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIterateHandler.removeCallbacks(mIteratePayload);
    }
}
