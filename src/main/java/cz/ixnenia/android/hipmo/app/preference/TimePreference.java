/*
 * Time-of-day preference shown as a 24-hour TimePicker. A Time object holds the value, and the
 * picker is filled from it on bind. On a positive close, the chosen hour and minute are put onto
 * today's date and stored as epoch milliseconds with persistLong if the change listener agrees.
 * The summary is the held time formatted as HH:MM.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import cz.ixnenia.android.hipmo.app.R;

public class TimePreference extends BaseDialogPreference {

  private TimePicker picker = null;
  private Time calendar;

  public TimePreference(Context ctxt, AttributeSet attrs) {
    super(ctxt, attrs);
    init();
  }

  public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
    super(ctxt, attrs, defStyle);
    init();
  }

  private void init() {
    setPositiveButtonText(R.string.set);
    setNegativeButtonText(R.string.cancel);
    calendar = new Time();
    calendar.setToNow();
  }

  @Override
  protected View onCreateDialogView() {
    picker=new TimePicker(getContext());
    picker.setIs24HourView(true);
    return(picker);
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);
    picker.setCurrentHour(calendar.hour);
    picker.setCurrentMinute(calendar.minute);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      // Resetting to now first dates the value today. The seconds stay those of the current
      // moment, since only hour and minute are replaced.
      calendar.setToNow();
      calendar.hour = picker.getCurrentHour();
      calendar.minute = picker.getCurrentMinute();
      setSummary(getSummary());
      // The change listener can veto the new value; the value is persisted only when it agrees.
      if (callChangeListener(calendar.toMillis(true))) {
        persistLong(calendar.toMillis(true));
      }
    }
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // The XML default is kept as a string and parsed as milliseconds in onSetInitialValue.
    return (a.getString(index));
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    if (restoreValue) {
      // Falls back to the current calendar value when nothing is stored.
      calendar.set(getPersistedLong(calendar.toMillis(true)));
    } else {
      Time newCalendar;
      newCalendar = new Time();
      newCalendar.setToNow();
      // The default string must hold epoch milliseconds. Its date is then replaced by the date
      // captured in init, so only the time of day is kept.
      newCalendar.set(Long.valueOf((String)defaultValue));
      newCalendar.year = calendar.year;
      newCalendar.monthDay = calendar.monthDay;
      newCalendar.month = calendar.month;
      calendar = newCalendar;
    }
    setSummary(getSummary());
  }

  @Override
  public CharSequence getSummary() {
    return(calendar==null ? null : calendar.format("%H:%M"));
  }
}
