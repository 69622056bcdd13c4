/*
 * Holds the state of one doorbell ring: the ringer state, whether the door dialog was accepted,
 * whether the app went to the background, and a pending call log entry. The entry is created on
 * first use by tryCreateDoorBellCallLogItem, updated and saved again on later calls, and cleared
 * by resetCallLog.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.content.Context;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;

public class DoorBellService {

    /**
     * Null until setDoorRingerState is first called.
     */
    private DoorRingerState mRingerState;
    private boolean mDoorDialogAccepted = false;
    private boolean mWentToBackground = false;

    private CallLog mCallLog;
    private Long mCallLogRowId;

    private Context mContext;

    public enum DoorRingerState {
        RINGING,
        ACCEPTED,
        NOT_ACCEPTABLE;
    }

    public DoorBellService(Context context) {
        this.mContext = context;
    }

    public void resetCallLog() {
        mCallLog = null;
        // After a reset the row id is 0 while the entry itself is null.
        mCallLogRowId = 0l;
    }

    /**
     * Reuses the pending log if one exists, so repeated calls overwrite and save the same entry
     * until resetCallLog.
     */
    public void tryCreateDoorBellCallLogItem(CallLog.CallType callType) {
        if(mCallLog == null)
            mCallLog = new CallLog();

        mCallLog.localDeviceName = mContext.getString(R.string.doorbell_name);
        mCallLog.fromDialPad = false;
        mCallLog.fromGPIO = true;
        // Start and end are both set to the current time, so each save records a zero-length
        // entry; a later call moves both times forward.
        mCallLog.timeStampStart = System.currentTimeMillis();
        mCallLog.timeStampEnd = System.currentTimeMillis();
        // Stored as the enum ordinal, so reordering the CallType constants changes the meaning of
        // rows already saved.
        mCallLog.type = callType.ordinal();
        mCallLog.createdByGPIO = true;

        mCallLogRowId = mCallLog.save();
    }

    public DoorRingerState getDoorRingerState() {
        return mRingerState;
    }

    public void setDoorRingerState(DoorRingerState state) {
        this.mRingerState = state;
    }

    public boolean isDoorDialogAccepted() {
        return mDoorDialogAccepted;
    }

    public void setDoorDialogAccepted(boolean doorDialogAccepted) {
        mDoorDialogAccepted = doorDialogAccepted;
    }

    public boolean isInBackground() {
        return mWentToBackground;
    }

    public void setInBackground(boolean inBackground) {
        mWentToBackground = inBackground;
    }
}
