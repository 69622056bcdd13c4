/*
 * Builds the settings directory screen from directory_preferences. Its settings and DND entries
 * open their screens through MainActivity. When the app settings report a setting password, a
 * password dialog must be passed first. init attaches those click handlers and removes the dev
 * menu entry; it runs from onCreate and again on every onResume.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.dialog.PasswordDialogFragment;
import cz.ixnenia.android.utils.Toast;

public class SettingsDirectoryFragment extends PreferenceFragment {

	public static SettingsDirectoryFragment newInstance() {
		return new SettingsDirectoryFragment();
	}

	/**
	 * type is final so the anonymous listener can capture it. A correct password opens that
	 * screen; a wrong one shows a toast and stays here.
	 */
	private void checkPassword(final TypeFragment type) {
		FragmentManager fm = getFragmentManager();
		PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
		passwordDialog.setListener(new PasswordDialogFragment.OnPasswordListener() {

			@Override
			public void onClickOK(String password) {
				if (App.get().getSettings().isSettingPasswordCorrect(password)) {
					((MainActivity) getActivity()).selectFragment(type, null);
				} else {
					Toast toast = App.get().getToast();
					toast.showToast(android.widget.Toast.makeText(getActivity(),
							R.string.incorrect_passwd,
							android.widget.Toast.LENGTH_LONG));
				}
			}
		});
		passwordDialog.show(fm, "passwdDialog");
	}

	private void init() {
		findPreference("setting_settings").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (App.get().getSettings().isSettingPassword()) {
							checkPassword(TypeFragment.SETTINGS_SETTINGS);
						} else {
							((MainActivity) getActivity()).selectFragment(
									TypeFragment.SETTINGS_SETTINGS, null);
						}
						// True marks the click as handled.
						return true;
					}
				});

		findPreference("setting_dnd").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (App.get().getSettings().isSettingPassword()) {
							checkPassword(TypeFragment.DND_MODE);
						} else {
							((MainActivity) getActivity()).selectFragment(
									TypeFragment.DND_MODE, null);
						}
						return true;
					}
				});

		 PreferenceScreen preferenceScreen = getPreferenceScreen();

	        Preference devSettings = findPreference("setting_dev_menu");

	        // After the first removal findPreference returns null, so the repeated init calls from
	        // onResume skip this step.
	        if(devSettings != null) {
	            preferenceScreen.removePreference(devSettings);
	        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calling init again here just replaces the same click listeners.
		init();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.directory_preferences);
		setRetainInstance(true);
		init();
	}
}
