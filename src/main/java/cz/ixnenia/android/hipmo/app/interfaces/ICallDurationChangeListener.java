package cz.ixnenia.android.hipmo.app.interfaces;

import cz.ixnenia.android.hipmo.app.otto.CallDuration;

/**
 * Call Duration Change Listener
 */
public interface ICallDurationChangeListener {

    /**
     * CallDuration been change
     * @param callDuration
     */
    void callDurationChange(CallDuration callDuration);
}
