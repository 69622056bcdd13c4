/*
 * Runs a per-call recording sequence, using the shared state field mState and notifying registered
 * listeners at each step. prepareRecordingCall schedules a start request after the configured init
 * timeout, and that request moves the state to RECORD_REQUESTED. From that state,
 * startRecordingCall plays the selected announcement into the call through its player. When the
 * announcement file ends, the finish tone is played, and when the tone ends the call starts
 * recording with a stop request scheduled. stopRecordingCall stops the recording, then after 500
 * ms moves the incoming record file to a name prefixed with the call log ID. setCurrentCall must
 * be given a call before startRecordingCall, otherwise no sound is played.
 */
package cz.ixnenia.android.hipmo.app.linphone.recorder;

import android.content.Context;
import android.os.Handler;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.utils.FileUtils;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphonePlayer;

/**
 * Class handling audio stream recording
 */
public class CallRecorder {

    /**
     * The incoming name is the one renamed after a stop, e.g. log ID 42 gives
     * "42_incoming_call_record.mkv".
     */
    public static final String INCOMING_CALL_RECORD_FILE_NAME = "incoming_call_record.mkv";
    public static final String OUTGOING_CALL_RECORD_FILE_NAME = "outgoing_call_record.mkv";

    /**
     * INITIALIZED is set by prepareRecordingCall, RECORD_REQUESTED by the init timeout,
     * RECORDING_ANNOUCEMENT for the whole announcement and tone playback, and RECORDING once the
     * call records; CALL_ALREADY_HANDLED is only set through setState and blocks both the timeout
     * request and startRecordingCall.
     */
    public enum CallRecorderState {
        INITIALIZED,
        RECORD_REQUESTED,
        RECORDING_ANNOUCEMENT,
        RECORDING,
        CALL_ALREADY_HANDLED
    }

    protected List<ICallRecorderListener> mListeners;

    protected CallRecorderState mState;

    /**
     * Wall-clock milliseconds at the moment recording started; it is only read to log how long the
     * recording ran.
     */
    protected long mElapsedTime = 0;

    protected Context mContext = null;

    protected LinphoneCall mCurrentCall = null;

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so this class must be
     * created on a thread with a Looper.
     */
    protected Handler mRecorderHandler = new Handler();

    protected Runnable mRecorderTimeoutCallback = new Runnable() {
        public void run() {
            if (mState != CallRecorderState.CALL_ALREADY_HANDLED) {
                // init timeout elapsed, request start of the recording
                mState = CallRecorderState.RECORD_REQUESTED;
                for (ICallRecorderListener listener : mListeners) {
                    listener.onRecorderStartRequest();
                }
            }
        }
    };

    /**
     * Fires when the announcement file ends and chains straight into the finish tone.
     */
    private LinphonePlayer.Listener playerRecorderListener = new LinphonePlayer.Listener() {
        @Override
        public void endOfFile(LinphonePlayer linphonePlayer) {
            for (ICallRecorderListener listener : mListeners) {
                listener.onUserSoundPlaybackStop();
            }
            playToneSound();
        }
    };

    /**
     * Fires when the finish tone ends and chains into the actual call recording.
     */
    private LinphonePlayer.Listener playerRecorderToneListener = new LinphonePlayer.Listener() {
        @Override
        public void endOfFile(LinphonePlayer linphonePlayer) {
            for (ICallRecorderListener listener : mListeners) {
                listener.onToneSoundPlaybackStop();
            }
            startRecording();
        }
    };

    protected RecordToneResolver mToneResolver;

    boolean mAlreadyStarted = false;

    protected Handler mRecorderStopHandler = new Handler();

    protected Runnable mRecorderStopTimeoutCallback = new Runnable() {
        public void run() {
            Log.d("Recorder time update finish " + (System.currentTimeMillis() - mElapsedTime));
            for (ICallRecorderListener listener : mListeners) {
                listener.onRecorderStopRequest();
            }
        }
    };

    public CallRecorder(Context context) {
        mContext = context;
        mListeners = new ArrayList<>();

        mToneResolver = new RecordToneResolver(context);
    }

