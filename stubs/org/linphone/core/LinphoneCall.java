// Stand-in for the Linphone SIP engine's LinphoneCall: one call as the app sees it.
// LinphoneCallImpl is the one implementation.
package org.linphone.core;

public interface LinphoneCall {

    /** Call states; the app switches on value(), and toString() is the constant's name. */
    enum State {
        Idle(0),
        IncomingReceived(1),
        OutgoingInit(2),
        OutgoingProgress(3),
        OutgoingRinging(4),
        OutgoingEarlyMedia(5),
        Connected(6),
        StreamsRunning(7),
        Pausing(8),
        Paused(9),
        Resuming(10),
        Refered(11),
        Error(12),
        CallEnd(13),
        PausedByRemote(14),
        CallUpdatedByRemote(15),
        CallIncomingEarlyMedia(16),
        CallUpdating(17),
        CallReleased(18);

        private final int mValue;

        State(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    LinphoneAddress getRemoteAddress();

    String getRemoteContact();

    LinphoneCallLog getCallLog();

    /** Seconds since the call was connected; 0 for a call never connected. */
    int getDuration();

    void enableCamera(boolean enabled);

    void takeSnapshot(String path);

    void startRecording();

    void stopRecording();

    LinphonePlayer getPlayer();
}
