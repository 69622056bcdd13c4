/*
 * Rings for an incoming call with the user's chosen ringtone and with vibration, and stops both.
 * startRinging does nothing while any DND is enabled. Otherwise the tone plays only in normal
 * ringer mode, and vibration runs unless the ringer is silent or the system vibrate-when-ringing
 * setting is off. A single media player is created in the constructor and reused across rings.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

public class RingerService {

    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private MediaPlayer mRingToneMediaPlayer;
    private Context mContext;

    public RingerService(Context context) {
        this.mContext = context;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mRingToneMediaPlayer = new MediaPlayer();
    }

    private void startVibrator() {
        try {
            boolean shouldVibrate = true;

            try {
                // When the setting is absent, the default of vibrating stays in place.
                shouldVibrate = Settings.System.getInt(mContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING) == 1;
            } catch (Settings.SettingNotFoundException e) {
                // ignore
            }

            // Silent mode, or vibration turned off in settings, leaves the vibrator idle; in
            // vibrate mode the phone still vibrates.
            if ((mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || !shouldVibrate) {
            } else {
                // Starts at once, vibrates for 200 ms and pauses for 1000 ms; repeat index 0 loops
                // the whole pattern until cancel is called.
                long[] pattern = { 0, 200, 1000 };
                mVibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            Log.e("Could not start vibrating");
        }
    }

    private void startRingTone() {
        try {
            if (AudioManager.RINGER_MODE_NORMAL == mAudioManager.getRingerMode()) {
                // A failed earlier ring may have left the player past idle.
                mRingToneMediaPlayer.reset();
                mRingToneMediaPlayer.setDataSource(mContext, App.get()
                        .getSettings().getRingtoneUri());
                mRingToneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                // Looping keeps the tone going until stopRinging is called.
                mRingToneMediaPlayer.setLooping(true);
                mRingToneMediaPlayer.prepare();
                mRingToneMediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e("Could not play ringtone " + App.get().getSettings().getRingtoneUri());
        }
    }

    public void startRinging() {
        if (!App.get().getSettings().isAnyDndEnabled()) {
            startRingTone();
            startVibrator();
        }
    }

    private void stopRingTone() {
        try {
            if (mRingToneMediaPlayer != null) {
                // The player is reset here only when it was playing; otherwise startRingTone
                // resets it before the next use.
                if (mRingToneMediaPlayer.isPlaying()) {
                    mRingToneMediaPlayer.stop();
                    mRingToneMediaPlayer.reset();
                }
            }
        } catch (Exception ex) {
            Log.e("Could not stop ringtone: " + ex.getMessage());
        }
    }

    private void stopVibrator() {
        try {
            mVibrator.cancel();
        } catch (Exception e) {
            Log.e("Could not stop vibrator");
        }
    }

    public void stopRinging() {
        stopRingTone();
        stopVibrator();
    }
}
