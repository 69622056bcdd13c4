package cz.ixnenia.android.hipmo.app.linphone;

import cz.ixnenia.android.hipmo.app.database.model.CallLog;

/**
 * Listener for some action durings the call
 */
public interface ICallStatsListener {

    /**
     * Enable/Disable mute the microphone
     * @param shouldMute
     */
    void muteMicrophone(boolean shouldMute);

    /**
     * Enable/Disable the call video
     * @param shouldEnable
     */
    void enableCallVideo(boolean shouldEnable);

    /**
     * Take Snapshot of call
     */
    void takeEarlyMediaSnapshot();

    /**
     * Fire action by end of the call
     */
    void onEndOfCall(CallLog newCallLog);
}
