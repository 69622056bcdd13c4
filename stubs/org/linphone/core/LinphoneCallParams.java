// Stand-in for the Linphone SIP engine's LinphoneCallParams: whether the call carries video and
// where the call's recording goes.
package org.linphone.core;

public class LinphoneCallParams {

    boolean mVideoEnabled;
    String mRecordFile;

    LinphoneCallParams(boolean videoEnabled) {
        mVideoEnabled = videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public void setRecordFile(String path) {
        mRecordFile = path;
    }
}
