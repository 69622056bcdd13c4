/*
 * Player lifecycle states with integer codes; getByInt maps a code back, and an unknown code such
 * as 7 gives NOT_INITIALIZED.
 */
package cz.ixnenia.android.hipmo.app.player;

public enum PlayerStatus {

    NOT_INITIALIZED(0),
    INITIALIZED(1),
    PLAYING(2);

    public int Value;

    private PlayerStatus(int value) {
        Value = value;
    }

    public static PlayerStatus getByInt(int i) {
        for (PlayerStatus status : values())
            if (status.Value == i) return status;
        return NOT_INITIALIZED;
    }

}
