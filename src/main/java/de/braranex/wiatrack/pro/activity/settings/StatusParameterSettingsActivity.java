package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class StatusParameterSettingsActivity extends PreferenceActivity
		 {
	
	public final static String PREFERENCES_USESTATUSPARAMETER = "UseStatusParameter";
	public final static String PREFERENCES_STATUSPARAMETERNAME = "StatusParameterName";
	public final static String PREFERENCES_STATUSPARAMETERTYPE = "StatusParameterType";
	public final static String PREFERENCES_SENDSTATUSPARAMETERONSWITCHONLY = "SendStatusParameterOnSwitchOnly";
	public final static String PREFERENCES_STATUSPARAMETERVALUES = "StatusParameterValues";
	
	public final static String DEFAULT_STATUSPARAMETERNAME = "STATUS";
	public final static String DEFAULT_STATUSPARAMETERTYPE = "1";
	public final static String DEFAULT_STATUSPARAMETERVALUES = "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.statusparametertitle);
		addPreferencesFromResource(R.xml.statusparametersettings);
		
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

}
