/*
 * Settings screen for the hodometer parameter, built from its XML layout. Its public constants
 * hold the preference keys and the default parameter name.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class HodometerParameterSettingsActivity extends PreferenceActivity {
	
	public static final String DEFAULT_HODOMETERPARAMETERNAME = "DIST"; 
	
	/**
	 * These keys match the screen's values only if they equal the key attributes in the layout.
	 */
	public static final String PREFERENCES_USEHODOMETERPARAMETER = "UseHodometerParameter";
	public static final String PREFERENCES_HODOMETERPARAMETERNAME = "HodometerParameterName";
	public static final String PREFERENCES_HODOMETERVALUE = "HodometerValue";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.hodometerparametertitle);
		addPreferencesFromResource(R.xml.hodometerparametersettings);
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
