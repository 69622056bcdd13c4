/*
 * Wraps a HeliosPacket in a final field named device, set at construction.
 */
package cz.ixnenia.android.hipmo.app.otto;

import cz.ixnenia.android.hipmo.app.net.multicast.model.HeliosPacket;

public class PrivateCall {

    public final HeliosPacket device;

    public PrivateCall(HeliosPacket device) {
        this.device = device;
    }
}
