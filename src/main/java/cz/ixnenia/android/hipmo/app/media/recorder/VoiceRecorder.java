/*
 * Records microphone audio to a file through ExtAudioRecorder and reports activation and elapsed
 * time to optional listeners. startRecording prepares and starts the recorder, then posts a
 * Runnable that, while mIsRecording is true, sends elapsed wall-clock time and
 * mRecorderMediaDuration to the IMediaListener every 200 ms. startRecordingForTimeout also
 * schedules stopRecording on a second Handler, and stopRecording cancels both Runnables before it
 * stops the recorder. Both Handlers bind to the looper of the constructing thread, so all these
 * callbacks run there.
 */
package cz.ixnenia.android.hipmo.app.media.recorder;

import android.os.Handler;
import android.util.Log;

import cz.ixnenia.android.hipmo.app.media.IMediaListener;

public class VoiceRecorder {

	private static final int UPDATE_TIME_TIMEOUT_IN_MS = 200;
	private boolean mIsRecording = false;
	private ExtAudioRecorder mExtAudioRecorder;
	private IVoiceRecorderListener mListener;
	private IMediaListener mMediaListener;

	/**
	 * Returns false if getting, preparing or starting the recorder throws. In that case
	 * mIsRecording keeps its previous value, neither listener is told, and no time update is
	 * posted.
	 */
	public boolean startRecording(String audioFilePath) {
		boolean retVal = true;

		Log.d(getClass().getCanonicalName(), "Record START");

		try {
			mExtAudioRecorder = ExtAudioRecorder.getInstance(false);
			mExtAudioRecorder.setOutputFile(audioFilePath);
			mExtAudioRecorder.prepare();
			mExtAudioRecorder.start();

			mIsRecording = true;

			if (mListener != null) {
				mListener.onVoiceRecordingStarted();
			}

			if (mMediaListener != null) {
				mMediaListener.onActivate();
			}

			// Resetting the timestamp makes the first update take the current time as its start
			// and report 0 elapsed.
			mLastTimestamp = 0;
			mUpdateTimeHandler.postDelayed(mUpdateTimeHandlerCallback, 0);

		} catch (Exception ex) {
			Log.e(getClass().getCanonicalName(),
					">>> startRecording recording failed");
			ex.printStackTrace();
			retVal = false;
		}

		return retVal;
	}

	private Handler mHandler = new Handler();
	private Runnable onRecordFinishedHandlerCallback = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};
	/**
	 * Wall-clock start of the current recording, set by the first time update. A value of 0 means
	 * it has not been set yet.
	 */
	private long mLastTimestamp = 0;
	/**
	 * Set only by startRecordingForTimeout. A plain startRecording reports whatever value was last
	 * set, which is 0 before any timed recording.
	 */
	private int mRecorderMediaDuration = 0;

	/**
	 * Recording stops by itself after timeoutInMs. The timeout is also the maxDuration passed to
	 * onTimeChange. The stop is scheduled even if starting failed.
	 */
	public boolean startRecordingForTimeout(String audioFilePath, int timeoutInMs) {
		mRecorderMediaDuration = timeoutInMs;
		// Both pending Runnables are cancelled first, so a stop timer or update loop from an
		// earlier recording cannot act on this one. For example, a new 5000 ms recording started 3
		// s into an old one is not cut short by the old timer.
		mHandler.removeCallbacks(onRecordFinishedHandlerCallback);
		mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
		boolean res = startRecording(audioFilePath);
		mHandler.postDelayed(onRecordFinishedHandlerCallback, timeoutInMs);
		return res;
	}

	public void release() {
		if (mMediaListener != null) {
			mMediaListener.onDeactivate();
		}
		if (mExtAudioRecorder != null) {
			mExtAudioRecorder.release();
		}
		mIsRecording = false;
	}

	/**
	 * Returns true only when a started recorder stops without throwing. Even when nothing was
	 * recording, it still tells each listener that is set and clears mIsRecording.
	 */
	public boolean stopRecording() {
		boolean retVal = false;
		Log.d(getClass().getCanonicalName(), "Record STOP");
		mHandler.removeCallbacks(onRecordFinishedHandlerCallback);
		mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
		if (mExtAudioRecorder != null && mIsRecording) {
			try {
				mExtAudioRecorder.stop();
				retVal = true;
			} catch (Exception ex) {
				Log.e(getClass().getCanonicalName(),
						">>> stop recording failed");
				ex.printStackTrace();
			}
		}

		if (mListener != null) {
			mListener.onVoiceRecordingFinished();
		}
		mIsRecording = false;
		if (mMediaListener != null) {
			mMediaListener.onDeactivate();
		}

		return retVal;
	}

	public final boolean isRecording() {
		return mIsRecording;
	}

	public void setListener(IVoiceRecorderListener listener) {
		this.mListener = listener;
	}

	private Handler mUpdateTimeHandler = new Handler();
	private Runnable mUpdateTimeHandlerCallback = new Runnable() {
		@Override
		public void run() {
			if (mMediaListener != null) {
				if (mIsRecording) {
					long timeDifference = 0;
					// Example: updates at t0, t0+200 and t0+400 report 0, 200 and 400 ms elapsed.
					if (mLastTimestamp == 0) {
						mLastTimestamp = System.currentTimeMillis();
					} else {
						timeDifference = System.currentTimeMillis()
								- mLastTimestamp;

					}
					mMediaListener
							.onTimeChange(timeDifference, mRecorderMediaDuration);
					// Reschedules only while recording. After mIsRecording goes false, the next
					// pass sends onDeactivate once and stops.
					mUpdateTimeHandler.postDelayed(this, UPDATE_TIME_TIMEOUT_IN_MS);
				} else {
					mMediaListener.onDeactivate();
				}
			}
		}
	};

	public void setMediaListener(IMediaListener timeListener) {
		mMediaListener = timeListener;
	}

}
