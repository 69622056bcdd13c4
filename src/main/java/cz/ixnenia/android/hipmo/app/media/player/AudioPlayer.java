/*
 * Plays one audio file at a time through an Android MediaPlayer and reports start, stop and
 * progress to two optional listeners. play builds a fresh player, starts it and posts a Runnable
 * that, while mIsPlaying is true, sends position and duration to the IMediaListener every 200 ms.
 * stop, release and the completion callback clear mIsPlaying and remove that Runnable, then signal
 * deactivation. The no-argument Handler binds to the looper of the thread that constructs the
 * player, so the time updates run on that thread.
 */
package cz.ixnenia.android.hipmo.app.media.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import cz.ixnenia.android.hipmo.app.media.IMediaListener;

public class AudioPlayer {
	private MediaPlayer mPlayer;
	private IAudioPlayerListener mListener;
	private IMediaListener mMediaListener;
	private boolean mIsPlaying;

	/**
	 * Runs when the file plays to the end. It clears the playing flag and removes the pending time
	 * update, then tells both listeners.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mIsPlaying = false;
			mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
			mPlayer.stop();

			if (mListener != null) {
				mListener.onMediaPlayFinished();
			}

			if (mMediaListener != null) {
				mMediaListener.onDeactivate();
			}
		}
	};

	/**
	 * Returns false if any step from creating the player to notifying listeners throws. mIsPlaying
	 * is set only after start succeeds, so a failed prepare leaves the flag at its previous value.
	 */
	public boolean play(String fileName) {
		boolean retVal = true;
		try {
			// The previous player is released before a new one takes its place.
			if (mPlayer != null) {
				mPlayer.release();
			}
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(fileName);
			mPlayer.prepare();

			// The completion listener is attached after prepare and fires once playback reaches
			// the end of the file.
			mPlayer.setOnCompletionListener(mOnCompletionListener);

			mPlayer.start();

			// The first time update runs as soon as the handler's queue reaches it, and then it
			// reschedules itself.
			mUpdateTimeHandler.post(mUpdateTimeHandlerCallback);
			mIsPlaying = true;

			if (mMediaListener != null) {
				mMediaListener.onActivate();
			}

			if (mListener != null) {
				mListener.onMediaPlayStarted();
			}
		} catch (Exception ex) {
			Log.e(getClass().getCanonicalName(), "play audio failed.");
			ex.printStackTrace();
			retVal = false;
		}
		return retVal;
	}

	/**
	 * The flag and pending update are cleared before the player is touched, so no update reads a
	 * stopped player. With no player it returns true without notifying anyone. It returns false
	 * only when MediaPlayer.stop throws, and then onDeactivate is not sent.
	 */
	public boolean stop() {
		boolean retVal = true;
		mIsPlaying = false;
		mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
		if (mPlayer != null) {
			try {
				mPlayer.stop();
				if (mMediaListener != null) {
					mMediaListener.onDeactivate();
				}
			} catch (Exception ex) {
				Log.e(getClass().getCanonicalName(), "stop audio failed.");
				ex.printStackTrace();
				retVal = false;
			}
		}
		return retVal;
	}

	public void release() {
		mIsPlaying = false;
		mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
		if (mPlayer != null) {
			if (mMediaListener != null) {
				mMediaListener.onDeactivate();
			}
			mPlayer.release();
		}
	}

	private Handler mUpdateTimeHandler = new Handler();
	private Runnable mUpdateTimeHandlerCallback = new Runnable() {
		@Override
		public void run() {
			if (mMediaListener != null) {
				// Once mIsPlaying is false, the loop sends one onDeactivate instead of
				// rescheduling itself.
				if (mIsPlaying) {
					mMediaListener.onTimeChange(mPlayer.getCurrentPosition(),
							mPlayer.getDuration());
					mUpdateTimeHandler.postDelayed(this, 200);
				} else {
					mMediaListener.onDeactivate();
				}
			}
		}
	};

	/**
	 * Sets media player time!
	 * 
	 * @param seekTimestamp
	 */
	public void seekMedia(int seekTimestamp) {
		// Seeking is ignored unless playing. The timestamp is in ms, as MediaPlayer.seekTo
		// expects.
		if (mIsPlaying)
			mPlayer.seekTo(seekTimestamp);
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	public void setListener(IAudioPlayerListener listener) {
		this.mListener = listener;
	}

	public void setMediaListener(IMediaListener timeListener) {
		mMediaListener = timeListener;
	}

}
