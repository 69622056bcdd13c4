/*
 * Holds one shared VoiceRecorder, created lazily through the holder class on the first getInstance
 * call.
 */
package cz.ixnenia.android.hipmo.app.media.recorder;

public class VoiceRecorderService {
	public static VoiceRecorder getInstance() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final VoiceRecorder INSTANCE = new VoiceRecorder();
	}

}
