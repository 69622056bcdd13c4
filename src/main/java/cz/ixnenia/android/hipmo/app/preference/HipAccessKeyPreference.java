/*
 * Edit-text preference for an access key that checks input against flags set in XML before
 * accepting it. init reads a pattern bitmask, a default value and length bounds from the
 * EditTextPatternPreference attributes, and validate combines them. When the dialog binds, the key
 * is loaded from App settings into mEdit. showDialog takes over the positive button, so invalid
 * text leaves the dialog open with a toast, while valid text forwards the positive click and
 * dismisses. onDialogClosed then persists the text and writes it back to App settings if it
 * validates.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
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
import cz.ixnenia.android.utils.regex.AlphabetNumberValidator;
import cz.ixnenia.android.utils.regex.DomainValidator;
import cz.ixnenia.android.utils.regex.DtmfValidator;
import cz.ixnenia.android.utils.regex.EmptyValidator;
import cz.ixnenia.android.utils.regex.IPAddressValidator;
import cz.ixnenia.android.utils.regex.IsEmptyValidator;
import cz.ixnenia.android.utils.regex.PortValidator;
import cz.ixnenia.android.utils.regex.SipValidator;
import cz.ixnenia.android.utils.regex.SpaceValidator;

public class HipAccessKeyPreference extends BaseEditTextPreference implements View.OnClickListener {

  @InjectView(R.id.edit)
  EditText mEdit;

  /**
   * Cached key text. setText and onDialogClosed update it, and onActivityDestroy writes it under
   * the preference key.
   */
  protected String mText = "";
  /**
   * Flags decoded from the pattern bitmask in init. validate accepts text when the validator of
   * any set flag accepts it.
   */
  private boolean mPatternNone, mPatternIp, mPatternUrl, mPatternPort, mPatternNotEmpty,
      mPatternIsEmpty, mPatternNotSpace, mPatternSIP, mPatternDTMF, mPatternAlphabetNumber;
  private String mDefaultValue;
  /**
   * Inclusive length bounds that validate applies after the validators; they are 0 and 100 when
   * the attributes are absent.
   */
  private int mMinChar, mMaxChar;
  private Context mContext;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public HipAccessKeyPreference(Context context) {
    super(context);
    init(context, null);
  }

  public HipAccessKeyPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public HipAccessKeyPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public HipAccessKeyPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    init(context, attrs);
  }

  /**
   * Runs after each constructor's super call. Attribute indices 0 to 3 of
   * EditTextPatternPreference are read as pattern, default value, min length and max length, and
   * the TypedArray is recycled in finally even if a read throws.
   */
  private void init(Context context, AttributeSet attrs) {
    mContext = context;
    setDialogLayoutResource(R.layout.hip_access_key_dialog);
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextPatternPreference,
        0, 0);
    try {
      // Pattern is a bitmask; with no validating flag set, any input is accepted.
      int value = a.getInt(0, 0);
      // Each flag tests one bit. For example, value 0x000A (0x0008 | 0x0002) sets mPatternPort and
      // mPatternIp and leaves the rest false.
      mPatternNone = (value & 0x0001) == 0x0001 ? true : false;
      mPatternIp = (value & 0x0002) == 0x0002 ? true : false;
      mPatternUrl = (value & 0x0004) == 0x0004 ? true : false;
      mPatternPort = (value & 0x0008) == 0x0008 ? true : false;
      mPatternNotEmpty = (value & 0x0010) == 0x0010 ? true : false;
      mPatternIsEmpty = (value & 0x0020) == 0x0020 ? true : false;
      mPatternNotSpace = (value & 0x0040) == 0x0040 ? true : false;
      mPatternSIP = (value & 0x0080) == 0x0080 ? true : false;
      mPatternDTMF = (value & 0x0100) == 0x0100 ? true : false;
      mPatternAlphabetNumber = (value & 0x0200) == 0x0200 ? true : false;
      // The 0x0001 bit read above is overwritten here: mPatternNone ends up true exactly when none
      // of the nine other flags is set, so 0x0001 | 0x0002 behaves like 0x0002 alone.
      mPatternNone = mPatternPort == true || mPatternUrl == true || mPatternIp == true ||
          mPatternNotEmpty == true || mPatternIsEmpty == true || mPatternNotSpace == true ||
          mPatternSIP == true || mPatternDTMF == true || mPatternAlphabetNumber == true ? false : true;
      // getString returns null when the attribute is missing, and that null then becomes the
      // fallback in onAttachedToActivity.
      mDefaultValue = a.getString(1);
      mMinChar = a.getInt(2, 0);
      mMaxChar = a.getInt(3, 100);
    } finally {
      a.recycle();
    }
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();
    // Loads the stored key, falling back to the XML default when nothing is persisted.
    mText = getPersistedString(mDefaultValue);
  }

  @Override
  public void onActivityDestroy() {
    // Saves mText under the preference key with commit, which writes synchronously before the
    // activity teardown continues.
    SharedPreferences.Editor editor = getEditor();
    editor.putString(getKey(), mText);
    editor.commit();
    super.onActivityDestroy();
  }

  @Override
  protected void onBindDialogView(View view) {
    // Injection must come first so that mEdit points at this dialog's R.id.edit before it is used
    // below.
    ButterKnife.inject(this, view);

    // The dialog shows the key held in App settings rather than the persisted string; setText then
    // also persists that value.
    mText = App.get().getSettings().getHipAccessKey();
    mEdit.setText(mText);
    setText(mText);

    mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Posting runs showSoftInput on a later pass of the UI thread rather than inside the focus
        // callback. It runs on focus loss as well as on focus gain.
        mEdit.post(new Runnable() {
          public void run() {
            InputMethodManager imm = (InputMethodManager) mContext.
                getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
          }
        });
      }
    });
    // Requesting focus triggers the listener above, which asks for the keyboard as the dialog
    // opens.
    mEdit.requestFocus();

    super.onBindDialogView(view);
  }

  @Override
  protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
    // Since Android 11 EditTextPreference.showDialog opens the keyboard through its own EditText's
    // window, so that EditText must be in the dialog; this layout edits R.id.edit, so it stays hidden.
    editText.setVisibility(View.GONE);
    ((ViewGroup) dialogView).addView(editText);
  }

  @Override
  protected void showDialog(Bundle state) {
    // The positive button exists only once super has shown the dialog. Replacing its listener
    // stops the AlertDialog from dismissing on its own, so onClick below decides whether to close.
    super.showDialog(state);
    Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    positiveButton.setOnClickListener(this);
  }


  /**
   * Invalid text keeps the dialog open and shows a wrong-format toast. Valid text is cached, the
   * inherited onClick(dialog, which) records the positive button, and dismiss then leads to
   * onDialogClosed(true).
   */
  @Override
  public void onClick(View view) {
    String text = mEdit.getText().toString();
    if (validate(text)) {
      mText = text;
      onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
      getDialog().dismiss();
    } else {
      Toast toast = App.get().getToast();
      toast.showToast(android.widget.Toast.makeText(getContext(), R.string.wrong_format,
          android.widget.Toast.LENGTH_LONG));
    }
  }

  public String getDefaultValue() {
    return mDefaultValue;
  }

  /**
   * Treats the enabled validators as alternatives: correct starts false and each enabled validator
   * can only switch it on, so text passes if any one of them accepts it. The length bounds then
   * veto; with mMaxChar 100, for example, a 101-character text fails whatever the validators say.
   * When mPatternNone is set, neither validators nor bounds are checked.
   */
  protected boolean validate(String text) {
    boolean correct = false;

    if (mPatternNone == true) {
      correct = true;
    } else {
      if (mPatternIp == true) {
        IPAddressValidator ipValidator = new IPAddressValidator();
        correct |= ipValidator.validate(text);
      }

      if (mPatternUrl == true) {
        DomainValidator domainValidator = new DomainValidator();
        correct |= domainValidator.validate(text);
      }

      if (mPatternPort == true) {
        PortValidator portValidator = new PortValidator();
        correct |= portValidator.validate(text);
      }

      if (mPatternNotEmpty == true) {
        EmptyValidator emptyValidator = new EmptyValidator();
        correct |= emptyValidator.validate(text);
      }

      if (mPatternIsEmpty == true) {
        IsEmptyValidator isEmptyValidator = new IsEmptyValidator();
        correct |= isEmptyValidator.validate(text);
      }

      if (mPatternNotSpace == true) {
        SpaceValidator spaceValidator = new SpaceValidator();
        correct |= spaceValidator.validate(text);
      }

      if (mPatternSIP == true) {
        SipValidator sipValidator = new SipValidator();
        correct |= sipValidator.validate(text);
      }

      if (mPatternDTMF == true) {
        DtmfValidator dtmfValidator = new DtmfValidator();
        correct |= dtmfValidator.validate(text);
      }

      if (mPatternAlphabetNumber == true) {
        AlphabetNumberValidator alphabetNumberValidator = new AlphabetNumberValidator();
        correct |= alphabetNumberValidator.validate(text);
      }

      if (text.length() < mMinChar) {
        correct = false;
      }

      if (text.length() > mMaxChar) {
        correct = false;
      }
    }
    return correct;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // Only a positive result does anything; a cancelled dialog leaves the stored key and the
    // injected view as they were.
    if (positiveResult) {
      // setText persists the raw text before validation, so the preference's own stored string
      // takes the new text even when it is rejected below. Only the App settings write is guarded
      // by validate.
      mText = mEdit.getText().toString();
      setText(mText);
      String text = mEdit.getText().toString();
      if (validate(text)) {
        mText = text;
        // Valid text goes to App settings, which is what onBindDialogView reads the next time the
        // dialog opens.
        App.get().getSettings().setHipAccessKey(mText);
      } else {
        Toast toast = App.get().getToast();
        toast.showToast(android.widget.Toast.makeText(getContext(), R.string.wrong_format,
            android.widget.Toast.LENGTH_LONG));
      }
      // Views are reset only on a positive result. EditTextPreference.onDialogClosed is not
      // called: it would store the text of its own, unused EditText over the new key.
      ButterKnife.reset(this);
    }
  }

  @Override
  public String getText() {
    // Reads the stored string, with mText as the fallback when nothing is stored.
    return getPersistedString(mText);
  }

  @Override
  public void setText(String text) {
    // Keeps the cache and the stored string in step.
    mText = text;
    persistString(text);
  }
}
