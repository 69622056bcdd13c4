/*
 * Carries an int active interface and an unactivateDevices flag; the one-argument constructor
 * always sets the flag to false, while the two-argument one takes it explicitly.
 */
package cz.ixnenia.android.hipmo.app.otto;

public final class NetworkStateChange {

    public int activeInterface;
    public boolean unactivateDevices;

    /**
     * Constructor for unknown and disconnecting state
     */
    public NetworkStateChange(int active, boolean unactivateDevices) {
        this.activeInterface = active;
        this.unactivateDevices = unactivateDevices;
    }

    /**
     * Constructor for connected/connecting/disconnected state
     */
    public NetworkStateChange(int active) {
        this.activeInterface = active;
        this.unactivateDevices = false;
    }
}
