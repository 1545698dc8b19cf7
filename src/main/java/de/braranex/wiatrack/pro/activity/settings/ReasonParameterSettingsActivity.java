package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class ReasonParameterSettingsActivity extends PreferenceActivity
		 {
	
	public final static String PREFERENCES_USEREASONPARAMETER = "UseReasonParameter";
	public final static String PREFERENCES_REASONPARAMETERNAME = "ReasonParameterName";
	
	public final static String DEFAULT_REASONPARAMETERNAME = "REASON";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.reasonparametertitle);
		addPreferencesFromResource(R.xml.reasonparametersettings);
		
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

}
