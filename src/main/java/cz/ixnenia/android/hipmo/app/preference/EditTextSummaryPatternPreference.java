/*
 * A pattern-validated text preference that also shows its current value as the summary. It
 * overrides setText, so every persist refreshes the summary, including the load done on attach.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.google.common.base.Strings;

import cz.ixnenia.android.hipmo.app.R;

public class EditTextSummaryPatternPreference extends EditTextPatternPreference {

    public EditTextSummaryPatternPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    public EditTextSummaryPatternPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextSummaryPatternPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditTextSummaryPatternPreference (Context context) {
        super(context);
        init(context);
    }

    @Override
    public void init (Context context) {
        setNegativeButtonText(R.string.cancel);
        setPositiveButtonText(R.string.ok);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        try {
            // Reads the stored string with the XML default, or "" without one, as the fallback.
            // Any exception is swallowed, keeping the value loaded by the parent.
            String value = getSharedPreferences().getString(getKey(), Strings.nullToEmpty(getDefaultValue()));
            // Runs after the parent has loaded mText. setText persists the value and makes it the
            // summary, so the current value is visible before the dialog is ever opened.
            setText(value);
        } catch (Exception e) { }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        setSummary(text);
    }
}
