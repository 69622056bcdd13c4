/*
 * Callbacks that VoiceRecorder sends after recording starts and whenever stopRecording runs.
 */
package cz.ixnenia.android.hipmo.app.media.recorder;

public interface IVoiceRecorderListener {
	public abstract void onVoiceRecordingFinished();

	public abstract void onVoiceRecordingStarted();
}
