package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ListPreference whose dialog can be opened from code, e.g. when a switch is turned on.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void show() {
        showDialog(null);
    }
}
