/*
 * Settings screen for the camera, built from its XML layout. The public constants hold the camera
 * preference keys and a default period stored as a String.
 */
package de.braranex.wiatrack.pro.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.braranex.wiatrack.pro.lib.R;

public class CameraSettingsActivity extends PreferenceActivity {
	
	/**
	 * Kept as a String so it can serve directly as a getString default for the period key.
	 */
	public static final String DEFAULT_CAMERA_PERIOD = "5";
	
	/**
	 * These keys only reach the values saved by this screen if they match the key attributes in
	 * the layout.
	 */
	public static final String PREFERENCES_CAMERA_FACING = "CameraFacing";
	public static final String PREFERENCES_CAMERA_AUTOFOCUS = "CameraAutofocus";
	public static final String PREFERENCES_CAMERA_TAKE_PICTURES_AUTOMATICALLY = "CameraTakePicturesAutomatically";
	public static final String PREFERENCES_CAMERA_TAKE_FOTOS_ON_DEMAND = "CameraTakePhotosOnDemand";
	public static final String PREFERENCES_CAMERA_PERIOD = "CameraPeriod";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.camera);
		addPreferencesFromResource(R.xml.camerasettings);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
