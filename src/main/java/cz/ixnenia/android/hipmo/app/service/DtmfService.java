/*
 * Sends a DTMF code once, a given delay after a call connects, if it has been armed. setUp arms
 * the flag and chooses a code index. sendDelayedDtmf schedules the send only when armed, and the
 * scheduled run disarms it again. reset clears both values but does not cancel a send that is
 * already scheduled.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.os.Handler;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;

public class DtmfService {

    private boolean mShouldSendDTMFAfterCallConnected = false;
    private int mDTMFAfterCallConnectedIndex = 0;

    public void setUp(boolean should, int index) {
        mShouldSendDTMFAfterCallConnected = should;
        mDTMFAfterCallConnectedIndex = index;
    }

    public void reset() {
        mShouldSendDTMFAfterCallConnected = false;
        mDTMFAfterCallConnectedIndex = 0;
    }

    public void sendDelayedDtmf(final Device device, long timeout) {
        if (mShouldSendDTMFAfterCallConnected) {
            // A new handler on the calling thread's looper, so this must be called from a thread
            // that has one.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Proxy devices send the code stored under the chosen index, and other devices
                    // send the default code. The index is read from the field when the run fires,
                    // not when it was scheduled, so a setUp in between changes which code is sent.
                    if (device.getDeviceType() == Device.DeviceType.PROXY) {
                        ProxyDevice d = (ProxyDevice) device;
                        App.get().getCallManager()
                                .sendDtmf(d.getDtmfById(mDTMFAfterCallConnectedIndex).toCharArray());
                    } else {
                        App.get().getCallManager().sendDtmf(Settings.DEFAULT_DTMF_CODE.toCharArray());
                    }

                    mShouldSendDTMFAfterCallConnected = false;
                    mDTMFAfterCallConnectedIndex = 0;

                }
            }, timeout);
        }
    }

    public boolean shouldSendDTMFAfterCallConnected() {
        return mShouldSendDTMFAfterCallConnected;
    }

    public void setShouldSendDTMFAfterCallConnected(boolean shouldSendDTMFAfterCallConnected) {
        this.mShouldSendDTMFAfterCallConnected = shouldSendDTMFAfterCallConnected;
    }

    public int getDTMFAfterCallConnectedIndex() {
        return mDTMFAfterCallConnectedIndex;
    }

    public void setDTMFAfterCallConnectedIndex(int dtmfAfterCallConnectedIndex) {
        this.mDTMFAfterCallConnectedIndex = dtmfAfterCallConnectedIndex;
    }
}
