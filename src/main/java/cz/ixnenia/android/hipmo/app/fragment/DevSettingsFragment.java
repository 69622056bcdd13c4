package cz.ixnenia.android.hipmo.app.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import cz.ixnenia.android.hipmo.app.R;

/**
 * Developer options. Switching SettingsPrefs.DEVELOPER_MODE_ENABLED here makes SettingsPrefs post
 * DeveloperModeChange, which shows or hides the console button.
 */
public class DevSettingsFragment extends PreferenceFragment {

	public static DevSettingsFragment newInstance() {
		return new DevSettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.dev_preferences);
		setRetainInstance(true);
	}
}
