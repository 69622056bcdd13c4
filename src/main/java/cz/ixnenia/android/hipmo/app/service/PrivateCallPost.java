/*
 * Runnable that, when run, wraps its Helios packet in a PrivateCall event and posts it on the
 * application-wide event bus obtained from App.
 */
package cz.ixnenia.android.hipmo.app.service;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.net.multicast.model.HeliosPacket;
import cz.ixnenia.android.hipmo.app.otto.PrivateCall;
import cz.ixnenia.android.hipmo.app.service.UdpMulticastService.ServiceHandler;

class PrivateCallPost implements Runnable {
    final HeliosPacket heliosPacket;

    final ServiceHandler serviceHandler;

    PrivateCallPost(ServiceHandler serviceHandler, HeliosPacket heliosPacket) {
        this.serviceHandler = serviceHandler;
        this.heliosPacket = heliosPacket;
    }

    public void run() {
        App.get().getBusProvider().post(new PrivateCall(heliosPacket));
    }
}
