/*
 * Settings screen for stored locations. Two click entries delete either the sent locations or all
 * locations through the application's database helper, then report the deleted count in a toast.
 * The screen also keeps each list preference's summary equal to its chosen entry's label. That
 * summary is set once in onCreate for DeleteLocationsAutomatically, and a shared-preference
 * listener refreshes it while the screen exists.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;

public class LocationsSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	protected WiatrackApplication mApp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.locations);
		addPreferencesFromResource(R.xml.locationssettings);
		
		mApp = (WiatrackApplication)getApplication();
		
		// Both lookups assume these keys are in the layout. Each click returns true to mark the
		// click as handled.
		Preference deleteSentPreference = findPreference("deleteAllSent");
		deleteSentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				deleteAllSent();
				return true;
			}
		});

		Preference deletePreference = findPreference("deleteAll");
		deletePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				deleteAll();
				return true;
			}
		});

		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		// Unregistered again in onDestroy.
		sp.registerOnSharedPreferenceChangeListener(this);
		
		ListPreference listPref = (ListPreference)findPreference("DeleteLocationsAutomatically");
		// The listener reacts only to changes, so the starting summary is set here. getEntry gives
		// the label of the current value, not the stored value itself.
		listPref.setSummary(listPref.getEntry());
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void deleteAllSent () {
		// The count returned by the helper fills the locations_deleted format string. For example,
		// 3 deleted rows give a toast built with 3.
		int numDeleted = mApp.getDbHelper().deleteAllSentLocations();
		Toast.makeText(this, getResources().getString(R.string.locations_deleted, numDeleted), Toast.LENGTH_LONG).show();
	}
	
	private void deleteAll () {
		int numDeleted = mApp.getDbHelper().deleteAllLocations();
		Toast.makeText(this, getResources().getString(R.string.locations_deleted, numDeleted), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key not on this screen yields null, which fails instanceof. Only list preferences
		// shown here get a new summary.
		Preference pref = findPreference(key);
	    if (pref instanceof ListPreference) {
	        ListPreference listPref = (ListPreference) pref;
	        pref.setSummary(listPref.getEntry());   
	    }
	}

}
