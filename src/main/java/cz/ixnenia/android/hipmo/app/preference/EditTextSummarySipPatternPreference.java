/*
 * A summary-showing pattern preference whose positive button checks the entry only after
 * ProxyDevice.getSipStringUri converts it. The text is still stored exactly as typed, so the
 * summary and stored value are the raw entry.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.utils.Toast;

public class EditTextSummarySipPatternPreference extends EditTextSummaryPatternPreference {

    public EditTextSummarySipPatternPreference (Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public EditTextSummarySipPatternPreference (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextSummarySipPatternPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextSummarySipPatternPreference (Context context) { super(context); }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public void onClick(View v) {
        String text = mEdit.getText().toString();

        // the entered text is validated as a full SIP URI
        if (validate(ProxyDevice.getSipStringUri(text))) {
            mText = text;
            this.onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
            getDialog().dismiss();
        } else {
            Toast toast = App.get().getToast();
            toast.showToast(android.widget.Toast.makeText(getContext(), R.string.wrong_format, android.widget.Toast.LENGTH_LONG));
        }
    }
}
