// Stand-in for the Linphone SIP engine's PayloadType: one codec the core offers.
package org.linphone.core;

public class PayloadType {

    final String mMime;
    final int mClockRate;
    final int mChannels;
    boolean mEnabled = true;

    PayloadType(String mime, int clockRate, int channels) {
        mMime = mime;
        mClockRate = clockRate;
        mChannels = channels;
    }

    public String getMime() {
        return mMime;
    }
}
