/*
 * Holds one shared AudioPlayer, created lazily on the first getInstance call.
 */
package cz.ixnenia.android.hipmo.app.media.player;

public class AudioPlayerService {
	public static AudioPlayer getInstance() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final AudioPlayer INSTANCE = new AudioPlayer();
	}
}
