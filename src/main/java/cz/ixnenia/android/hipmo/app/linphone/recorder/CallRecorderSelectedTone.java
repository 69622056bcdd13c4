/*
 * Lists the tone choices, stored in settings as their ordinal.
 */
package cz.ixnenia.android.hipmo.app.linphone.recorder;

/**
 * Values of current tone for call recorder
 */
public enum CallRecorderSelectedTone {
    DEFAULT,
    IMPORTED_FILE,
    RECORDED;

    public static CallRecorderSelectedTone getByInt(int id) {
        for (CallRecorderSelectedTone tone : CallRecorderSelectedTone.values()) {
            if (tone.ordinal() == id) {
                return tone;
            }
        }
        // Falls back to DEFAULT for any unknown index.
        return DEFAULT;
    }
}
