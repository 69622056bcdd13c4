/*
 * Carries a mutable count of missing calls, set by the constructor.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class CallLogChange {

    public int missingCall = 0;

    public CallLogChange(int missingCall) {
        this.missingCall = missingCall;
    }
}
