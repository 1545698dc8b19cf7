/*
 * Shows the accelerometer settings screen. It sets a title from a string resource and builds the
 * screen from an XML preference layout, with no logic of its own.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class AccelerometerSettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.accelerometer);
		addPreferencesFromResource(R.xml.accelerometersettings);

	}

}
