/*
 * Runs a single inactivity timer that, when it fires, calls onDeactivation on every registered
 * listener. resetDeactivation restarts the countdown with the configured number of minutes if the
 * setting is on, and stopDeactivation cancels it. Listeners are kept in registration order and
 * compared by identity.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.os.Handler;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class DeactivationService {

    protected List<IDeactivable> mDeactivableListeners = new LinkedList<>();

    /**
     * Built on the constructing thread's looper, so the timeout callback and the listeners run on
     * that thread.
     */
    protected Handler mVideoDeactivationHandler = new Handler();
    protected Runnable mVideoDeactivationTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            for (IDeactivable l : mDeactivableListeners) {
                l.onDeactivation();
            }
        }
    };

    /**
     * Returns false without adding anything when the same instance is already registered.
     */
    public boolean registerListener(IDeactivable listener) {
        // no duplicates
        for (IDeactivable l : mDeactivableListeners) {
            if (listener == l) {
                return false;
            }
        }

        mDeactivableListeners.add(listener);
        return true;
    }

    public boolean unregisterListener(IDeactivable listener) {
        boolean ok = false;

        for (IDeactivable l : mDeactivableListeners) {
            if (listener == l) {
                mDeactivableListeners.remove(listener);
                ok = true;
                // the list was modified, so iteration must stop here
                break;
            }
        }

        return ok;
    }

    public void stopDeactivation() {
        Log.d("Deactivation stopped");
        mVideoDeactivationHandler.removeCallbacks(mVideoDeactivationTimeoutCallback);
    }

    public void resetDeactivation() {
        // With the setting off nothing happens, and a countdown that is already pending is left
        // running.
        if (App.get().getSettings().isSettingVideoDeactivationEnabled()) {
            stopDeactivation();

            Log.d("Deactivation started");
            // The timeout in minutes is converted to ms through Settings.MIN_TO_MS; stopping first
            // keeps at most one callback pending.
            mVideoDeactivationHandler.postDelayed(mVideoDeactivationTimeoutCallback, App.get().getSettings().getSettingVideoDeactivationTimeout() * Settings.MIN_TO_MS);
        }
    }
}
