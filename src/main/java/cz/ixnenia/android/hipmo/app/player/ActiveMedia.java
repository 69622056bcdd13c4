/*
 * Says which media a session plays, derived from two flags. VideoStreamPlayer passes the ordinal
 * to native methods, so the order of the constants matters.
 */
package cz.ixnenia.android.hipmo.app.player;

public enum ActiveMedia {
    AUDIO_VIDEO,
    AUDIO,
    VIDEO,
    NONE;

    static public ActiveMedia resolveActiveMedia(boolean playVideo, boolean playAudio) {
        return (playVideo && !playAudio ? ActiveMedia.VIDEO : (!playVideo && playAudio ? ActiveMedia.AUDIO :
                (playAudio && playVideo ? ActiveMedia.AUDIO_VIDEO : ActiveMedia.NONE)));
    }
}
