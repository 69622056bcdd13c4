// Stand-in for the Linphone SIP engine's LinphoneCallStats: one stream's report in callStatsUpdated.
package org.linphone.core;

public class LinphoneCallStats {

    public enum MediaType {
        Audio,
        Video
    }

    private final MediaType mMediaType;
    private final float mDownloadBandwidth;

    LinphoneCallStats(MediaType mediaType, float downloadBandwidth) {
        mMediaType = mediaType;
        mDownloadBandwidth = downloadBandwidth;
    }

    /** In kbit/s. */
    public float getDownloadBandwidth() {
        return mDownloadBandwidth;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }
}
