/*
 * Settings screen for the message number parameter, built from its XML layout. Its public
 * constants hold the preference keys and the default parameter name.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class MessageNumberParameterSettingsActivity extends PreferenceActivity {
	
	public static final String DEFAULT_MESSAGENUMBERPARAMETERNAME = "MSGNUM"; 
	
	/**
	 * These keys match the screen's values only if they equal the key attributes in the layout.
	 */
	public static final String PREFERENCES_USEMESSAGENUMBERPARAMETER = "UseMessageNumberParameter";
	public static final String PREFERENCES_MESSAGENUMBERPARAMETERNAME = "MessageNumberParameterName";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.messagenumberparametertitle);
		addPreferencesFromResource(R.xml.messagenumberparametersettings);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
