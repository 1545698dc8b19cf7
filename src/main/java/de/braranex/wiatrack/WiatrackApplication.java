/*
 * Sets up and holds app-wide state for a location-tracking app, and controls the start and stop of
 * its background service. On creation, init() marks the first start with a lock file, then loads
 * and adjusts shared preferences, reads an optional key=value config file from external storage,
 * and opens a log file if logging is enabled. The protocol, the service connection and the service
 * listeners are static, so every instance shares them. setBackgroundService() is the point where a
 * bound or stopped service is passed on to the protocol and announced to the listeners. Subclasses
 * supply the service action name and the activity classes used for notifications.
 */
package de.braranex.wiatrack;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.preferences.WiatrackPreference;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;
import de.braranex.wiatrack.util.SerialUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class WiatrackApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Fixed pause of 3000 ms, exposed through getMillisToSleep().
	 */
	public static final long SLEEPFORMILLIS = 3000;

	public static final  String CONFIG_FILE_NAME = "wiatrack.cfg";
	public static final String LOG_FILE_NAME = "log.txt";
	public static final String DEFAULT_SERVICEFILESDIR = ".wiatrack";
	public static final String DEFAULT_TRACKFILESDIR = "wiatrack";
	/**
	 * parseConfigLine lowercases every key it reads, so these key names must stay lowercase to be
	 * found in configHash.
	 */
	public static final String CONFIG_USEMOCKLOCATIONS = "usemocklocations";
	public static final String CONFIG_WRITELOG = "writelog";
	public static final String CONFIG_PASSWORD = "password";

	private static final String DEFAULT_EMAILADDRESS = "info@vendor.example";


	// Must be over-ridden in derived classes to return the full name of the service.

	public abstract String getServiceFullName();
	protected WiatrackLocationListener locationListener;


	  /* must be over-ridden in derived classes */
    public abstract Class<?> getMainMenuActivityClass();

    /* must be over-ridden in derived classes */
    public abstract Class<?> getTrackingActivityClass();

    /* must be over-ridden in derived classes */
    public abstract Class<?> getSettingsActivityClass();


    public static final String TAG = "Wiatrack";

	/**
	 * Possible values of connectionStatus; they are mutable statics, not constants.
	 */
	public static int STATUS_UNKNOWN = 0;
	public static int STATUS_CONNECTED = 1;
	public static int STATUS_UNKNOWNHOST = 2;
	public static int STATUS_ERROR = 3;

	private long positionSentAt;

	/**
	 * Log output stream; it stays null while external storage is unavailable or logging is off,
	 * and writeToLog opens it on demand.
	 */
	FileOutputStream fos_log;

	/**
	 * The true set here is replaced by the WriteLog preference (default false) in initPreferences,
	 * before openLogFile runs.
	 */
	protected boolean writeLog = true;


	/**
	 * Static, so setBackgroundService, which is itself static, can register the service with it.
	 */
	private static Protocol protocol = null;

	/**
	 * A copy-on-write list lets notifyServiceListeners iterate while listeners add or remove
	 * themselves during a callback.
	 */
	private static CopyOnWriteArrayList<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();

    /** Callbacks for service binding */
	private static ServiceConnection mConnection = new ServiceConnection()  {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected()" );
			// The cast requires that the binder comes from BackgroundService in the same process;
			// any other binder throws ClassCastException.
			BackgroundService serviceTemp = ((BackgroundService.LocalBinder)service).getService();
			setBackgroundService(serviceTemp);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected()" );
			setBackgroundService(null);
		}

	};

	/**
	 * Starts as STATUS_UNKNOWN; the class only stores it and leaves updates to callers of
	 * setConnectionStatus.
	 */
	private int connectionStatus = STATUS_UNKNOWN;

	/**
	 * Lowercased key/value pairs from the config file, or null when there is no file, no usable
	 * line, or a read error.
	 */
	private Hashtable<String, String> configHash = null;

	private boolean useMockLocations = false;

	protected SharedPreferences preferences = null;



	@Override
	public void onCreate()
	{
		super.onCreate();
		init();
	}


    /**
     * The order matters: preferences must exist before openLogFile reads DeleteLogOnAppStart, and
     * writeLog must be set from them before the log file is opened.
     */
    protected void init()
    {
        Log.d(TAG,  "WiatrackApplication.init() 0");

        // The lock file is written only when it is absent, so isFirstStart is true until the first
        // init completes that write.
        if (isFirstStart(getApplicationContext()))
        {
            SerialUtil.writeLockFile(getApplicationContext());
        }

    	initPreferences();
    	preferences.registerOnSharedPreferenceChangeListener(this);

    	// check config for some global flags
    	configHash = readConfigFromFile();
    	// Only the use-mock-locations flag is applied here; other keys stay in configHash and are
    	// not used by this class.
    	if (configHash != null)
    	{
    		// apply UseMockLocations
			String useMockLocationsValue = configHash.get(CONFIG_USEMOCKLOCATIONS);
			if (useMockLocationsValue != null && "true".equals(useMockLocationsValue.toLowerCase(Locale.US)))
			{
				setUseMockLocations(true);
			}
    	}

    	// The log is opened eagerly only if logging is on and no stream exists yet; otherwise
    	// writeToLog opens it later.
    	if (writeLog && (fos_log == null))
    		openLogFile();

    	locationListener = createLocationListener();
    }


    /**
     * Reads the default shared preferences and forces certain values in them; init calls it before
     * any preference lookup.
     */
    protected void initPreferences()
    {

        WiatrackPreference.initPreferenceList(this);
    	// UseDBForLocations and the two directory keys are overwritten on each init, so edits made
    	// to them elsewhere do not survive a restart; each edit is committed synchronously.
    	preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    	// always save locations in database
    	preferences.edit().putBoolean("UseDBForLocations", true).commit();
    	// always use the default directories
    	preferences.edit().putString("ServiceFilesDir", getDefaultServiceFilesDir()).commit();
    	preferences.edit().putString("TrackFilesDir", getDefaultTrackFilesDir()).commit();

    	final String ID = "Id";
    	String id = preferences.getString(ID, "");
    	// A device ID is generated only when Id is missing or empty, so an existing ID is kept
    	// across starts.
    	if ("".equals(id))
    	{
    		String deviceId = SettingsActivity.getDefaultID(this);
    		SettingsActivity.saveStringSetting(preferences, ID, deviceId);
    	}

    	writeLog = preferences.getBoolean("WriteLog", false);
    }

	/**
	 * Returns false whatever time is passed in.
	 */
	public boolean isTrialPeriodExpired(long time)
    {
		return false;
	}

	/**
	 * Does nothing while writeLog is false. Each entry is timestamped and mirrored to logcat, and
	 * the stream is flushed after every write so entries survive a crash.
	 */
	public void writeToLog(String text)
	{
		if (writeLog)
		{
			try {
				if (fos_log == null)
					openLogFile();
				// The pattern gives an eight-digit day, a space and a 24-hour time; the entry is
				// that stamp, "> ", the text and a newline, in the default charset.
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd HH:mm:ss");
				String stringToWrite = formatter.format(new Date(System.currentTimeMillis())) + "> " + text + "\n";
				Log.d(TAG,  "Writing to log file:" + stringToWrite); // also print it to logcat
				// The stream can still be null after openLogFile when external storage is missing;
				// the entry then goes only to logcat.
				if (fos_log != null)
				{
					fos_log.write(stringToWrite.getBytes());
					fos_log.flush();
				}
				else
				{
					Log.e(TAG, "fos_log not initialized. SD card not ready?");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds <external storage>/<service files dir>/log.txt, creating the directory first; any
	 * exception is printed and leaves fos_log unchanged.
	 */
	protected void openLogFile() {

		// write log
    	if (writeLog)
        {
    		try
    		{
    	        File extStorageDir = Environment.getExternalStorageDirectory();
                if (extStorageDir == null)
                {
                    Log.d(TAG, "extStorageDir == null");
                }
                else
                {
                    String fullWiaTrackDirPath = extStorageDir.getAbsolutePath() + "/" + getServiceFilesDirectory();
                    // create WiaTrack directory if necessary
                    File wiaTrackDir = new File(fullWiaTrackDirPath);
                    // mkdirs is tried when the path is missing or is not a directory; its result
                    // is not checked, so a failure shows up as an exception when the stream is
                    // opened.
                    if (!wiaTrackDir.exists() || !wiaTrackDir.isDirectory())
                    {
                        wiaTrackDir.mkdirs();
                    }

                    // Append is the inverse of DeleteLogOnAppStart: with the default of true the
                    // log is truncated on each open.
                    boolean append = preferences.getBoolean("DeleteLogOnAppStart", true) ? false : true;
                    fos_log = new FileOutputStream(new File(fullWiaTrackDirPath + "/" + LOG_FILE_NAME), append);
                }
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
        }
	}

	/**
	 * Reads <external storage>/<service files dir>/wiatrack.cfg one line at a time through
	 * parseConfigLine.
	 */
	private Hashtable<String, String> readConfigFromFile() {
		Hashtable<String, String> configHash = null;
		InputStream fIn;
		String[] configLineVector;
		File predefinedConfigFile;
        // If the file does not exist the method returns null without opening anything.
        predefinedConfigFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getServiceFilesDirectory() + "/" + CONFIG_FILE_NAME);
        if (predefinedConfigFile.exists())
        {
            // Config file seems to exist.
            try {
                fIn = new FileInputStream(predefinedConfigFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fIn));
            	String configLine;
            	while ((configLine = reader.readLine()) != null)
            	{
            		configLineVector = parseConfigLine(configLine);
            		if (configLineVector != null)
            		{
                		// The table is created only on the first usable line, so a file of
                		// comments and blank lines yields null rather than an empty table.
                		if (configHash == null)
                			configHash = new Hashtable<String, String>();
        				// A key that appears again replaces the earlier value, so the last
        				// occurrence wins.
        				configHash.put(configLineVector[0], configLineVector[1]);
            		}
            	}
            	reader.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// On a read error any pairs already parsed are dropped and null is returned.
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

        }
		return configHash;
	}

	/***
	 * Parses a line from the configfile.
	 * general format will be
	 * [parameter] = [value]
	 * space character around '=' is ignored.
	 * comments start with the '#' character.
	 * lines starting with a '#' character are thus completely ignored.
	 * @param configLine a line of config file
	 * @return String[2] array, containing parameter and value, or null when no line or in case of errors
	 */
	public static String[] parseConfigLine(String configLine)
	{
		String [] parts = {"", ""};
		// determine comment marker
		int commentBegin = configLine.indexOf('#');
		// if comment found
		if (commentBegin != -1)
		{
			// cut comment off
			configLine = configLine.substring(0, commentBegin);
		}
		// if configLine still valid
		if ((configLine != null) && (configLine.length() > 0))
		{
			// configLine must be non-null, since indexOf runs before the null check. Example:
			// "UseMockLocations = True # x" is cut to "UseMockLocations = True " and gives
			// {"usemocklocations", "true"}; "a=b=c" gives null.
			parts = configLine.split("=");
			// Both key and value are lowercased, so values are case-insensitive as well; "=v"
			// gives an empty key.
			if (parts.length == 2)
			{
				parts[0] = parts[0].trim().toLowerCase(Locale.US);
				parts[1] = parts[1].trim().toLowerCase(Locale.US);
			}
			else if (parts.length == 1)
			{
				// Covers "key" and "key=", since split drops trailing empty strings; both give
				// {"key", ""}. A line of spaces also lands here and gives {"", ""}.
				String[] partsNew = {"", ""};
				partsNew[0] = parts[0].trim().toLowerCase(Locale.US);
				partsNew[1] = "";
				parts = partsNew;
			}
			else
				// error, return
				parts = null;
		}
		else
			// return nothing
			parts = null;
		return parts;
	}

	// Getters/Setters


    /**
     * @param useMockLocations the useMockLocations to set
     */
    public void setUseMockLocations(boolean useMockLocations) {
        this.useMockLocations = useMockLocations;
    }

    /**
     * @return the useMockLocations
     */
    public boolean isUseMockLocations() {
        return useMockLocations;
    }

	/**
	 * @return the connectionStatus
	 */
	public int getConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * @param connectionStatus the connectionStatus to set
	 */
	public void setConnectionStatus(int connectionStatus) {
		this.connectionStatus = connectionStatus;
	}


	/**
	 * @return the positionSentAt
	 */
	public long getPositionSentAt() {
		return positionSentAt;
	}


	/**
	 * @param positionSentAt the positionSentAt to set
	 */
	public void setPositionSentAt(long positionSentAt) {
		this.positionSentAt = positionSentAt;

		Log.d(TAG, "Setting positionSentAt=" + positionSentAt);
	}

	/**
	 * @param protocol the protocol to set
	 */
	public void setProtocol(Protocol protocol) {
		// Sets the shared static field, so the change is seen by every instance.
		WiatrackApplication.protocol = protocol;
	}


	/**
	 * @return the protocol
	 */
	public Protocol getProtocol() {
		return protocol;
	}


	/**
	 * @param mConnection the mConnection to set
	 */
	public void setServiceConnection(ServiceConnection mConnection) {
		// Replaces the shared connection; the callbacks defined above are then no longer used.
		WiatrackApplication.mConnection = mConnection;
	}


	/**
	 * @return the mConnection
	 */
	public ServiceConnection getServiceConnection() {
		return mConnection;
	}


	/**
	 * @param service the background service to set
	 */
	public static void setBackgroundService(BackgroundService service) {
		// Called both from the connection callbacks and from stopService. A null service tells
		// listeners that the service stopped, a non-null one that it started; the protocol
		// listener is added only if a protocol is already set.
		Log.d(TAG,  "Background service has been set: " + service);
		if (protocol != null)
			protocol.addProtocolEventListener(service);

		notifyServiceListeners(service != null);
	}


	/**
	 * @return the running background service
	 */
	public BackgroundService getBackgroundService() {
		// Reads the instance held statically by BackgroundService, not a value stored here.
		return BackgroundService.getServiceObject();
	}

	public void startService()
	{
	    // The start request and its log writes run on a new thread so the caller is not blocked by
	    // file I/O; the method returns before the service has started.
	    Thread t = new Thread() {
	        public void run() {
					String methodName = "WiatrackApplication.startService().run()";
					writeToLog(methodName + " 0");
					Intent serviceIntent = new Intent();
					serviceIntent.setAction(getServiceFullName());
					// The package is set so the action resolves only to this app's service.
					serviceIntent.setPackage(getPackageName());
					startService(serviceIntent);
					writeToLog(methodName + " 100");
	        }
	    };

	    t.start();
		Log.d(getClass().getSimpleName(), "startService()");
	}

	public void stopService()
	{
		// The service is detached from the protocol before the stop request so it receives no more
		// protocol events.
		if (protocol != null)
		{
			if (getBackgroundService() != null)
				protocol.removeProtocolEventListener(getBackgroundService());
		}

			Log.d(TAG, "mConnection=" + mConnection);
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(getServiceFullName());
			serviceIntent.setPackage(getPackageName());
			stopService(serviceIntent);

        // Listeners are told at once that the service stopped, without waiting for the disconnect
        // callback.
        setBackgroundService(null);

		Log.d(getClass().getSimpleName(), "stopService()");
	}

	public long getMillisToSleep()
	{
		return SLEEPFORMILLIS;
	}

	/* the password to connect to the server. */
	public String getPassword()
	{
		// Returns null before initPreferences has run and an empty string when no password is
		// stored.
		String result = null;
		if (preferences != null)
		{
		result = preferences.getString("Password", "");
		}
		return result;
	}


	// Default e-mail address
	public String getDefaultEmailAddress() {
		return DEFAULT_EMAILADDRESS;
	}

	// Default measuring distance
	public int getDefaultMeasureEveryMeters() {
		return SettingsActivity.DEFAULT_MEASURE_EVERY_METERS;
	}

	// Default measuring interval
	public int getDefaultMeasureEverySeconds() {
		return SettingsActivity.DEFAULT_MEASURE_EVERY_SECONDS;
	}

	// Default sending interval
	public int getDefaultSendEvery() {
		return SettingsActivity.DEFAULT_SEND_EVERY;
}

	/**
	 * Directory for service files, relative to external storage.
	 * @return
	 */
	public String getServiceFilesDirectory() {
		return getDefaultServiceFilesDir();
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public boolean getBooleanPreference(String key, Boolean defaultValue) {
		// A null default counts as false.
		return preferences.getBoolean(key, defaultValue != null && defaultValue);
	}

	public String getStringPreference(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}


	public boolean isServiceRunning() {
		boolean result = false;
		// The service counts as running exactly when BackgroundService holds a service object.
		if (getBackgroundService() != null)
			result = true;
		return result;
	}

	protected boolean isFirstStart(Context applicationContext) {
		File lockFile = SerialUtil.getLockFile(applicationContext);
		// The first start is detected only by the lock file being absent.
		return !lockFile.exists();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Only WriteLog is handled. Turning it on does not open the file here; writeToLog opens it
		// on the next write.
		if ("WriteLog".equals(key))
		{
			writeLog = preferences.getBoolean("WriteLog", false);
		}

	}

	/**
	 * Returns true if at least one key was imported. Keys and values are cast to String, so a
	 * non-String entry throws ClassCastException.
	 */
	public boolean importPropertiesToPreferences(Properties configProperties) {
        boolean result = false;
        Enumeration<Object> keys = configProperties.keys();
        String configKey, configValue;
        while (keys.hasMoreElements())
        {
            configKey = (String) keys.nextElement();
            configValue = (String) configProperties.get(configKey);
            // The import call comes before "|| result" so it runs for every key; the other order
            // would skip the rest once one key succeeded.
            result = importPreference(configKey, configValue) || result;
        }
        return result;
	}


    /**
     * Picks the stored type from WiatrackPreference in a fixed order: boolean, float, int, long,
     * then string; the first match wins. An unknown key is logged and false is returned.
     */
    public boolean importPreference(String configKey, String configValue) {
        boolean info = true;
        String loggedValue = valueForLog(configKey, configValue);

        if (WiatrackPreference.isPreferenceBoolean(configKey))
        {
            // parseBoolean yields true only for "true" in any case; every other value, including
            // null, is stored as false.
            preferences.edit().putBoolean(configKey, Boolean.parseBoolean(configValue)).commit();
            info = true;
            writeToLog("Imported " + configKey + "=" + loggedValue);
        }
        else if (WiatrackPreference.isPreferenceFloat(configKey))
        {
            // A value that is not a number throws NumberFormatException out of this method, with
            // nothing stored for that key.
            preferences.edit().putFloat(configKey, Float.parseFloat(configValue)).commit();
            info = true;
            writeToLog("Imported " + configKey + "=" + loggedValue);
        }
        else if (WiatrackPreference.isPreferenceInt(configKey))
        {
            preferences.edit().putInt(configKey, Integer.parseInt(configValue)).commit();
            info = true;
            writeToLog("Imported " + configKey + "=" + loggedValue);
        }
        else if (WiatrackPreference.isPreferenceLong(configKey))
        {
            preferences.edit().putLong(configKey, Long.parseLong(configValue)).commit();
            info = true;
            writeToLog("Imported " + configKey + "=" + loggedValue);
        }
        else if (WiatrackPreference.isPreferenceString(configKey))
        {
            preferences.edit().putString(configKey, configValue).commit();
            info = true;
            writeToLog("Imported " + configKey + "=" + loggedValue);
        }
        else
        {
            info = false;
            writeToLog("Invalid key " + configKey + "=" + loggedValue);
        }
        return info;
    }

    /**
     * Masks the value of the password key, matched without regard to case or surrounding spaces,
     * so it never reaches the log file.
     */
    private static String valueForLog(String configKey, String configValue) {
        if (configKey != null && CONFIG_PASSWORD.equalsIgnoreCase(configKey.trim()))
            return "********";
        return configValue;
    }

    public void showRemoteConfigNotAllowedNotification()
    {
        showConfigNotification(android.R.drawable.ic_dialog_alert, R.string.remotecfgnotallowed_title, R.string.remotecfgnotallowed_text, getSettingsActivityClass());
    }


    public void showConfigChangedNotification()
    {
        showConfigNotification(R.drawable.notification_remotecfg, R.string.remotecfg_title, R.string.remotecfg_text, getSettingsActivityClass());
    }

    /**
     * Posts a status-bar notification whose tap opens activityToStart; the title text doubles as
     * the ticker text.
     */
    public void showConfigNotification(int icon, int titleID, int textID, Class<?> activityToStart)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        // A fixed ID, so each new config notification replaces the one already shown.
        int NOTIFICATION_REMOTECFG = 1;

        CharSequence tickerText = getText(titleID);


        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        Context context = getApplicationContext();
        CharSequence contentTitle = getText(titleID);
        CharSequence contentText = getText(textID);
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(this, activityToStart);
        // Request code 0 and no flags: every call asks for the same PendingIntent slot for this
        // activity intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);


        mNotificationManager.notify(NOTIFICATION_REMOTECFG, notification);
    }

    /**
     * Falls back to "VERSION_UNKNOWN" when the package manager cannot find this package.
     */
    public String getAppVersion() {
        String version;
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            version = "VERSION_UNKNOWN";
            writeToLog("Can't fetch version name.");
        }
        return version;
    }

    public String getDefaultServiceFilesDir()
    {
        return DEFAULT_SERVICEFILESDIR;
    }

    public String getDefaultTrackFilesDir()
    {
        return DEFAULT_TRACKFILESDIR;
    }

    public String getDefaultServer() {
        return "203.0.113.165";
    }

    public int getDefaultPort() {
        return 20385;
    }

    public boolean getDefaultUseSavedLastKnownPosition() {
        return false;
    }

	/**
	 * Called once from init; subclasses can override it to supply their own listener.
	 */
	public WiatrackLocationListener createLocationListener() {

		return new WiatrackLocationListener(this);
	}

	/**
	 * @return the locationListener
	 */
	public WiatrackLocationListener getLocationListener() {
		return locationListener;
	}

	public static void addServiceListener(ServiceListener listener) {
		// Skips a listener already in the list, so a repeat add does not cause repeated callbacks.
		if (!serviceListeners.contains(listener))
		{
			serviceListeners.add(listener);
		}
	}

	public static void removeServiceListener(ServiceListener listener) {
		serviceListeners.remove(listener);
	}

	protected static void notifyServiceListeners(boolean started) {
		// fire event to all registered listeners
		for (ServiceListener temp : serviceListeners)
		{
			// true calls serviceStarted on each listener in order of registration, false calls
			// serviceStopped.
			if (started)
				temp.serviceStarted();
			else
				temp.serviceStopped();
		}
	}

}
