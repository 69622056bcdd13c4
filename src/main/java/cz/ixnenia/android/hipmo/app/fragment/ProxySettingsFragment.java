/*
 * Shows the proxy SIP account settings from proxy_preference, backed by shared preferences. The
 * transport list's summary shows the selected entry. It is set once in onCreate, then kept current
 * by a shared-preference listener that is registered in onCreate and removed in onDestroy. Leaving
 * through either the OK action or back disables all SIP proxy registrations and then reloads them
 * from the call manager.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.preference.EditTextSummaryPatternPreference;
import cz.ixnenia.android.hipmo.app.preference.IntEditTextSummaryPatternPreference;

public class ProxySettingsFragment extends BasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
        IBackPressButtonCallback {

	private IntEditTextSummaryPatternPreference mPort;
	private ListPreference mTransport;
	private EditTextSummaryPatternPreference mDisplayName;
	private EditTextSummaryPatternPreference mUserName;
	private EditTextPreference mPassword;
	private EditTextSummaryPatternPreference mSipProxy;

	public static ProxySettingsFragment newInstance() {
		return new ProxySettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.proxy_preference);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Any change in these shared preferences reaches onSharedPreferenceChanged, not just
		// changes made on this screen, until onDestroy.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		mDisplayName = (EditTextSummaryPatternPreference) findPreference("setting_proxy_display_name");
		mUserName = (EditTextSummaryPatternPreference) findPreference("setting_proxy_username");
		mPassword = (EditTextPreference) findPreference("setting_proxy_password");
		mSipProxy = (EditTextSummaryPatternPreference) findPreference("setting_sip_proxy");
		mPort = (IntEditTextSummaryPatternPreference) findPreference("setting_proxy_port");
		mTransport = (ListPreference) findPreference("setting_proxy_transport");
		// Initial summary from the saved transport; later selections are handled in
		// onSharedPreferenceChanged.
		mTransport.setSummary(mTransport.getEntry());
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate so the listener is dropped when the fragment is
		// destroyed.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_devices_proxy_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void reloadRegistration() {
		// Order matters: every registration is disabled first, then reloadRegistration runs.
		App.get().getCallManager().getSipProxy().disableAllRegistration();
		App.get().getCallManager().getSipProxy().reloadRegistration();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_ok:
			reloadRegistration();
			((MainActivity) getActivity()).selectFragment(TypeFragment.DEVICES,
					null);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// findPreference can return null for keys that are not on this screen; pref is only
		// dereferenced after the key matches the transport entry.
		Preference pref = findPreference(key);

		if (key.equals("setting_proxy_transport")) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

	@Override
    public boolean onBackButtonPressed() {
       // Back takes the same registration reload as OK, then returns false.
       reloadRegistration();
       return false;
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every new value is accepted.
        return true;
    }

    @Override
    public void update(Bundle bundle) {
    }
}
