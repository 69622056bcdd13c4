/*
 * Base for preference fragments that keeps open preference dialogs and shown values in step with
 * visibility. When hidden, any open DialogPreference dialog is dismissed. When shown again, each
 * preference's value is read back from the app's shared preferences by its key. Both walks cover
 * the screen's top-level preferences and the children of top-level categories, one level deep
 * only.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.preference.EditTextPatternPreference;
import cz.ixnenia.android.hipmo.app.preference.SeekBarPreference;

public abstract class BasePreferenceFragment extends PreferenceFragment {

	public abstract void update(Bundle args);

	/**
	 * Dismiss all dialog
	 */
	protected void hideAllDialog() {
		// Deeper nesting, such as a category inside a category, is not visited.
		PreferenceScreen pScreen = getPreferenceScreen();
		int count = pScreen.getPreferenceCount();
		for (int i = 0; i < count; i++) {
			Preference pref = pScreen.getPreference(i);
			hideDialog(pref);

			if (pref instanceof PreferenceCategory) {
				PreferenceCategory pCat = (PreferenceCategory) pref;
				int countC = pCat.getPreferenceCount();
				for (int ii = 0; ii < countC; ii++) {
					Preference prefC = pCat.getPreference(ii);
					hideDialog(prefC);
				}
			}
		}
	}

	/**
	 * Reload preferences from shared prefs
	 */
	public void reloadValues() {
		PreferenceScreen pScreen = getPreferenceScreen();
		int count = pScreen.getPreferenceCount();
		for (int i = 0; i < count; i++) {
			Preference pref = pScreen.getPreference(i);
			reloadFromSharedPref(pref);

			if (pref instanceof PreferenceCategory) {
				PreferenceCategory pCat = (PreferenceCategory) pref;
				int countC = pCat.getPreferenceCount();
				for (int ii = 0; ii < countC; ii++) {
					Preference prefC = pCat.getPreference(ii);
					reloadFromSharedPref(prefC);
				}
			}
		}
	}

	/**
	 * Reload specific preference from shared prefs
	 */
	protected void reloadFromSharedPref(Preference pref) {
		// Načte hodnotu preference
		final String key = pref.getKey();
		// The first matching type wins, and absent keys give false, 0 or an empty string.
		// Preference types not listed here are left unchanged.
		if (pref instanceof SwitchPreference) {
			final SwitchPreference switchPreference = (SwitchPreference) pref;
			final boolean checked = App.get().getSettings().getSettings().getBoolean(key, false);
			switchPreference.setChecked(checked);
		} else if (pref instanceof SeekBarPreference) {
			final SeekBarPreference seekBarPreference = (SeekBarPreference) pref;
			seekBarPreference.setProgress(App.get().getSettings().getSettings().getInt(key, 0));
		} else if (pref instanceof EditTextPreference) {
			final EditTextPreference editTextPreference = (EditTextPreference) pref;
			editTextPreference.setText(App.get().getSettings().getSettings().getString(key, ""));
		} else if (pref instanceof EditTextPatternPreference) {
			String text = "";
			try {
				text = App.get().getSettings().getSettings().getString(key, "");
			} catch (ClassCastException e) { // value stored as integer
				text = String.valueOf(App.get().getSettings().getSettings().getInt(key, 0));
			}
			final EditTextPatternPreference editTextPatternPreference = (EditTextPatternPreference) pref;
			editTextPatternPreference.setText(text);
		} else if (pref instanceof ListPreference) {
			final ListPreference listPreference = (ListPreference) pref;
			listPreference.setValue(App.get().getSettings().getSettings().getString(key, ""));
		}
	}

	/**
	 * Only DialogPreference has a dialog; getDialog is null when none is showing, so nothing is
	 * dismissed then.
	 */
	protected void hideDialog(Preference pref) {
		if (pref instanceof DialogPreference) {
			final DialogPreference dialogPreference = (DialogPreference) pref;
			final Dialog dialog = dialogPreference.getDialog();
			if (dialog != null)
				dialog.dismiss();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Hiding closes dialogs so they do not stay over a hidden fragment; showing again reloads
		// values in case the settings changed while hidden.
		if (hidden)
			hideAllDialog();
		else
			reloadValues();
	}
}
