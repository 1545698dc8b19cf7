/*
 * Shows the location filtering settings screen from its XML layout, with a title from string
 * resources and no logic of its own.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class LocationFilteringSettingsActivity extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.locationfiltering);
		addPreferencesFromResource(R.xml.locationfilteringsettings);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
