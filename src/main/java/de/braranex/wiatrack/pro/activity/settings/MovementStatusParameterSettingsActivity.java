/*
 * Settings screen for the movement status parameter, built from its XML layout. Its public
 * constants hold the preference keys and the defaults for the parameter name, movement radius and
 * stop timeout.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class MovementStatusParameterSettingsActivity extends PreferenceActivity {
	
	/**
	 * Integer defaults for the MovementRadius and StopTimeout keys declared below. The name
	 * default is a String.
	 */
	public static final int DEFAULT_MOVEMENTRADIUS = 30;
	public static final int DEFAULT_STOPTIMEOUT = 60;
	public static final String DEFAULT_MOVEMENTSTATUSPARAMETERNAME = "MVMNTSTS";

	/**
	 * These keys match the screen's values only if they equal the key attributes in the layout.
	 */
	public static final String PREFERENCES_USEMOVEMENTSTATUSPARAMETER = "UseMovementStatusParameter";
	public static final String PREFERENCES_MOVEMENTSTATUSPARAMETERNAME = "MovementStatusParameterName";
	public static final String PREFERENCES_MOVEMENTRADIUS = "MovementRadius";
	public static final String PREFERENCES_STOPTIMEOUT = "StopTimeout";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.movementstatusparametertitle);
		addPreferencesFromResource(R.xml.movementstatusparametersettings);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
