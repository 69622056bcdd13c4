package cz.ixnenia.android.hipmo.app.media;

import cz.ixnenia.android.hipmo.app.media.player.AudioPlayer;
import cz.ixnenia.android.hipmo.app.media.recorder.VoiceRecorder;

/**
 * Owns its own recorder and player; these are not the instances returned by the Service classes.
 */
public class MediaManager {
	private VoiceRecorder mVoiceRecorder;
	private AudioPlayer mAudioPlayer;
	IMediaListener mListener;

	public MediaManager() {
		mVoiceRecorder = new VoiceRecorder();
		mAudioPlayer = new AudioPlayer();
	}

	/**
	 * set main action listener!
	 * 
	 * @param listener
	 */
	public void setTimeListener(IMediaListener listener) {
		// The same listener goes to both, so it sees events from recording and playback alike.
		mListener = listener;
		mVoiceRecorder.setMediaListener(listener);
		mAudioPlayer.setMediaListener(listener);
	}

	/**
	 * Get VoiceRecorder for microphone recording.
	 * 
	 * @return Voice Recorder
	 */
	public final VoiceRecorder getVoiceRecorder() {
		return mVoiceRecorder;
	}

	/**
	 * Get AudioPlayer for audio playback.
	 * 
	 * @return Audio Player
	 */
	public final AudioPlayer getAudioPlayer() {
		return mAudioPlayer;
	}

	/**
	 * used to seek for time in the media player.
	 * 
	 * @param seekTimestamp
	 */
	public void seekMedia(int seekTimestamp) {
		mAudioPlayer.seekMedia(seekTimestamp);
	}

	/**
	 * Stops only whichever is active; an idle recorder or player gets no call and sends no
	 * deactivate event.
	 */
	public void deactivateAll() {
		if (mVoiceRecorder.isRecording()) {
			mVoiceRecorder.stopRecording();
		}
		if (mAudioPlayer.isPlaying()) {
			mAudioPlayer.stop();
		}
	}

}
