package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class ParametersSettingsActivity extends PreferenceActivity
		 {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.parameterstitle);
		addPreferencesFromResource(R.xml.parameterssettings);
		
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

}