    /**
     * Each listener is kept once; a repeated registration returns false and leaves the list
     * unchanged.
     */
    public boolean registerListener(ICallRecorderListener listener) {
        if (mListeners.contains(listener)) {
            return false;
        }

        return mListeners.add(listener);
    }

    public boolean unregisterListener(ICallRecorderListener listener) {
        return mListeners.remove(listener);
    }

    /**
     * prepare start of recording sequence
     * @return true if recording is allowed, otherwise false
     */
    public boolean prepareRecordingCall() {
        // The state is reset even when recording is disabled, so a previous call's state never
        // carries over.
        mState = CallRecorderState.INITIALIZED;

        if (App.get().getSettings().isCallRecorderEnabled()) {
            // Delay in milliseconds taken from settings; resetRecordingHandlers cancels it before
            // it fires.
            mRecorderHandler.postDelayed(mRecorderTimeoutCallback, App.get().getSettings().getCallRecorderInitTimeout());
            return true;
        }

        return false;
    }

    /**
     * Reset all running hooks
     */
    public void resetRecordingHandlers() {
        // Removing both callbacks ensures no stale start or stop request reaches listeners after a
        // restart or stop.
        mRecorderHandler.removeCallbacks(mRecorderTimeoutCallback);
        mRecorderStopHandler.removeCallbacks(mRecorderStopTimeoutCallback);
    }

    /**
     * Auto start recording - method for handle record confirmation, after player record stops
     */
    private void startRecording() {
        // If the state changed while the sounds were playing, for example through setState, the
        // end of the tone does not start recording.
        if (mState == CallRecorderState.RECORDING_ANNOUCEMENT) {
            mState = CallRecorderState.RECORDING;
            Log.d("startRecording");
            for (ICallRecorderListener listener : mListeners)
            {
                listener.onCallRecordStart();
            }

            mCurrentCall.startRecording();

            // Clears any pending init timeout before the stop timer is armed, so only the stop
            // request can still fire.
            resetRecordingHandlers();
            mElapsedTime = System.currentTimeMillis();

            // set to 15sec timeout for stop of recorder
            mRecorderStopHandler.postDelayed(mRecorderStopTimeoutCallback, Settings.RECORDED_CALL_MAX_LENGTH_IN_MS);
        }
    }

    /**
     * Play playback sound to start recording phone call
     */
    private void playPlaybackSound() {
        // An already playing or paused file is closed first so the player can open the new one.
        closePlayer();
        String path = mToneResolver.getCurrentRecordPath();
        // A negative result from open or start is only logged; listeners get no start event and,
        // with no end of file, the tone and recording never follow.
        int ret = mCurrentCall.getPlayer().open(path, playerRecorderListener);
        if (ret >= 0) {
            if (mCurrentCall.getPlayer().start() >= 0) {
                for (ICallRecorderListener listener : mListeners) {
                    listener.onUserSoundPlaybackStart();
                }
            } else {
                Log.e("NOT started playing to call: " + path);
            }
        } else {
            Log.e("Could not play to call: " + path);
        }
    }

    private void closePlayer() {
        LinphonePlayer.State playerState = mCurrentCall.getPlayer().getState();
        if (playerState == LinphonePlayer.State.playing ||
                playerState == LinphonePlayer.State.paused) {
            mCurrentCall.getPlayer().close();
        }
    }

    /**
     * Play tone sound after the announcement has finished, before the recording starts
     */
    private void playToneSound() {
        closePlayer();
        // The tone path comes from the application-wide resolver, not from mToneResolver.
        String path = App.get().getRecordToneResolver().getFinishTonePath();
        int ret = mCurrentCall.getPlayer().open(path, playerRecorderToneListener);
        if (ret >= 0) {
            if (mCurrentCall.getPlayer().start() >= 0) {
                for (ICallRecorderListener listener : mListeners) {
                    listener.onToneSoundPlaybackStart();
                }
            } else {
                Log.e("NOT started playing tone to call: " + path);
            }
        } else {
            Log.e("Could not play tone to call: " + path);
        }
    }

