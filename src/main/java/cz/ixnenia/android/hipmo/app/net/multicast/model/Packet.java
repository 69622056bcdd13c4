/*
 * Lets code assign an auth key to any packet type implementing it.
 */
package cz.ixnenia.android.hipmo.app.net.multicast.model;

public interface Packet {
    public void setAuthKey(String authKey);
}
