/*
 * Shows the SOS-button preference screen built from an XML resource, and holds the preference keys
 * and defaults for the SOS parameter name, value and type, plus the flags for showing the button
 * and using the saved last known position.
 */
package de.braranex.wiatrack.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.R;

public class SOSButtonSettingsActivity extends PreferenceActivity {
	
	/**
	 * Keys match character for character, so saved values are found only under this exact string.
	 */
	public static final String PREFERENCES_USESAVEDLASTKNOWNPOSITION = "UseSavedLastKnownPositon";
	public static final String PREFERENCES_SHOWSOSBUTTON = "ShowSOSButton";
	public static final String PREFERENCES_SOSPARAMETERNAME = "SOSParameterName";
	public static final String PREFERENCES_SOSPARAMETERVALUE = "SOSParameterValue";
	public static final String PREFERENCES_SOSPARAMETERTYPE = "SOSParameterType";

	public static final String DEFAULT_SOSPARAMETERNAME = "SOS";
	public static final String DEFAULT_SOSPARAMETERVALUE = "1";
	public static final int DEFAULT_SOSPARAMETERTYPE = 1;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sosbuttontitle);
		addPreferencesFromResource(R.xml.sosbuttonsettings);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}	
}
