package de.braranex.wiatrack.pro.activity.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.util.SerialUtil;

public class SettingsActivity extends de.braranex.wiatrack.bravaro.activity.SettingsActivity
						
								implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public final static String PREFERENCES_MESSAGE_LIST_FILTER = "MessageListFilter";
	public final static int MESSAGE_LIST_FILTER_ALL = 0;
	public final static int MESSAGE_LIST_FILTER_TODAY = 1;
	public final static int MESSAGE_LIST_FILTER_NOT_INITIALIZED = -1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setLicenseKeySummaryText();
		
		final Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		final ActionBar ab = getActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if("SerialNumber".equals(key)) {
			setLicenseKeySummaryText();
			refreshActivity();
		}
	}
	
	private void setLicenseKeySummaryText() {
		Preference licenseKey = findPreference("SerialNumber");
		if(licenseKey != null) {
			if(SerialUtil.hasValidLicense(this)) {
				licenseKey.setSummary(R.string.serialnumber_valid_summary);
			} else {
				String summary = getResources().getString(R.string.serialnumber_summary);
				summary = String.format(summary, getDefaultID(this));
				licenseKey.setSummary(summary);
			}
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
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean result = true;
		
		switch(id) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	

}
