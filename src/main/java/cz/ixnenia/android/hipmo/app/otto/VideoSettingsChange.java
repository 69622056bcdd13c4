package cz.ixnenia.android.hipmo.app.otto;

/**
 * This value is for change of settings for video and streaming.
 */
public class VideoSettingsChange {

    public boolean videoDeactivationEnabled;
    public int videoDeactivationTimeout;
    public boolean multicastEnabled;

    /**
     * All three settings travel together, so subscribers get the full video configuration rather
     * than a single changed value.
     */
    public VideoSettingsChange(boolean videoDeactivationEnabled, int videoDeactivationTimeout, boolean multicastEnabled) {
        this.videoDeactivationEnabled = videoDeactivationEnabled;
        this.videoDeactivationTimeout = videoDeactivationTimeout;
        this.multicastEnabled = multicastEnabled;
    }
}