    /**
     * Return true if the call recording is running or in preparation phase
     * @return boolean flag for active/nonacitve recording
     */
    public boolean isActive() {
        return mState == CallRecorderState.RECORDING || mState == CallRecorderState.RECORDING_ANNOUCEMENT;
    }

    /**
     * Start the recording sequence by playing the announcement sound to the current call
     */
    public synchronized void startRecordingCall() {
        // Synchronized with stopRecordingCall so a start and a stop cannot interleave.
        if (App.get().getSettings().isCallRecorderEnabled() && mState != CallRecorderState.CALL_ALREADY_HANDLED)
        {
            Log.d("startRecordingCall");

            resetRecordingHandlers();

            // RECORDING_ANNOUCEMENT is accepted as well, so a repeated call restarts the
            // announcement from the beginning.
            if (mCurrentCall != null && (mState == CallRecorderState.RECORD_REQUESTED || mState == CallRecorderState.RECORDING_ANNOUCEMENT)) {
                mState = CallRecorderState.RECORDING_ANNOUCEMENT;

                // play sound
                playPlaybackSound();
            }
        }
    }

    /**
     * Example: 42 and "incoming_call_record.mkv" give "42_incoming_call_record.mkv"; a null ID
     * becomes "null_" by string concatenation.
     */
    public String getRecordFileName(Long callLogId, String fileName) {
        return callLogId + "_" + fileName;
    }

    /**
     * Stop recording of the current call and store the record under the given call log ID
     * @return true if the recording was stopped, otherwise false
     */
    public synchronized boolean stopRecordingCall(final Long callLogId) {
        // Timers are cancelled even when the method returns false.
        resetRecordingHandlers();

        if (App.get().getSettings().isCallRecorderEnabled() && mState == CallRecorderState.RECORDING) {
            if (mCurrentCall != null) {
                mCurrentCall.stopRecording();
            }

            // Move record file to a file name prefixed with the call log ID
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An existing destination is left in place, so a record already stored under
                    // this log ID is not overwritten.
                    File dst = new File(getRecordPath(getRecordFileName(callLogId, INCOMING_CALL_RECORD_FILE_NAME)));
                    if (!dst.exists()) {
                        File src = new File(getRecordPath(INCOMING_CALL_RECORD_FILE_NAME));
                        FileUtils.moveFile(src, dst);
                    }
                }
            }, 500);

            // Listeners are told right away, before the delayed file move has run.
            for (ICallRecorderListener listener : mListeners)
            {
                listener.onCallRecordStop();
            }
            mAlreadyStarted = false;
            return true;
        }
        return false;
    }

    public String getRecordsDirPath() {
        // The directory lies under the app's private files dir and is created on first use.
        String dirPath = mContext.getFilesDir().getAbsolutePath() + "/records/";
        File outputDirectory = new File(dirPath);
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        return dirPath;
    }

    /**
     * Get path for filename inside the records folder of the application private dir
     */
    public String getRecordPath(String fileName) {
        String outputPath = getRecordsDirPath();
        return outputPath + fileName;
    }

    public String getRecordPath(Long logId, String fileName) {
        String outputPath = getRecordsDirPath();
        return outputPath + getRecordFileName(logId, fileName);
    }

    /**
     * Getter for currently procesed call
     */
    public LinphoneCall getCurrentCall() {
        return mCurrentCall;
    }

    /**
     * Setter for currently procesed call
     */
    public void setCurrentCall(LinphoneCall currentCall) {
        // Must be set before startRecordingCall, which needs it to play the announcement and to
        // record.
        this.mCurrentCall = currentCall;
    }

    /*
     * State handling
     */

    /**
     * Setter for internal state of record call
     */
    public void setState(CallRecorderState state) {
        // The only way CALL_ALREADY_HANDLED can be set.
        this.mState = state;
    }

    /**
     * Getter for internal state of recordcall
     */
    public CallRecorderState getState() {
        return this.mState;
    }
}
