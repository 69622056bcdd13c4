package cz.ixnenia.android.hipmo.app.media;

/**
 * Receives activate, deactivate and time updates from both the player and the recorder.
 */
public interface IMediaListener {
	/**
	 * on main action component activate.
	 */
	public void onActivate();

	/**
	 * on main action component deactivate.
	 */
	public void onDeactivate();

	/**
	 * on current time change.
	 * 
	 * @param currentTime
	 *            in ms
	 * @param maxDuration
	 *            in ms
	 */
	public void onTimeChange(long currentTime, long maxDuration);
}
