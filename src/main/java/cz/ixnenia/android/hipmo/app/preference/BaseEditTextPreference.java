/*
 * Gives an EditTextPreference cancel and OK button captions from the app's string resources. Each
 * of the four constructors calls the platform constructor with the same arguments and then init,
 * so the dialog is labelled the same way however it is created.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import cz.ixnenia.android.hipmo.app.R;

public class BaseEditTextPreference extends EditTextPreference {

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BaseEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseEditTextPreference(Context context) {
        super(context);
        init(context);
    }

    /**
     * Subclasses can override this method. Because the constructors here call it, an override runs
     * before the subclass's own field initializers and constructor body.
     */
    public void init (Context context) {
        setNegativeButtonText(R.string.cancel);
        setPositiveButtonText(R.string.ok);
    }

}
