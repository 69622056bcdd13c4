package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Int preference edited with a seek bar under the title, the value shown beside it. The range is
 * 0 to android:max (100 when absent). A value is stored when the user lets go of the bar (or
 * through setValue); setProgress only shows one.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int mMax;
    private int mValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setId(android.R.id.progress);
        row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView valueText = new TextView(getContext());
        valueText.setId(android.R.id.text1);
        row.addView(valueText);
        layout.addView(row);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
        // The listener is set after the progress, so binding does not count as a user change.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMax);
        seekBar.setProgress(mValue);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
        ((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(mValue));
    }

    public void setProgress(int progress) {
        mValue = progress;
        notifyChanged();
    }

    public void setValue(int value) {
        mValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A default from XML is stored at once, as the framework's own preferences do.
        setValue(restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((TextView) ((View) seekBar.getParent()).findViewById(android.R.id.text1)).setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (callChangeListener(seekBar.getProgress())) {
            setValue(seekBar.getProgress());
        } else {
            seekBar.setProgress(mValue);
        }
    }
}
