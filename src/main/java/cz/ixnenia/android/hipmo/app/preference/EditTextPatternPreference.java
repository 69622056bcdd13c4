/*
 * A text preference whose dialog input must pass validators chosen by a bit-flag pattern
 * attribute, plus length limits, before it is accepted. init decodes the flags and limits.
 * onAttachedToActivity loads the stored value into mText, using the XML default as fallback.
 * onBindDialogView puts that value into the injected mEdit field, and the rewired positive button
 * runs validate. Accepted text is persisted through setText when the dialog closes with a positive
 * result, and the cached value is committed again when the activity is destroyed.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.utils.Toast;
import cz.ixnenia.android.utils.regex.AlphabetNumberValidator;
import cz.ixnenia.android.utils.regex.DomainValidator;
import cz.ixnenia.android.utils.regex.DtmfValidator;
import cz.ixnenia.android.utils.regex.EmptyValidator;
import cz.ixnenia.android.utils.regex.IPAddressValidator;
import cz.ixnenia.android.utils.regex.IsEmptyValidator;
import cz.ixnenia.android.utils.regex.PortValidator;
import cz.ixnenia.android.utils.regex.SipValidator;
import cz.ixnenia.android.utils.regex.SpaceValidator;

public class EditTextPatternPreference extends BaseDialogPreference implements View.OnClickListener {

    @InjectView(R.id.edit) EditText mEdit;
    protected String mText = "";
    private String mDefaultValue;
    /**
     * One flag per pattern bit. Several flags can be set at once, and each set flag adds one
     * validator check in validate.
     */
    private boolean mPatternNone, mPatternUrl, mPatternIp, mPatternPort, mPatternNotEmpty, mPatternIsEmpty, mPatternNotSpace, mPatternSIP, mPatternDTMF, mPatternAlphabetNumber;

    private Context mContext;
    private int mMinChar, mMaxChar;
    /**
     * When true, an entry that IsEmptyValidator accepts passes validate, whatever the other
     * patterns and length limits say.
     */
    private boolean mEmptyAllowed;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextPatternPreference (Context context) {
        super(context);
        init(context, null);
    }

    public EditTextPatternPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextPatternPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextPatternPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;

        setDialogLayoutResource(R.layout.edittext_dialog);

        // attribute indices within R.styleable.EditTextPatternPreference
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextPatternPreference, 0, 0);
        try {
            // Pattern bits: 1 sets mPatternNone, 2 mPatternIp, 4 mPatternUrl, 8 mPatternPort, 16
            // mPatternNotEmpty, 32 mPatternIsEmpty, 64 mPatternNotSpace, 128 mPatternSIP, 256
            // mPatternDTMF and 512 mPatternAlphabetNumber. Example: pt = 10 (8 + 2) sets
            // mPatternIp and mPatternPort.
            int pt = a.getInt(0, 0);

            // This value is overwritten below, where mPatternNone ends up true only when no other
            // bit is set. Bit 1 therefore has no effect of its own: pt = 3 still validates as an
            // IP address.
            mPatternNone = (pt & 1) == 1;
            mPatternIp = (pt & 2) == 2;
            mPatternUrl = (pt & 4) == 4;
            mPatternPort = (pt & 8) == 8;
            mPatternNotEmpty = (pt & 16) == 16;
            mPatternIsEmpty = (pt & 32) == 32;
            mPatternNotSpace = (pt & 64) == 64;
            mPatternSIP = (pt & 128) == 128;
            mPatternDTMF = (pt & 256) == 256;
            mPatternAlphabetNumber = (pt & 512) == 512;

            // without any specific pattern no validation is done
            mPatternNone = !(mPatternPort || mPatternUrl || mPatternIp || mPatternNotEmpty || mPatternIsEmpty || mPatternNotSpace || mPatternSIP || mPatternDTMF || mPatternAlphabetNumber);

            mDefaultValue = a.getString(1);
            mMinChar = a.getInt(2, 0);
            mMaxChar = a.getInt(3, 100);
            // Defaults to false, so an empty entry must satisfy the patterns unless this attribute
            // is set.
            mEmptyAllowed = a.getBoolean(4, false);
        } finally {
            a.recycle();
        }

        setNegativeButtonText(R.string.cancel);
        setPositiveButtonText(R.string.ok);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Falls back to the XML default. TypedArray.getString returns null for a missing
        // attribute, so mText can be null until a value is stored.
        mText = getPersistedString(mDefaultValue);
    }

    @Override
    public void onActivityDestroy() {
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(getKey(), mText);
        editor.commit();
        super.onActivityDestroy();
    }

    @Override
    protected void onBindDialogView(View view) {
        ButterKnife.inject(this, view);
        mEdit.setText(mText);
        setText(mText);
        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) { mEdit.post(new Runnable() { @Override public void run() {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
            } }); }});

        mEdit.requestFocus();

        super.onBindDialogView(view);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = mEdit.getText().toString();

        if (validate(text)) {
            mText = text;
            this.onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
            getDialog().dismiss();
        } else {
            Toast toast = App.get().getToast();
            toast.showToast(android.widget.Toast.makeText(getContext(), R.string.wrong_format, android.widget.Toast.LENGTH_LONG));
        }
    }

    /**
     * Returns the raw XML default, which may be null.
     */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * With no pattern flag set, everything passes, including text outside the length limits.
     * Otherwise, an entry accepted by IsEmptyValidator passes outright when empty is allowed. If
     * not, every set flag's validator must accept the text and the length must lie within min and
     * max, inclusive. Each step ANDs with the previous result, so with the IP and port flags set,
     * text that passes the IP check but fails the port check yields false.
     */
    protected boolean validate(String text) {
        boolean isValid = true;
        if (!mPatternNone) {
            isValid = true;

            if (mEmptyAllowed && new IsEmptyValidator().validate(text))
                isValid = true;
            else {
                if (mPatternIp)
                    isValid = new IPAddressValidator().validate(text) && isValid ? true : false;

                if (mPatternUrl)
                    isValid = new DomainValidator().validate(text) && isValid ? true : false;

                if (mPatternPort)
                    isValid = new PortValidator().validate(text) && isValid ? true : false;

                if (mPatternNotEmpty)
                    isValid = new EmptyValidator().validate(text) && isValid ? true : false;

                if (mPatternNotSpace)
                    isValid = new SpaceValidator().validate(text) && isValid ? true : false;

                if (mPatternSIP)
                    isValid = new SipValidator().validate(text) && isValid ? true : false;

                if (mPatternDTMF)
                    isValid = new DtmfValidator().validate(text) && isValid ? true : false;

                if (mPatternAlphabetNumber)
                    isValid = new AlphabetNumberValidator().validate(text) && isValid ? true : false;

                if (text.length() < mMinChar)
                    isValid = false;

                if (text.length() > mMaxChar)
                    isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Only a positive close reads mEdit, persists the text through setText and clears the injected
     * view. On cancel the typed text is dropped and mText keeps its previous value. After
     * ButterKnife.reset, mEdit is null until the next bind injects it again.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            mText = mEdit.getText().toString();
            setText(mText);
            ButterKnife.reset(this);
            super.onDialogClosed(positiveResult);
        }
    }

    /**
     * Returns the stored value, using the cached mText as fallback when nothing is stored.
     */
    public String getText() {
        return this.getPersistedString(mText);
    }

    /**
     * Updates the cache and persists the value. onBindDialogView and onDialogClosed both call this
     * method, so a subclass override runs on every bind and every accepted close.
     */
    public void setText(String text) {
        mText = text;
        persistString(text);
    }
}
