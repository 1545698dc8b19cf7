/*
 * Settings screen for the time window that the ValidateAutostart flag controls. The "from" and
 * "to" summaries show their values only while the flag is on. The screen listens to the default
 * shared preferences from onCreate until onDestroy. It refreshes both summaries when the flag
 * changes, and only the edited summary when a single time changes.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.pro.lib.R;

public class AutostartValidationSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.autostartvalidation);
		addPreferencesFromResource(R.xml.autostartvalidationsettings);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Both summaries are filled here because the listener reports only later changes.
		refreshSummary("ValidateAutostart", "AutostartValidFrom", "08:00");
		refreshSummary("ValidateAutostart", "AutostartValidTo", "18:00");		
	}

	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();	
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Both times depend on the one flag, so a flag change must refresh both summaries.
		if ("ValidateAutostart".equals(key)) {
			refreshSummary("ValidateAutostart", "AutostartValidFrom", "08:00");
			refreshSummary("ValidateAutostart", "AutostartValidTo", "18:00");
		} else if ("AutostartValidFrom".equals(key)) {
			// The fallback here is written "8:00". It is displayed only when the key has no stored
			// value.
			refreshSummary("ValidateAutostart", "AutostartValidFrom", "8:00");
		} else if ("AutostartValidTo".equals(key)) {
			refreshSummary("ValidateAutostart", "AutostartValidTo", "18:00");
		}
	}

	/**
	 * Same rule as the daily start screen: the flag off gives an empty summary, and the flag on
	 * shows the stored time or the fallback.
	 */
	private void refreshSummary (String enableAction, String validTimeParameter, String defaultValue) {
		boolean enabled = prefs.getBoolean(enableAction, false);
		String autostartTimeValue = prefs.getString(validTimeParameter, defaultValue);

		Preference pref = findPreference(validTimeParameter); 

		if (enabled) {
			if (pref != null) {
				pref.setSummary(autostartTimeValue);
			}
		} else {
			if (pref != null) {
				pref.setSummary("");
			}
		}
	}
}
