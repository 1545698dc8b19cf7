/*
 * Settings screen for location-update hints. It rejects any minimum-seconds or minimum-meters
 * entry that is not a non-negative integer. Both preferences route their edits through
 * onPreferenceChange. Returning false there stops the new value from being saved, and the screen
 * reopens the entry and shows a toast.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import de.braranex.wiatrack.pro.lib.R;

public class GPSReceiverHintsSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	Preference minSecondsPref;
	Preference minMetersPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.gpsreceiverhints);
		addPreferencesFromResource(R.xml.gpsreceiversettings);
		
       minSecondsPref = getPreferenceScreen().findPreference("MinSecondsLocationUpdate");
       minMetersPref = getPreferenceScreen().findPreference("MinMetersLocationUpdate");
       
       // Only these two preferences are validated. Other entries in the layout save without
       // checks.
       minSecondsPref.setOnPreferenceChangeListener(this);
       minMetersPref.setOnPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valueIsValid = true;
		int valueInt = 0;
		
		try {
			// "10" parses, "-3" parses but fails the sign check below, and "2.5", "" or " 5"
			// throw. Any value that throws or fails the check counts as invalid.
			valueInt = Integer.parseInt((String)newValue);
		} catch (NumberFormatException e) {
			valueIsValid = false;
		}
		
		if (valueIsValid) {
			if (valueInt < 0) {
				valueIsValid = false;
			}
		}
		
		// if validation failed --> show error message and open preference with wrong entry 
		if (!valueIsValid) {
			// Finds the nested screen "locatingsettings" and simulates a click at the preference's
			// order, which reopens the editor for the rejected entry.
			PreferenceScreen screen = (PreferenceScreen)findPreference("locatingsettings");
			int pos = findPreference(preference.getKey()).getOrder();
			screen.onItemClick(null, null, pos, 0);
			Toast.makeText(this.getApplicationContext(), "Invalid value. Please enter a valid value.", Toast.LENGTH_LONG).show();
		}
		
		return valueIsValid;
	}
}
