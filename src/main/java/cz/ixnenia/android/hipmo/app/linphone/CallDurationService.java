package cz.ixnenia.android.hipmo.app.linphone;

import android.os.Handler;

import cz.ixnenia.android.hipmo.app.interfaces.ICallDurationChangeListener;
import cz.ixnenia.android.hipmo.app.otto.CallDuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Service for call duration, single instance with all callback, interface count
 */
public class CallDurationService {

    /**
     * Duplicates are rejected by registerListener using equals.
     */
    private List<ICallDurationChangeListener> mCallDurationListeners = new ArrayList<>();

    //call duration values & objects
    private boolean mIsCounting = false;
    //actual call duration
    private int mCallDurationSeconds = 0;
    /**
     * Bound to the Looper of the thread that creates this service, so ticks and listener calls run
     * on that thread.
     */
    private Handler mCallDurationHandler = new Handler();
    private Runnable mCallDurationTimeoutCallback = new Runnable() {

        @Override
        public void run() {
            // The first tick is posted at once and reports 0, then the count rises by one every
            // 1000 ms. Listeners see 0, 1, 2 and so on.
            if(isCounting()) {
                for(ICallDurationChangeListener listener : mCallDurationListeners)
                    listener.callDurationChange(new CallDuration(mCallDurationSeconds));
                mCallDurationSeconds++;
                mCallDurationHandler.postDelayed(this, 1000);
            }
        }
    };

    public void startCounting() {
        mIsCounting = true;
        // The count starts again from 0 on every start.
        mCallDurationSeconds = 0;
        // A tick chain that is already running is replaced, not doubled.
        mCallDurationHandler.removeCallbacks(mCallDurationTimeoutCallback);
        mCallDurationHandler.post(mCallDurationTimeoutCallback);
    }

    public void stopCounting() {
        mIsCounting = false;
        // Removes any pending tick, so no further callbacks arrive after stopping.
        mCallDurationHandler.removeCallbacks(mCallDurationTimeoutCallback);
        mCallDurationSeconds = 0;
    }

    public int getCallDurationInSeconds() {
        // Holds the next value to be reported, which is one more than the last one sent.
        return mCallDurationSeconds;
    }

    /**
     * Return actual service status
     */
    public boolean isCounting() {
        return mIsCounting;
    }

    /**
     * Register listener, if the same listener exists return false, otherwise true
     * @param listener
     * @return
     */
    public boolean registerListener(ICallDurationChangeListener listener) {
        for(ICallDurationChangeListener singleListener : mCallDurationListeners) {
            if(listener.equals(singleListener))
                return false;
        }
        mCallDurationListeners.add(listener);
        return true;
    }

    /**
     * Remove listener refer
     * @param listener
     */
    public void unregisterListener(ICallDurationChangeListener listener) {
        mCallDurationListeners.remove(listener);
    }

}
