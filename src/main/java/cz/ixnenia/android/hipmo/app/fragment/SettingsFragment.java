/*
 * Builds the settings screen from the main_preferences XML, then prunes it by flavor. The ICU
 * build drops the launch-at-boot entry and keeps four ring-time seek bars. The other build drops
 * the external notification, door button and push-to-talk items. A shared-preferences listener
 * keeps list summaries current, holds each min/max ring-time pair apart, and lets each of the SIP
 * proxy and my2n switches disable the other's category, writing through App's settings. Clicks
 * navigate through MainActivity, open the import or export dialog, or toggle playback of the
 * recorded tone. Between onResume and onPause the fragment is on the event bus, and each resume
 * scrolls the list after a delay.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.LocaleHacker;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.dialog.ExportConfigDialogFragment;
import cz.ixnenia.android.hipmo.app.dialog.ImportConfigDialogFragment;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.media.MediaManager;
import cz.ixnenia.android.hipmo.app.otto.UpdateSettingEvent;
import cz.ixnenia.android.hipmo.app.preference.EditTextSummaryPatternPreference;
import cz.ixnenia.android.hipmo.app.preference.SeekBarPreference;
import cz.ixnenia.android.hipmo.app.preference.WorkingSwitchPreference;

import java.util.Locale;

public class SettingsFragment extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
        IBackPressButtonCallback {
    /**
     * These four are set only in the ICU flavor; the listener uses them to push a min or max value
     * back inside its pair.
     */
    private SeekBarPreference mMinExternalRingNotificationSeekBarPreference;
    private SeekBarPreference mMaxExternalRingNotificationSeekBarPreference;
    private SeekBarPreference mMinDoorButtonRingTimeSeekBarPreference;
    private SeekBarPreference mMaxDoorButtonRingTimeSeekBarPreference;
    /**
     * Owns the audio player that previews the recorded tone; the player is stopped whenever the
     * fragment's hidden state changes.
     */
    private MediaManager mMediaManager;

    /**
     * Its presence in the arguments makes update scroll to the my2n video switch instead of the
     * top; its value is never read.
     */
    public static final String ARG_PARAM_TYPE = "type";
    
    /**
     * @return A new instance of this fragment.
     */
    public static SettingsFragment newInstance(Bundle args) {
        // With null args no arguments are set, so the delayed update after resume scrolls to the
        // top.
        SettingsFragment fragment = new SettingsFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preferences);
        // A retained fragment does not run onCreate again when the activity is recreated, so the
        // listener registration and the MediaManager below carry over.
        setRetainInstance(true);
        LocaleHacker.setDefaultLocale(getActivity(), Locale.ENGLISH);
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        // Any write to these preferences reaches onSharedPreferenceChanged, not just edits made on
        // this screen.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Set launch or not to launch when system starts based on flavor
        // configuration
        if (Settings.isICU()) {
            Preference launchAtBootPref = findPreference("setting_launch_at_system_start");
            preferenceScreen.removePreference(launchAtBootPref);
            // set seekbar
            mMinExternalRingNotificationSeekBarPreference = (SeekBarPreference) findPreference("ext_ring_min_time");
            mMaxExternalRingNotificationSeekBarPreference = (SeekBarPreference) findPreference("ext_ring_max_time");
            mMinDoorButtonRingTimeSeekBarPreference = (SeekBarPreference) findPreference("door_button_min_time");
            mMaxDoorButtonRingTimeSeekBarPreference = (SeekBarPreference) findPreference("door_button_max_time");

        } else {
            PreferenceCategory externalNotificationCategory = (PreferenceCategory) preferenceScreen
                    .findPreference("external_notification_category");
            preferenceScreen.removePreference(externalNotificationCategory);

            PreferenceCategory doorButtonCategory = (PreferenceCategory) preferenceScreen
                    .findPreference("door_button_category");
            preferenceScreen.removePreference(doorButtonCategory);

            Preference pushToTalkPreference = preferenceScreen
                    .findPreference("setting_push_to_talk_enabled");
            preferenceScreen.removePreference(pushToTalkPreference);
        }

        // set summary to video_deactivation_timeout
        ListPreference videoDeactivation = (ListPreference) findPreference("video_deactivation_timeout");
        // The initial summary is the label of the selected entry; later changes refresh it in the
        // ListPreference branch of the listener.
        videoDeactivation.setSummary(videoDeactivation.getEntry());      

        mMediaManager = new MediaManager();
      

        // set clickable listener for proxy preferences
        findPreference("setting_sip_proxy_settings")
                .setOnPreferenceClickListener(this);
        // set clickable listener for my2n preferences
        findPreference("setting_my2n_video_settings")
                .setOnPreferenceClickListener(this);
        findPreference("setting_import_conf_file")
                .setOnPreferenceClickListener(this);
        findPreference("setting_export_conf_file")
                .setOnPreferenceClickListener(this);
        // set clickable listener for icu
        findPreference("setting_icu_reg_name")
                .setOnPreferenceClickListener(this);
        

        Preference ringtonePref = findPreference("setting_ringtone_uri");
        ringtonePref.setOnPreferenceClickListener(this);
        reloadRingtoneSummary(ringtonePref);
        Preference recorderPlayTonePref = findPreference("recorder_play_actual_tone");
        recorderPlayTonePref.setOnPreferenceClickListener(this);

        reloadRingtoneSummary(findPreference("setting_ringtone_uri"));
        // init my2n video settings
        ((WorkingSwitchPreference) findPreference("setting_my2n_video_enabled"))
                .setChecked(App.get().getSettings().isMy2nProxyEnabled());
        ((PreferenceCategory) getPreferenceScreen().findPreference("setting_category_sip_proxy"))
                .setEnabled(!App.get().getSettings().isMy2nProxyEnabled());
        ((PreferenceCategory) getPreferenceScreen().findPreference("setting_category_my2n"))
                .setEnabled(!App.get().getSettings().isSipProxyEnabled());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen give null here, which fails the instanceof test
        // and falls through to the key comparisons.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            // An import stores the value past the preference: the stored one is taken first.
            list.setValue(sharedPreferences.getString(key, list.getValue()));
            // The summary shows the readable entry that matches the stored value, not the raw
            // value.
            list.setSummary(list.getEntry());

        } else if (key.equals("setting_ringtone_uri")) {
            try {
                reloadRingtoneSummary(preference);

                // reloadRingtoneSummary has already run with the old default flag. The stored
                // URI's title then sets the flag: a title starting with "Default ringtone" marks
                // the system default as selected.
                Ringtone newRingtone = RingtoneManager.getRingtone(getActivity(), App.get()
                        .getSettings().getRingtoneUri());
                if (newRingtone.getTitle(getActivity()).startsWith("Default ringtone")) {
                    App.get().getSettings().setDefaultRingtoneSelected(true);
                } else {
                    App.get().getSettings().setDefaultRingtoneSelected(false);
                }

            } catch (Exception e) {
            }

        } else if (key.equals("setting_icu_reg_name")) {
            String regName = ((EditTextSummaryPatternPreference) preference).getText();
            // The old name is read and saved as the previous one before the new name overwrites
            // it; reversing these steps would store the new name in both places.
            App.get().getSettings().setSettingIcuPreviousRegName(
                    App.get().getSettings().getSettingIcuRegName());
            App.get().getSettings().setSettingIcuRegName(regName);

        } else if (key.equals("ext_ring_min_time")) {
            int ringMaxTimeLimit = App.get().getSettings().getExtRingMaxTime();
            int ringMinTimeCurrentValue = App.get().getSettings().getExtRingMinTime();
            // Keeps min strictly below max: with max 10 and min moved to 12, min is set back to 9.
            if (ringMinTimeCurrentValue >= ringMaxTimeLimit) {
                mMinExternalRingNotificationSeekBarPreference.setValue(ringMaxTimeLimit - 1);
            }
        } else if (key.equals("ext_ring_max_time")) {
            int ringMinTimeLimit = App.get().getSettings().getExtRingMinTime();
            int ringMaxTimeCurrentValue = App.get().getSettings().getExtRingMaxTime();
            // For example, with min 5 and max set to 5 or 4, max becomes 6.
            if (ringMaxTimeCurrentValue <= ringMinTimeLimit) {
                mMaxExternalRingNotificationSeekBarPreference.setValue(ringMinTimeLimit + 1);
            }

        } else if (key.equals("door_button_min_time")) {
            int ringMaxTimeLimit = App.get().getSettings().getDoorButtonMaxTime();
            int ringMinTimeCurrentValue = App.get().getSettings().getDoorButtonMinTime();
            // Same rule for the door button pair: with max 8 and min moved to 8, min becomes 7.
            if (ringMinTimeCurrentValue >= ringMaxTimeLimit) {
                mMinDoorButtonRingTimeSeekBarPreference.setValue(ringMaxTimeLimit - 1);
            }
        } else if (key.equals("door_button_max_time")) {
            int ringMinTimeLimit = App.get().getSettings().getDoorButtonMinTime();
            int ringMaxTimeCurrentValue = App.get().getSettings().getDoorButtonMaxTime();
            if (ringMaxTimeCurrentValue <= ringMinTimeLimit) {
                mMaxDoorButtonRingTimeSeekBarPreference.setValue(ringMinTimeLimit + 1);
            }
        } else if (key.equals("setting_sip_proxy_enabled")) {
            // Turning the SIP proxy on disables the my2n category, and turning it off enables that
            // category again.
            WorkingSwitchPreference pref = (WorkingSwitchPreference) preference;
            // enable settings myn2
            ((PreferenceCategory) getPreferenceScreen().findPreference("setting_category_my2n"))
                    .setEnabled(!pref.isChecked());

        } else if (key.equals("setting_my2n_video_enabled")) {
            WorkingSwitchPreference pref = (WorkingSwitchPreference) preference;
            // enable settings sip proxy
            ((PreferenceCategory) getPreferenceScreen().findPreference(
                    "setting_category_sip_proxy")).setEnabled(!pref.isChecked());

            // Enabling my2n also unchecks the SIP proxy switch before calling my2nEnable, so the
            // two proxies are not both on; disabling only calls my2nDisable.
            if (pref.isChecked()) {
                // disable sip proxy
                WorkingSwitchPreference prefSip = (WorkingSwitchPreference) findPreference("setting_sip_proxy_enabled");
                prefSip.setChecked(false);
                App.get().getMy2nManager().my2nEnable();

            } else {
                App.get().getMy2nManager().my2nDisable();
            }
        }
    }

    /**
     * Reloads URI/title text in ringtone preference.
     */
    private void reloadRingtoneSummary(Preference preference) {
        // With the default flag set, the title comes from the system default ringtone URI;
        // otherwise it comes from the stored URI.
        Ringtone ringtone = null;
        if (App.get().getSettings().isDefaultRingtoneSelected()) {
            ringtone = RingtoneManager.getRingtone(getActivity(),
                    android.provider.Settings.System.DEFAULT_RINGTONE_URI);
        } else {
            ringtone = RingtoneManager.getRingtone(getActivity(), App.get().getSettings()
                    .getRingtoneUri());
        }

        String title = ringtone.getTitle(getActivity());
        // A title of "Unknown ringtone" is shown as the app's none string instead.
        if (title.equals("Unknown ringtone")) {
            preference.setSummary(getString(R.string.none));
        } else {
            preference.setSummary(title);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again refreshes the ringtone summary, which may have changed while the
        // fragment was hidden.
        if (!hidden) {// only when fragment is shown
            reloadVolume();
            Preference preference = findPreference("setting_ringtone_uri");
            reloadRingtoneSummary(preference);
        }
        // This runs on both hide and show, so a tone preview does not keep playing across the
        // change.
        mMediaManager.getAudioPlayer().stop();
    }

    private void reloadVolume() {
        
    }

    private void handleRecorderPlayToneChange() {

        // Acts as a toggle: a second click on the preview entry stops the playback the first click
        // started.
        if (mMediaManager.getAudioPlayer().isPlaying()) {
            mMediaManager.getAudioPlayer().stop();

        } else {
            // Plays whatever path the record tone resolver reports as current at click time.
            String path = App.get().getRecordToneResolver().getCurrentRecordPath();
            mMediaManager.getAudioPlayer().play(path);
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys registered in onCreate without a branch here, such as the ringtone and ICU name
        // entries, fall through to return true.
        if (preference.getKey().equals("setting_sip_proxy_settings")) {
            // start sip fragment
            ((MainActivity) getActivity()).selectFragment(TypeFragment.PROXY_SETTINGS, null);
            
        } else if (preference.getKey().equals("setting_my2n_video_settings")) {
            // start my2n fragment
            ((MainActivity) getActivity()).selectFragment(TypeFragment.MY2N_SETTINGS, null);
            
        } else if (preference.getKey().equals("setting_import_conf_file")) {
            // call import fragment
            ImportConfigDialogFragment dialogFrag = new ImportConfigDialogFragment();
            // Both dialogs are shown through the child fragment manager under the same tag "file".
            dialogFrag.show(getChildFragmentManager(), "file");
            
        } else if (preference.getKey().equals("setting_export_conf_file")) {
            // call export fragment
            ExportConfigDialogFragment dialogFrag = new ExportConfigDialogFragment();
            dialogFrag.show(getChildFragmentManager(), "file");
            
        } else if (preference.getKey().equals("recorder_play_actual_tone")) {
            handleRecorderPlayToneChange();
        }
        // Returning true tells the framework the click was handled.
        return true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Each start refreshes the ringtone summary from the stored settings.
        Preference preference = findPreference("setting_ringtone_uri");
        reloadRingtoneSummary(preference);
    }
    
    @Override
    public void onResume() {
        // Registration happens before super, and onPause unregisters first, so UpdateSettingEvent
        // reaches this fragment only while it is resumed.
        App.get().getBusProvider().register(this);
        Preference preference = findPreference("setting_ringtone_uri");
        reloadRingtoneSummary(preference);
        super.onResume();
        Handler handler = new Handler();
        // The scroll is posted 800 ms later on this thread's looper and reads the arguments when
        // it runs. If the view is gone by then, scrollToSpecificIndex catches the null pointer.
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                SettingsFragment.this.update(getArguments());
                
            }
        }, 800);
    }
    
    @Override
    public void onPause() {
        App.get().getBusProvider().unregister(this);
        super.onPause();
    }
    
    @Subscribe
    public void updateSettingsEvent(UpdateSettingEvent settingEvent) {
        // Each UpdateSettingEvent posted on the bus makes the fragment reload its values through
        // reloadValues.
        reloadValues();
    }

    public void scrollToSpecificIndex(int index) {
        // This catches the case where the view or the list view is null, for example before
        // the view exists or after detach.
        try {
            // this fragment's own list: the settings directory has one too
            ListView lv = (ListView) getView().findViewById(android.R.id.list);
            // Negative indexes are clamped to 0, so -3 selects the first row.
            lv.setSelection(index < 0 ? 0 : index);
        } catch (NullPointerException nex) {
            nex.printStackTrace();
        }
    }

    public void scrollToSpecificPositionByKey(String needle) {
        // The rows of the list: categories and the entries inside them. If none has the key,
        // position ends equal to the row count, and that value is passed on.
        ListAdapter rows = getPreferenceScreen().getRootAdapter();
        int position;
        // The needle must be non-null; rows with a null key never match. If the key sits at row 7,
        // the loop stops at 7 and that row is selected.
        for (position = 0; position < rows.getCount(); position++) {
            String key = ((Preference) rows.getItem(position)).getKey();
            if (needle.equals(key)) {
                break;
            }
        }
        scrollToSpecificIndex(position);
    }

    @Override
    public void update(Bundle arguments) {
        // selected position
        if (arguments != null && arguments.containsKey(ARG_PARAM_TYPE)) {
            scrollToSpecificPositionByKey("setting_my2n_video_enabled");

        } else {
            // Arguments that are null or lack the type key leave the list at its first row.
            scrollToSpecificIndex(0);
        }        
    }
 

}
