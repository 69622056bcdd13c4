/*
 * Callbacks that AudioPlayer sends after playback starts and when a file plays to its end.
 */
package cz.ixnenia.android.hipmo.app.media.player;

public interface IAudioPlayerListener {
	public abstract void onMediaPlayFinished();

	public abstract void onMediaPlayStarted();
}
