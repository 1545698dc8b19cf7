/*
 * Shows the settings screen built from an XML resource, and serves as the shared table of
 * preference key names, default values and option codes. Its static helpers work without an
 * instance: one writes a single string preference, one builds a device identifier through a chain
 * of fallbacks, and one decides from the stored policy and the current Wi-Fi state whether update
 * checks should run, calling the Wi-Fi check itself. The settings field is set in onCreate and
 * read again in onDestroy, so onCreate must run first.
 */
package de.braranex.wiatrack.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;

/**
 * Settings form
 *
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Default for the unit password, kept as a non-empty string.
	 */
	public static final String DEFAULT_UNITPASSWORD = "NA";
	/**
	 * Default server hosts below are plain strings, some numeric and some host names, so code that
	 * connects must accept both forms.
	 */
	public static final String DEFAULT_BRAVARO_SERVER_IP = "193.193.165.165";
	/**
	 * Ports are ints, unlike the string hosts; each server family has its own default.
	 */
	public static final int DEFAULT_BRAVARO_SERVER_PORT = 20163;	
	public static final int DEFAULT_BRAVARO_SERVER_IPS_PORT = 20332;
	public static final int DEFAULT_BRAVARO_SERVER_WIATRACK_PORT = 20337;
	public static final int DEFAULT_BRAVARO_SERVER_WIATRACK_PRO_PORT = 20385;
	public static final int DEFAULT_GPSGATE_SERVER_PORT = 30175;
	public static final int DEFAULT_AREALCONTROL_SERVER_PORT = 21543;
	public static final int DEFAULT_TRACCAR_SERVER_PORT = 5005;

	/**
	 * Default sampling thresholds; the existing getters below return the seconds and meters values
	 * unchanged.
	 */
	public static final int DEFAULT_MEASURE_EVERY_SECONDS = 5;
	public static final int DEFAULT_MEASURE_EVERY_METERS = 20;
	public static final int DEFAULT_MEASURE_EVERY_DEGREES = 12;	
	public static final int DEFAULT_SEND_EVERY = 60;
	public static final int DEFAULT_DEFAULT_SATELLITES = 7;
	public static final int DEFAULT_MAXACCURACY = 35;
	/**
	 * MINSPEED, DEFAULT_SPEED and MAXSPEED hold 3, 50 and 300, so the default lies between the
	 * minimum and the maximum.
	 */
	public static final int DEFAULT_MINSPEED = 3;
	public static final int DEFAULT_DEFAULT_SPEED = 50;
	public static final int DEFAULT_MAXSPEED = 300;
	
	public static final int DEFAULT_MINSATELLITES = 4;
	public static final String DEFAULT_TRACCAR_SERVER_IP = "demo.traccar.org";
	public static final String DEFAULT_GPSGATE_SERVER_IP = "online.gpsgate.com";
	public static final String DEFAULT_AREALCONTROL_SERVER_IP = "217.91.45.213";

	/**
	 * Template holding the tokens %LAT% and %LON%, where the coordinate values are meant to go.
	 */
	public static final String DEFAULT_LOCATIONRESPONSE = "http://maps.google.com/maps?q=%LAT%+%LON%&z=17";
	
	// Accelerometer
	public static final float DEFAULT_ACCELEROMETER_THRESHOLD = 1.2F;
	/**
	 * Paired with the key PREFERENCES_ACCELEROMETER_GAP, whose stored name is
	 * "AccelerometerTimeout".
	 */
	public static final int   DEFAULT_ACCELEROMETER_GAP = 30;

	// Hodometer parameter name
	public static final String DEFAULT_HODOMETERPARAMETERNAME = "DIST";
	
	/**
	 * A string sentinel, so it has to be compared with stored string values through equals, not
	 * numerically.
	 */
	public static final String NOT_INITIALIZED = "-1";
	/**
	 * 300 seconds is 5 minutes; the AGPS reload default of 420 seconds is 7 minutes.
	 */
	public static final int DEFAULT_RESTART_AFTER_SECONDS = 300;
	public static final int DEFAULT_RELOAD_AGPS_AFTER_SECONDS = 420;

	// Location provider
    public static final String DEFAULT_LOCATIONPROVIDER = "gps";
    
    //Minimum seconds and meters to receive location update
    public static final int DEFAULT_MIN_METERS_LOCATION_UPDATE = 1;
    public static final int DEFAULT_MIN_SECONDS_LOCATION_UPDATE = 1;
    
    // Others
	public static final String DEFAULT_PROTOCOL = "1";
	
	// Values
	public static final String LOCATIONPROVIDER_NETWORK = "network";
	public static final String LOCATIONPROVIDER_GPS_AND_NETWORK = "gpsandnetwork";
	/**
	 * "gps" and "network" are the same strings as the platform provider names
	 * LocationManager.GPS_PROVIDER and NETWORK_PROVIDER, and "fused" matches FUSED_PROVIDER, so
	 * they can be passed to LocationManager directly; "gpsandnetwork" is not a platform provider
	 * and needs its own handling.
	 */
	public static final String LOCATIONPROVIDER_GPS = "gps";
	public static final String LOCATIONPROVIDER_FUSED = "fused";

	/**
	 * Log tag used by onDestroy.
	 */
	public static final String TAG = "SettingsActivity";
	
	// Names for general settings for this application
	public static final String WIATRACK_PREFS = "WiaTrackPrefs";
	
	// Names for connected navigation
	public static final String PREFERENCES_NAVIGATION = "ConnectedNavigation";

	// Names for application settings
	public static final String PREFERENCES = "Prefs";	
	/**
	 * Every PREFERENCES_* string is a SharedPreferences key; changing one makes values already
	 * saved under the old key unreachable through it.
	 */
	public static final String PREFERENCES_ID = "Id";
	public static final String PREFERENCES_PASSWORD = "Password";
	public static final String PREFERENCES_UNITPASSWORD = "UnitPassword";
	public static final String PREFERENCES_SERIALNUMBER = "SerialNumber";
	public static final String PREFERENCES_SERVICEFILESDIR = "ServiceFilesDir";
	
	/**
	 * Keys for the start and stop triggers on power and dock connection.
	 */
	public static final String PREFERENCES_STARTSERVICEONAPPSTARTUP = "StartOnAppStartUp";
	public static final String PREFERENCES_STOPONPOWERDISCONNECTED = "StopOnPowerDisconnected";
	public static final String PREFERENCES_STOPONDOCKDISCONNECTED = "StopOnDockDisconnected";
	public static final String PREFERENCES_STARTONPOWERCONNECTED = "StartOnPowerConnected";
	public static final String PREFERENCES_STARTONDOCKCONNECTED = "StartOnDockConnected";
	
	public static final String PREFERENCES_ALLOWEDNUMBERS = "AllowedNumbers";
	
	public static final String PREFERENCES_REPLACETIME = "ReplaceTime";
	public static final String PREFERENCES_AUTOSTART = "Autostart";
	
	/**
	 * Keys for the autostart time window and for whether that window is checked.
	 */
	public static final String PREFERENCES_AUTOSTARTVALIDFROM = "AutostartValidFrom";
	public static final String PREFERENCES_AUTOSTARTVALIDTO = "AutostartValidTo";
	public static final String PREFERENCES_VALIDATEAUTOSTART = "ValidateAutostart";
	
	public static final String PREFERENCES_REMOTECONTROL = "RemoteControl";
	
	public static final String PREFERENCES_CHECKFORUPDATES = "CheckForUpdates";
	public static final String PREFERENCES_WRITELOG = "WriteLog";
	public static final String PREFERENCES_SERVER = "Server";
	public static final String PREFERENCES_PROTOCOL = "Protocol";
	public static final String PREFERENCES_PORT = "Port";
	/**
	 * These keys pair with the DEFAULT_MEASURE_EVERY_* and DEFAULT_SEND_EVERY constants above.
	 */
	public static final String PREFERENCES_MEASUREEVERYSECONDS = "MeasureEverySeconds";
	public static final String PREFERENCES_MEASUREEVERYMETERS = "MeasureEveryMeters";
	public static final String PREFERENCES_MEASUREEVERYDEGREES = "MeasureEveryDegrees";
	public static final String PREFERENCES_SENDEVERY = "SendEvery";
	public static final String PREFERENCES_FILTERLOCATIONS = "FilterLocations";
	public static final String PREFERENCES_MINMETERS_LOCATIONUPDATE = "MinMetersLocationUpdate";
	public static final String PREFERENCES_MINSECONDS_LOCATIONUPDATE = "MinSecondsLocationUpdate";
	public static final String PREFERENCES_MINSATELLITES = "MinSatellites";
	public static final String PREFERENCES_DEFAULTSATELLITES = "DefaultSatellites";
	public static final String PREFERENCES_MINSPEED = "MinSpeed";
	public static final String PREFERENCES_DEFAULTSPEED = "DefaultSpeed";
	public static final String PREFERENCES_MAXSPEED = "MaxSpeed";
	public static final String PREFERENCES_MAXACCURACY = "MaxAccuracy";
	/**
	 * These keys pair with DEFAULT_RESTART_AFTER_SECONDS and DEFAULT_RELOAD_AGPS_AFTER_SECONDS.
	 */
	public static final String PREFERENCES_RESTART_AFTER_SECONDS = "RestartAfterSeconds";
	public static final String PREFERENCES_RELOAD_AGPS_AFTER_SECONDS = "ReloadAGPSAfterSeconds";
	
	public static final String PREFERENCES_DAILYSTART = "DailyStart";
	public static final String PREFERENCES_DAILYSTOP = "DailyStop";
	public static final String PREFERENCES_ENABLEDAILYSTART = "EnableDailyStart";
	// Hodometer
	public static final String PREFERENCES_USEHODOMETERPARAMETER = "UseHodometerParameter";
	/**
	 * Hodometer value and parameter-name keys; the name defaults to
	 * DEFAULT_HODOMETERPARAMETERNAME.
	 */
	public static final String PREFERENCES_HODOMETERVALUE = "HodometerValue";
	public static final String PREFERENCES_HODOMETERPARAMETERNAME = "HodometerParameterName";
	
	public static final String PREFERENCES_ENABLEDAILYSTOP = "EnableDailyStop";
	public static final String PREFERENCES_SAVETRACKTOFILE = "SaveTracksToFiles";
	public static final String PREFERENCES_TRACKFILESDIR = "TrackFilesDir";

	public static final String PREFERENCES_USEDBFORLOCATIONS = "UseDBForLocations";
	public static final String PREFERENCES_RESENDRECENTLOCATION = "ResendRecentLocation";
	public static final String PREFERENCES_SENDOLDLOCATIONS = "SendOldLocations";
	
	// Values
	public static final int ALWAYS = 1;
	/**
	 * isCheckForUpdates compares the stored value, parsed to an int, against these codes: 1
	 * always, 0 never, 2 only on Wi-Fi.
	 */
	public static final int NEVER = 0;
	public static final int ON_WLAN_ONLY = 2;

	// Time offset
	public static final String PREFERENCES_TIMEOFFSET = "Timeoffset";

	// Delete our old locations automatically
	public static final String PREFERENCES_DELETELOCATIONSAUTOMATICALLY = "DeleteLocationsAutomatically";
	
	// Delete location log at application start
	public static final String PREFERENCES_DELETELOGONAPPSTART = "DeleteLogOnAppStart";

	// Accelerometer
	public static final String PREFERENCES_ACCELEROMETER_THRESHOLD = "AccelerometerThreshold";
	/**
	 * The constant name says GAP but the stored key is "AccelerometerTimeout"; any reader of the
	 * stored value must use this string.
	 */
	public static final String PREFERENCES_ACCELEROMETER_GAP = "AccelerometerTimeout";
	public static final String PREFERENCES_ACCELEROMETER_ENABLED = "AccelerometerEnabled";
	
	public static final String PREFERENCES_LOCATIONPROVIDER = "LocationProvider";
	
	// The location response preference
	public static final String PREFERENCES_LOCATIONRESPONSE = "LocationResponse";
	
	// Protocols
	public static final String PROTOCOL_WIATRACK = "1";
	/**
	 * PROTOCOL_WIATRACK has the same value "1" as DEFAULT_PROTOCOL, so the default protocol is
	 * this one.
	 */
	public static final String PROTOCOL_WIATRACK_PRO = "2";
	
	// Navigation modes
	public static final String GOOGLE_MAPS = "1";
	public static final String YANDEX_KARTY = "2";
	public static final String YANDEX_KARTY_ONLINE = "3";
	public static final String SHTURMANN = "4";
	public static final String GOOGLE_NAVIGATION = "6";
	public static final String CITYGUIDE = "5";
	public static final String SYGIC = "7";
	public static final String YANDEX_NAVIGATOR = "8";
	public static final String AREALPILOT_NAVI = "10";
	/**
	 * Navigation modes are digit strings compared as text; NONE is "0" and GENERIC is "100",
	 * outside the run of the other codes.
	 */
	public static final String NONE = "0";
	public static final String GENERIC = "100";
	
	// This method returns default measure every seconds
	public static int getDefaultMeasureEverySeconds()
	{
		return DEFAULT_MEASURE_EVERY_SECONDS;
	}

	// This method returns default measure every meters
	public static int getDefaultMeasureEveryMeters()
	{
		return DEFAULT_MEASURE_EVERY_METERS;
	}
	
	// This method returns default send every seconds
	public static int getDefaultSendEvery()
	{
		return DEFAULT_SEND_EVERY;
	}	
	
	/**
	 * The cast throws ClassCastException if the running Application is not a WiatrackApplication.
	 */
	protected WiatrackApplication app;
	
	/**
	 * Set in onCreate and read in onDestroy, so it is null until onCreate has run.
	 */
	SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		addPreferencesFromResource(R.xml.settings);

		app = (WiatrackApplication) getApplication();
		// The application context is used so the preferences object does not tie itself to this
		// activity's lifetime.
		settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Falls back to "Not set" when no server has been stored yet.
		Log.d(TAG, "Server is: " + settings.getString(PREFERENCES_SERVER, "Not set"));
	}
	
	// A method to save one string variable to preferences
	public static void saveStringSetting(SharedPreferences settings, String preferenceName, String fieldValue)
	{
		// Each call opens its own editor, so several keys written this way are committed one by
		// one rather than together.
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(preferenceName, fieldValue);
		// commit writes synchronously before returning, so a read straight afterwards sees the new
		// value; its boolean result is not checked here.
		editor.commit();		
	}

	// A method to return default ID value
	public static String getDefaultID(Context context)
	{
		// Get a phone id
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		// Get a device id. If not possible, reset it to the default one
		String ownDeviceID = tm.getDeviceId();
		// Fallback order is the telephony device id, then the Android ID, then a fixed constant,
		// so the method does not return null.
		if(ownDeviceID==null)
		{
			// Try to get Android ID. If not possible, set it to constant value
			ownDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			// Used only when both system sources return null; every device in that case gets the
			// same id.
			if(ownDeviceID==null)
				ownDeviceID = "123456789012345";
		}
	
		// Example: a device with no telephony id but an Android ID returns that Android ID string.
		return ownDeviceID;
	}

	/*
	 * Return true if the Update checks are to be run (always, or only when on WiFi)
	 */
	public static boolean isCheckForUpdates(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// When nothing is stored the default "2" applies, which is ON_WLAN_ONLY.
		String savedPreference=  preferences.getString(SettingsActivity.PREFERENCES_CHECKFORUPDATES, "2");
		// The stored value must be a decimal integer string, otherwise Integer.parseInt throws
		// NumberFormatException.
		int checkForUpdates = Integer.parseInt(savedPreference);
		
		// Worked cases: "1" returns true at once, "2" returns true only while Wi-Fi is connected,
		// and "0" or any other number falls through to false.
		if(checkForUpdates == SettingsActivity.ALWAYS)
			return true;
		// The Wi-Fi check is only made when the policy is ON_WLAN_ONLY, because && short-circuits.
		if(checkForUpdates == SettingsActivity.ON_WLAN_ONLY && isConnectedOnWiFi(context))
			return true;
		
		return false;
	}
    
    /*
     * Returns true if we connected to some Wireless LAN
     */
    public static boolean isConnectedOnWiFi(Context context) {    	
    	ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// getNetworkInfo can return null, for example on a device without Wi-Fi, which the null
    	// check below covers.
    	NetworkInfo networkWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    	// Being connected is required, not just available, so Wi-Fi that is on but not associated
    	// gives false.
    	if (networkWifi != null && networkWifi.isConnected()) {
    		return true;
    	}

    	return false;     	
    }	

}
