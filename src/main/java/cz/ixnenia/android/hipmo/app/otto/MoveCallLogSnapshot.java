/*
 * Carries the final long id of a call log entry.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class MoveCallLogSnapshot {

    public final long callLogId;

    public MoveCallLogSnapshot(long callLogId) {
        this.callLogId = callLogId;
    }
}
