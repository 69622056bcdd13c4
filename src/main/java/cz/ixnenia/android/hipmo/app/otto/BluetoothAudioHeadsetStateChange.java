/*
 * Carries one public enabled flag; the constructor always overwrites its false initializer.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class BluetoothAudioHeadsetStateChange {

    public boolean enabled = false;

    public BluetoothAudioHeadsetStateChange(boolean enabled) {
        this.enabled = enabled;
    }
}
