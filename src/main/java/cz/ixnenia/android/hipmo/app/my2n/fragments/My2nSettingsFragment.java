/*
 * Preference screen for the proxy account that keeps its fields in step with the login state held
 * by the app's My2n manager. togglePreferences disables the username and password while logged in,
 * and shows either the login or the logout dialog preference. It runs when the options menu is
 * built, when the fragment is shown again, and on each My2nConnState event posted on the app's
 * bus. Bus registration happens in onCreate and is undone in onDestroy, so events arrive for the
 * fragment's whole life, even while it is hidden.
 */
package cz.ixnenia.android.hipmo.app.my2n.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.fragment.BasePreferenceFragment;
import cz.ixnenia.android.hipmo.app.fragment.TypeFragment;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nConnState;
import cz.ixnenia.android.hipmo.app.preference.EditTextSummaryPatternPreference;

public class My2nSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, IBackPressButtonCallback {
    private EditTextSummaryPatternPreference mUserName;
    private EditTextPreference mPassword;
    private DialogPreference mMy2nLogin;
    private DialogPreference mMy2nLogout;

    public static My2nSettingsFragment newInstance() {
        return new My2nSettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.my2n_preferences);
        // Retained across configuration changes, so onCreate, with its bus registration, runs once
        // for the instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // These four fields must be set before togglePreferences runs, since it dereferences each
        // of them.
        mUserName = (EditTextSummaryPatternPreference) findPreference("setting_my2n_proxy_username");
        mPassword = (EditTextPreference) findPreference("setting_my2n_proxy_password");
        mMy2nLogin = (DialogPreference) getPreferenceScreen().findPreference("setting_my2n_login");
        mMy2nLogout = (DialogPreference) getPreferenceScreen().findPreference("setting_my2n_logout");

        // Any exception from register is swallowed and onCreate carries on.
        try {
            App.get().getBusProvider().register(this);
        } catch (Exception e) {
            //Already Registered
        }

    }


    @Override
    public void onDestroy() {
        // Ends the bus subscription begun in onCreate.
        App.get().getBusProvider().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_devices_proxy_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is built after onCreate, so the preference fields are already set; this gives
        // the first sync with the login state.
        togglePreferences(App.get().getMy2nManager().isLogged());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // OK returns to the devices fragment; the item is still passed to super below.
            case R.id.action_ok:
                ((MainActivity) getActivity()).selectFragment(TypeFragment.DEVICES, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = findPreference(key);
    }

    @Override
    public void update(final Bundle extras) {

    }


    @Override
    public boolean onBackButtonPressed() {
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof SwitchPreference) {
            Boolean boolVal = (Boolean) newValue;
        }

        // Accepts every change, so the new value is stored.
        return true;
    }

    @Subscribe
    public void onMy2nStatusChange(My2nConnState generalState) {
        // The event's content is ignored; the state is read from the manager, and only when the
        // proxy setting is enabled.
        if(App.get().getSettings().isMy2nProxyEnabled()) {
            togglePreferences(App.get().getMy2nManager().isLogged());
        }
    }

    /**
     * Example: loggedIn true disables both fields, removes the login preference and adds the
     * logout one; false does the reverse.
     */
    public void togglePreferences(Boolean loggedIn) {
        // loggedIn is unboxed here, so it must not be null.
        mUserName.setEnabled(!loggedIn);
        mPassword.setEnabled(!loggedIn);

        if (loggedIn) {
            getPreferenceScreen().removePreference(mMy2nLogin);
            getPreferenceScreen().addPreference(mMy2nLogout);
        } else {
            getPreferenceScreen().removePreference(mMy2nLogout);
            getPreferenceScreen().addPreference(mMy2nLogin);
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        // Hiding changes nothing; becoming visible re-reads the login state.
        if (!hidden) {
            togglePreferences(App.get().getMy2nManager().isLogged());
        }
        super.onHiddenChanged(hidden);
    }
}
