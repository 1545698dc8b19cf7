package de.braranex.wiatrack.pro.activity.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.braranex.wiatrack.pro.lib.R;

public class RemoteControlSettingsActivity extends PreferenceActivity 
			implements SharedPreferences.OnSharedPreferenceChangeListener, 
			   			Preference.OnPreferenceChangeListener {

	private SharedPreferences prefs;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.remotecontrol);
		addPreferencesFromResource(R.xml.remotecontrolsettings);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		final boolean remoteControlAllowed = prefs.getBoolean("RemoteControl", false);
		enableDisableAllowedNumbers(remoteControlAllowed);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if("RemoteControl".equals(key)) {
			final boolean remoteControlAllowed = prefs.getBoolean("RemoteControl", false);
			enableDisableAllowedNumbers(remoteControlAllowed);
			refreshActivity();
		}
	}

	private void enableDisableAllowedNumbers(boolean remoteControlAllowed) {
		final Preference allowedNumbers = findPreference("AllowedNumbers");
		if(allowedNumbers != null) {
			allowedNumbers.setEnabled(remoteControlAllowed);
			allowedNumbers.setOnPreferenceChangeListener(this);
		}
	}

	private void refreshActivity() {
		final Intent intent = getIntent();
		overridePendingTransition(0,0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean result = true;
		String key = preference.getKey();
		if("AllowedNumbers".equalsIgnoreCase(key)) {
			try{
				// matching against an empty number only checks that the pattern compiles
				String numberPattern = (String)newValue;
				String dummyMobileNumber = "";
				dummyMobileNumber.matches(numberPattern);
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), "Invalid pattern", Toast.LENGTH_LONG).show();
				result = false;
			}
		}
		return result;
	}
	

}
