/*
 * Immutable pair of flags saying whether a call is active and whether it is incoming.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class CallStateChange {

    public final boolean isActive;
    public final boolean isIncoming;

    public CallStateChange(boolean active, boolean incoming) {
        this.isActive = active;
        this.isIncoming = incoming;
    }
}
