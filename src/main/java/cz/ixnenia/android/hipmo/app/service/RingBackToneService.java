/*
 * Plays a ring-back tone from a WAV file in the app's files directory, repeating with pauses.
 * playRingBackTone posts a routine that plays the file once. When playback completes, the
 * completion listener reposts the routine after 1.2 s unless stopRingBackTone has set the end
 * flag. Stopping removes any pending routine and releases the player.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import cz.ixnenia.android.utils.Log;

public class RingBackToneService {

    private final String RING_BACK_PATH;
    /**
     * Gap in ms between the end of one playback and the start of the next.
     */
    private final long SILENCE_TIMEOUT = 1200;

    private Context mContext;

    private MediaPlayer mRingBackTonePlayer;

    /**
     * Checked on completion; without it, a tone finishing after stopRingBackTone would schedule
     * another cycle.
     */
    private boolean mShouldEndRinging = false;

    private Handler mRingBackToneHandler = new Handler();

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            if(!mShouldEndRinging) {
                mRingBackToneHandler.postDelayed(mRingBackToneRoutine, SILENCE_TIMEOUT);
            }

        }
    };

    private Runnable mRingBackToneRoutine = new Runnable() {
        @Override
        public void run() {
            try {
                // Each cycle creates a new player; the previous one is stopped and released here.
                stop();

                mRingBackTonePlayer = new MediaPlayer();
                mRingBackTonePlayer.setDataSource(RING_BACK_PATH);
                mRingBackTonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mRingBackTonePlayer.setLooping(false);
                mRingBackTonePlayer.prepare();
                mRingBackTonePlayer.start();
                // The listener is attached to each player because a new player is created every
                // cycle.
                mRingBackTonePlayer.setOnCompletionListener(mOnCompletionListener);
            } catch (Exception e) {
                Log.e("Could not play ring back tone " + RING_BACK_PATH);
                e.printStackTrace();
            }
        }
    };

    public RingBackToneService(Context context) {
        this.mContext = context;
        this.RING_BACK_PATH = this.mContext.getFilesDir() + "/tones/ringback.wav";
    }

    private void stop() {
        if(mRingBackTonePlayer != null && mRingBackTonePlayer.isPlaying()) {
            mRingBackTonePlayer.stop();
        }
        if (mRingBackTonePlayer != null) {
            mRingBackTonePlayer.release();
            mRingBackTonePlayer = null;
        }
    }

    public void playRingBackTone() {
        mShouldEndRinging = false;

        // Posted rather than run directly, so the first playback also happens on the handler's
        // thread.
        mRingBackToneHandler.post(mRingBackToneRoutine);
    }

    public void stopRingBackTone() {
        mShouldEndRinging = true;

        mRingBackToneHandler.removeCallbacks(mRingBackToneRoutine);
        stop();
    }
}
