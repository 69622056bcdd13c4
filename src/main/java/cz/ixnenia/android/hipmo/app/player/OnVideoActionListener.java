/*
 * Told when a player's session first shows or decodes media.
 */
package cz.ixnenia.android.hipmo.app.player;

public interface OnVideoActionListener {

    void onMediaDecoderStart();

}
