package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class ServerSettingsActivity extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.server_settings);
		addPreferencesFromResource(R.xml.serversettings);		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
}
