/*
 * Carries one final int callDuration set at construction.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class CallDuration {

    public final int callDuration;

    public CallDuration(int callDuration) {
        this.callDuration = callDuration;
    }
}
