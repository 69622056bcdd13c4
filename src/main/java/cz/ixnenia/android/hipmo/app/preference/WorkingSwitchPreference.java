/*
 * Switch preference whose on and off labels are set to R.string.switch_on and R.string.switch_off
 * by init, which every constructor calls after super.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import cz.ixnenia.android.hipmo.app.R;

public class WorkingSwitchPreference extends SwitchPreference {

  public WorkingSwitchPreference(Context context) {
    super(context);
    init(context);
  }

  public WorkingSwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public WorkingSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Public, so callers can reapply the labels; it changes nothing but the two switch texts.
   */
  public void init(Context context) {
    setSwitchTextOff(R.string.switch_off);
    setSwitchTextOn(R.string.switch_on);
  }
}
