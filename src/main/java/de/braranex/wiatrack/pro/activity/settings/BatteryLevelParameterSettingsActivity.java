/*
 * Settings screen for the battery-level parameter, built from its XML layout. Its public constants
 * hold the preference keys and the default parameter name.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class BatteryLevelParameterSettingsActivity extends PreferenceActivity {
	
	public static final String DEFAULT_BATTERYLEVELPARAMETERNAME = "BTRY"; 

	/**
	 * These keys only line up with the screen's stored values if they equal the key attributes in
	 * the layout.
	 */
	public static final String PREFERENCES_USEBATTERYLEVELPARAMETER = "UseBatteryLevelParameter";
	public static final String PREFERENCES_BATTERYLEVELPARAMETERNAME = "BatteryLevelParameterName";
	public static final String PREFERENCES_BATTERYLEVELVALUE = "BatteryLevelValue";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.batterylevelparametertitle);
		addPreferencesFromResource(R.xml.batterylevelparametersettings);
	}

	/**
	 * Only delegates to the superclass; there is nothing to release.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
