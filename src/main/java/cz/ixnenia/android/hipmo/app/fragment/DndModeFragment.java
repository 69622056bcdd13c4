/*
 * Shows the do-not-disturb preferences: an on/off switch, a time list and a multi-select of days.
 * The time list shows its chosen entry as its title, and the days list shows its chosen entries as
 * a comma-separated summary, refreshed whenever shared preferences change. The switch is re-read
 * from the app settings when the screen is shown and when a DND bus event arrives. Listeners are
 * registered in onResume or when the fragment is unhidden, and removed in onPause or when it is
 * hidden.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.otto.DND;
import cz.ixnenia.android.hipmo.app.preference.ListPreference;

import java.util.Arrays;

public class DndModeFragment extends BasePreferenceFragment 
  implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, IBackPressButtonCallback {
    
    /**
     * Selected days, stored as numeric strings that index the entries.
     */
    private MultiSelectListPreference mDndDaysListPref;
    /**
     * This is the app's own ListPreference class, which offers `show()`, not the platform one.
     */
    private ListPreference mDndListPref;
    private SwitchPreference mDnd;
    
    @Override
    public void update(Bundle extras) {}
    
    public static DndModeFragment newInstance() {
        return new DndModeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before the `findPreference` calls below, otherwise they return
        // null and the casts and setters fail.
        addPreferencesFromResource(R.xml.dnd_preferences);
        setRetainInstance(true);
        
        //init DND time and days of week
        mDndListPref = (ListPreference) findPreference("setting_dnd_time");
        mDndDaysListPref = (MultiSelectListPreference) findPreference("setting_night_days");
        mDnd = (SwitchPreference) findPreference("setting_dnd");
        
        //set titles
        setTitle((String)mDndListPref.getEntry());
        //custom set summary for night days
        mDndDaysListPref.setSummary(getStringFromMultiSelectPreference(mDndDaysListPref, ","));
        // Only the switch reports value changes to `onPreferenceChange`; the other two are handled
        // through shared-preference change callbacks.
        mDnd.setOnPreferenceChangeListener(this);
    }
    
    /**
     * Sorts the stored values and maps each one to its entry label. For example, values {"3","1"}
     * sort to "1","3" and give "entry[0], entry[2]" with delimiter ",". An empty selection returns
     * "".
     */
    private String getStringFromMultiSelectPreference (MultiSelectListPreference msp, String delimiter) {
        String[] selected = msp.getValues().toArray(new String[0]);
        Arrays.sort(selected);
        String result = "";
        
        // stored values are 1-based indexes into the entries
        for (int i = 0; i < selected.length; i++) {
            if (i>0) {
                result += delimiter + " " ;
            }
            // A stored value that is not a number throws NumberFormatException, and one outside
            // 1..entries length throws an index error.
            result += msp.getEntries()[Integer.parseInt(selected[i]) - 1].toString();
        }
        return result;
    }
    
    private void setTitle(String title) {
        mDndListPref.setTitle(title);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // `findPreference` can return null for keys not on this screen. `pref` is only
        // dereferenced for the two keys checked below.
        Preference pref = findPreference(key);
        
        /**
         * DND Preference listeners
         */
        if (key.equals("setting_dnd_time")) {
            pref.setTitle(((ListPreference)pref).getEntry());
        }
        
        if (key.equals("setting_night_days")) {
            pref.setSummary(getStringFromMultiSelectPreference((MultiSelectListPreference)pref, ","));
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }
    
    private void onHide() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    private void onShow() {
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);   
        if (mDnd != null) {
            mDnd.setChecked(App.get().getSettings().isDndEnabled());
        }
    }
    
    @Subscribe
    public void onDndChange(DND dnd) {
        // The settings are read again instead of using the event's contents, so the switch always
        // shows the stored state.
        mDnd.setChecked(App.get().getSettings().isDndEnabled());
    }
    
    @Override
    public void onResume() {
    	// The bus is joined before the shared-preference listener that `onShow` registers.
    	App.get().getBusProvider().register(this);
    	super.onResume();
        onShow();
    }
    
    @Override
    public void onPause() {
    	// The preference listener is unregistered too, and onResume registers it again.
    	App.get().getBusProvider().unregister(this);
    	onHide();
    	super.onPause();
    }
    
    @Override
    public boolean onBackButtonPressed() {
        return false;
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // `newValue` is the switch's Boolean. Turning it on also calls `show()` on the time list,
        // and returning true lets the new value be stored.
        if (((Boolean)newValue))
            mDndListPref.show();
        return true;
    }
    
}
