/*
 * Event value carrying two read-only flags, incoming call and door bell, set once in the
 * constructor and read through getters.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class ActivityChange {

    private final boolean incomingCall;
    private final boolean doorBell;

    public ActivityChange(boolean incomingCall, boolean doorBell) {
        this.incomingCall = incomingCall;
        this.doorBell = doorBell;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public boolean isDoorBell() {
        return doorBell;
    }
}
