/*
 * Shows a password dialog whose entry must meet minimum and maximum length limits read from the
 * EditTextPatternPreference styleable. Text that passes is stored both in the preference store and
 * in the app settings. The stored value is cached in mText when the preference attaches, shown in
 * the injected mEdit field when the dialog binds, and committed again under the key when the
 * activity is destroyed. The positive button is rewired after the dialog shows, so invalid input
 * keeps the dialog open and shows a format error toast.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.utils.Toast;

public class EditTextPasswordPreference extends BaseEditTextPreference implements View.OnClickListener {

    @InjectView(R.id.edit) EditText mEdit;
    /**
     * Cached password. It starts as "" and serves as the fallback passed to getPersistedString on
     * attach.
     */
    protected String mText = "";
    /**
     * Inclusive length bounds used by validate. They default to 0 and 100 when the attributes do
     * not supply them.
     */
    private int mMinChar, mMaxChar;
    private Context mContext;

    public EditTextPasswordPreference (Context context) {
        super(context);
        init(context, null);
    }

    public EditTextPasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextPasswordPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public EditTextPasswordPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Runs after the parent constructor, so the base init(Context) has already set the button
     * captions. This overload only sets the layout and reads the length limits.
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = context;

        setDialogLayoutResource(R.layout.password_dialog);

        // attribute indices within R.styleable.EditTextPatternPreference
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextPatternPreference, 0, 0);
        try {
            mMinChar = a.getInt(2, 0);
            mMaxChar = a.getInt(3, 100);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Loads the stored password before any dialog is bound or the cache is written back.
        mText = getPersistedString(mText);
    }

    /**
     * Synchronously commits the cached value under this preference's key before the platform
     * cleanup. Since mText was loaded on attach, an untouched preference writes back its stored
     * value.
     */
    @Override
    public void onActivityDestroy() {
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(getKey(), mText);
        editor.commit();
        super.onActivityDestroy();
    }

    /**
     * mEdit must be injected from the bound view first, because the following lines dereference
     * it. The setText call here is EditTextPreference.setText, which persists the cached value
     * again.
     */
    @Override
    protected void onBindDialogView(View view) {
        ButterKnife.inject(this, view);
        mEdit.setText(mText);
        setText(mText);
        // Each focus change posts a request to show the soft keyboard, so the request runs after
        // the current view work finishes. The requestFocus call below triggers the first request.
        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) { mEdit.post(new Runnable() { @Override public void run() {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
            } }); }});

        mEdit.requestFocus();

        // The parent binding runs last. EditTextPreference fills its own internal EditText here
        // and passes it to onAddEditTextToDialogView, which hides it.
        super.onBindDialogView(view);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // Since Android 11 EditTextPreference.showDialog opens the keyboard through its own EditText's
        // window, so that EditText must be in the dialog; this layout edits R.id.edit, so it stays hidden.
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }

    /**
     * An AlertDialog dismisses itself on its default button handling. Replacing the positive
     * button's listener after the dialog is shown keeps the dialog open until onClick accepts the
     * text.
     */
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }

    /**
     * On valid input, the text is cached, persisted and copied into the app settings. The
     * DialogInterface onClick overload is then called with BUTTON_POSITIVE so the preference
     * records a positive result before dismiss closes the dialog. Example: with limits 4 and 8,
     * "abc" fails, shows the wrong_format toast and leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        String text = mEdit.getText().toString();

        if (validate(text)) {
            mText = text;
            persistString(text);
            App.get().getSettings().setSettingPassword(text);
            this.onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
            getDialog().dismiss();
        } else {
            Toast toast = App.get().getToast();
            toast.showToast(android.widget.Toast.makeText(getContext(), R.string.wrong_format, android.widget.Toast.LENGTH_LONG));

        }
    }

    /**
     * Checks length only, inclusive at both ends. With min 4 and max 8, lengths 4 through 8 pass
     * and lengths 3 and 9 fail.
     */
    protected boolean validate(String text) {
        boolean isValid = true;

        if (text.length() < mMinChar)
            isValid = false;

        if (text.length() > mMaxChar)
            isValid = false;

        return isValid;
    }
}
