/*
 * Switches the device's system audio between a ringing setup, a call setup and a restored setup
 * through AudioManager, and records which one was applied last in mState. moveToRingingState saves
 * the current mode and ringer mode, forces ringtone mode with a normal ringer, mutes the music
 * stream, pauses a playing music player by broadcast and picks the speaker route. setToCallState
 * only changes the mode. recoverFromRingingState writes the saved values back and resumes music
 * that it paused.
 */
package cz.ixnenia.android.hipmo.app.linphone;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class BackgroundAudioService {

    private Context mContext;

    private int mCurrentMode;
    private int mCurrentRingerMode;
    private int mStreamMusicVolume;

    private boolean mMusicWasActivated;

    /**
     * Null until the first transition; QUIET after moveToRingingState, CALL after setToCallState,
     * NOISY after recoverFromRingingState.
     */
    private AudioState mState;


    public BackgroundAudioService(Context context) {
        mContext = context;
    }

    public void moveToRingingState() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Mode and ringer mode are saved before they are overridden, unless already ringing.
        // recoverFromRingingState writes them back, and before any ringing both fields hold 0.
        if (mState != AudioState.QUIET) {
            mCurrentMode = audioManager.getMode();
            mCurrentRingerMode = audioManager.getRingerMode();
        }
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

        // The flag is set only here and cleared only on recovery, so one "play" broadcast follows
        // only a "pause" broadcast that this object sent.
        if (audioManager.isMusicActive()) {
            mMusicWasActivated = true;
            Intent command = new Intent("com.android.music.musicservicecommand");
            command.putExtra("command", "pause");
            mContext.sendBroadcast(command);
        }
        // With a wired headset plugged in, the speakerphone is switched off; otherwise the ring
        // goes out through the speakerphone.
        if (audioManager.isWiredHeadsetOn()) {
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setSpeakerphoneOn(true);
        }
        mState = AudioState.QUIET;
    }

    public void setToCallState() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode, the music mute and the saved fields are left alone, so a later
        // recoverFromRingingState still restores the values saved when ringing began.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mState = AudioState.CALL;
    }

    public void recoverFromRingingState() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(mCurrentMode);
        audioManager.setRingerMode(mCurrentRingerMode);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        if (mMusicWasActivated) {
            mMusicWasActivated = false;
            Intent command = new Intent("com.android.music.musicservicecommand");
            command.putExtra("command", "play");
            mContext.sendBroadcast(command);
        }

        // The speakerphone ends up off whatever its state was before ringing.
        audioManager.setSpeakerphoneOn(false);
        mState = AudioState.NOISY;
    }

    public final AudioState getState() {
        return mState;
    }

    public enum AudioState {
        QUIET,
        NOISY,
        CALL
    }

}
