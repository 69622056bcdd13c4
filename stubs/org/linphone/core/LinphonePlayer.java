// Stand-in for the Linphone SIP engine's LinphonePlayer: plays a WAV file into a call.
// LinphonePlayerImpl is the one implementation.
package org.linphone.core;

public interface LinphonePlayer {

    enum State {
        closed,
        paused,
        playing
    }

    interface Listener {
        void endOfFile(LinphonePlayer player);
    }

    /** Returns 0, or -1 when the player is not closed or the file is not a readable WAV file. */
    int open(String filename, Listener listener);

    /** Returns 0, or -1 when no file is open. */
    int start();

    void close();

    State getState();
}
