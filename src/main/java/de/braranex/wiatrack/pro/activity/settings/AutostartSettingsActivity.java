/*
 * Settings screen for daily start and stop times. Each time preference's summary shows its value
 * only while its enable flag is on. Any change to a flag or a time re-arms the matching alarm
 * through BootUpReceiver. The listener is registered on the default shared preferences in onCreate
 * and removed in onDestroy, so alarms are re-armed from here only while the screen exists.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.receiver.BootUpReceiver;

public class AutostartSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.autostart);
		addPreferencesFromResource(R.xml.autostartsettings);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
		// The listener fires only on later changes, so the summaries are filled once here.
		refreshSummary("EnableDailyStart", "DailyStart", "08:00");
		refreshSummary("EnableDailyStop", "DailyStop", "18:00");
	}

	@Override
	protected void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change to either the flag or the time refreshes that pair's summary and its alarm.
		// Keys from the other pair are handled separately.
		if ("EnableDailyStart".equals(key) || "DailyStart".equals(key)) {
			refreshSummary("EnableDailyStart", "DailyStart", "08:00");
			BootUpReceiver.setAlarmIfEnabled(getApplicationContext(), prefs, "EnableDailyStart", "DailyStart");
		} else if ("EnableDailyStop".equals(key) || "DailyStop".equals(key)) {
			refreshSummary("EnableDailyStop", "DailyStop", "18:00");
			BootUpReceiver.setAlarmIfEnabled(getApplicationContext(), prefs, "EnableDailyStop", "DailyStop");
		}
	}

	/**
	 * When the flag is off, the summary is cleared even if a time is stored. For example,
	 * EnableDailyStart false with DailyStart "09:30" shows an empty summary.
	 */
	private void refreshSummary (String enableAction, String autostartTime, String defaultAutostartTime) {
		boolean enabled = prefs.getBoolean(enableAction, false);
		String autostartTimeValue = prefs.getString(autostartTime, defaultAutostartTime);

		// The null checks cover a key that is absent from the loaded layout.
		Preference pref = findPreference(autostartTime); 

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
