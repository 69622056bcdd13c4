/*
 * Keeps the parent's text editing but stores the value as an int: persistString parses the text
 * and writes it with persistInt, and getPersistedString turns the stored int back into text.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.util.AttributeSet;

public class IntEditTextSummaryPatternPreference extends EditTextSummaryPatternPreference {

  public IntEditTextSummaryPatternPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                             int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public IntEditTextSummaryPatternPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public IntEditTextSummaryPatternPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IntEditTextSummaryPatternPreference(Context context) {
    super(context);
  }

  @Override
  protected String getPersistedString(String defaultReturnValue) {
    // The passed default is ignored; with nothing stored, the text is "-1".
    return String.valueOf(getPersistedInt(-1));
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();
    // The summary shows mText as it stands once the parent's attach step has run.
    setSummary(mText);
  }

  @Override
  protected boolean persistString(String value) {
    // Empty text stores nothing and returns false, so the previous int stays in place.
    if (value.isEmpty()) {
      return false;
    }
    // Text that is not an int is not stored either.
    try {
      return persistInt(Integer.valueOf(value));
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
