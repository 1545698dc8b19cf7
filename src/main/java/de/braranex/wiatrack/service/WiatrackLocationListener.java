/*
 * Receives location fixes from Android's location manager and screens them against accuracy,
 * speed, distance and satellite limits read from shared preferences. It then decides by elapsed
 * time, distance or bearing change whether each surviving fix is worth saving, and hands saved
 * fixes to the registered OnLocationFilteredListener instances. start() gets the LocationManager
 * and registers the providers, and stop() undoes that, so start must run before any method that
 * uses mgr. Every fix also reschedules two keep-alive alarms aimed at KeepAliveReceiver. With
 * time-offset calculation on, an NMEA listener reads the date from the first active RMC sentence,
 * and saving waits until that date is known so a day offset can be added to fix times.
 */
package de.braranex.wiatrack.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.receiver.KeepAliveReceiver;
import de.braranex.wiatrack.tracksaver.TrackSaver;
import de.braranex.wiatrack.util.MockLocationProvider;
import de.braranex.wiatrack.util.NMEAMessageParsingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves both as the location callback and as the preference-change callback registered in
 * initSettings, so most limits follow the settings screen while running.
 */
public class WiatrackLocationListener implements LocationListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "WiatrackLocationListener";
    protected WiatrackApplication app = null;

    // defaults:
    protected int minSecondsLocationUpdate = SettingsActivity.DEFAULT_MIN_SECONDS_LOCATION_UPDATE;
    protected int minMetersLocationUpdate = SettingsActivity.DEFAULT_MIN_METERS_LOCATION_UPDATE;
    /**
     * Save thresholds used by getSavingReason: seconds since the last saved fix, metres from it,
     * and degrees of bearing change.
     */
    protected int measureEverySeconds = SettingsActivity.DEFAULT_MEASURE_EVERY_SECONDS;
    protected int measureEveryMeters = SettingsActivity.DEFAULT_MEASURE_EVERY_METERS;
    protected int measureEveryDegrees = SettingsActivity.DEFAULT_MEASURE_EVERY_DEGREES;
    /**
     * maxSpeed is in km/h, and the filters convert it to m/s with integer arithmetic, so 300
     * becomes 300*1000/3600 = 83.
     */
    protected int maxSpeed = SettingsActivity.DEFAULT_MAXSPEED;
    /**
     * maxAccuracy in metres is used both as the accuracy ceiling and as the minimum distance from
     * the last saved fix in isValidLocation.
     */
    protected int maxAccuracy = SettingsActivity.DEFAULT_MAXACCURACY;
    /**
     * Holds m/s, converted from the km/h preference in fetchMinSpeed.
     */
    protected float minSpeed = 0f;
    /**
     * Delays in seconds of the two keep-alive alarms; each received fix pushes them forward again.
     */
    protected int restartAfterSeconds = SettingsActivity.DEFAULT_RESTART_AFTER_SECONDS;
    protected int reloadAGPSAfterSeconds = SettingsActivity.DEFAULT_RELOAD_AGPS_AFTER_SECONDS;
    /**
     * Created only by prepareGPSProvider, so it stays null in network-only or mock mode, and
     * fetchNumberOfSatellites then has no fallback count.
     */
    protected WiatrackGPSStatusListener gpsListener = null;
    protected LocationManager mgr = null;

    /**
     * When true, save-worthy fixes are held back until the NMEA date is known, and dateOffset is
     * derived from it; forced false for the network provider.
     */
    private boolean calculateDateOffset = false;
    /**
     * When true, saved fixes get the device clock time instead of the fix time, applied after the
     * offset step.
     */
    protected boolean replaceTime;
    private static final int REQUEST_CODE = 0;
    /**
     * Last fix handed to listeners; the reference for the distance filter and the distance and
     * bearing save checks.
     */
    protected WiaTrackerLocation mPreviousSavedLocation = null;

    /**
     * Device clock times from System.currentTimeMillis, not fix times, of the last saved fix and
     * the last received fix.
     */
    protected long mPreviousSavedTime = 0;
    /**
     * Last fix received, valid or not; the reference for the speed and jitter filters.
     */
    protected Location mPreviousLocation = null;
    protected long mPreviousTime = 0;
    /**
     * Static, so the NMEA date and the offset are shared by all instances and persist until stop()
     * resets them; Long.MIN_VALUE means no date yet.
     */
    protected static long nmeaDateMillis = Long.MIN_VALUE;
    /**
     * -1 means not determined yet; 0 means no correction.
     */
    protected static long dateOffset = -1;

    /**
     * Watches raw NMEA sentences until one active RMC sentence yields a date, then unregisters
     * itself so later sentences are not parsed.
     */
    protected GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener(){
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            if( nmeaDateMillis ==  Long.MIN_VALUE && nmea != null){
                // Matches an RMC sentence from any talker whose status field is A (active) and
                // that ends in CRLF; void RMC and other sentence types are ignored.
                boolean isActiveRMC = nmea.matches("\\$..RMC,\\d+\\.*\\d*,A.*\\r\\n");
                if(isActiveRMC){
                    long millis =  NMEAMessageParsingUtil.parseDateMillisFromRMCString(nmea);
                    // -1 from the parser means no date could be read, so the listener stays
                    // registered and tries the next sentence.
                    if(millis != -1){
                        nmeaDateMillis = millis;
                        mgr.removeNmeaListener(nmeaListener);
                        Log.d(TAG, "nmeaDateMillis calculated:" + nmeaDateMillis + " NmeaListener removed.");
                    }
                }
            }
        }
    };
	 
	/**
	 * Copy-on-write, so notifyListeners can iterate while listeners are added or removed without a
	 * ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<OnLocationFilteredListener> locationFilteredListener = 
	        new CopyOnWriteArrayList<OnLocationFilteredListener>();

	private int minSatellites = 0;
	private boolean validationEnabled = true;
	/**
	 * Either a LocationManager provider name or the literal gpsandnetwork, which enables both GPS
	 * and network.
	 */
	private String mLocationProvider = LocationManager.GPS_PROVIDER;
    /**
     * mStarted follows start/stop and limits restartIfNecessary to a running instance; mPaused
     * follows resume/pause of the providers.
     */
    private boolean mStarted = false;
    private boolean mPaused = true;
    /**
     * Random id from 0 to 99999, used as the notification id.
     */
    private int mId = (int)(Math.random() * 100000);

    /**
     * Assigned only in the two alarm-creating methods; stop and pause use it only when a restart
     * pending intent exists, which means one of them has run.
     */
    private AlarmManager alarmManager;
    private PendingIntent lastPendingIntent_RestartService;
    private PendingIntent lastPendingIntent_ReloadAGPS;

	/**
	 * Accelerometer settings passed to AccelerometerListener at construction and updated through
	 * its setters on preference change.
	 */
	private boolean mAccelerometerEnabled = false;
	private int mAccelerometerGap = SettingsActivity.DEFAULT_ACCELEROMETER_GAP;
	private float mAccelerometerThreshold = SettingsActivity.DEFAULT_ACCELEROMETER_THRESHOLD;
	/**
	 * kmlSaver exists only between start and stop, and only when saveTrackToFile was true at
	 * start.
	 */
	private TrackSaver kmlSaver;
	private boolean saveTrackToFile;

	private AccelerometerListener mAccelerometerListener;

    /**
     * Settings are read before the AccelerometerListener is built, so it gets the preferred
     * threshold and gap rather than the field defaults; no provider is touched until start.
     */
    public WiatrackLocationListener(WiatrackApplication app) {
        super();
        this.app = app;
        initSettings();
        lastPendingIntent_RestartService = null;
		mAccelerometerListener = new AccelerometerListener(this, mAccelerometerThreshold, mAccelerometerGap);
    }
    
    /**
     * Clearing both previous-fix references makes the next fix pass validation and be saved with
     * reason 2, even though mPreviousTime keeps its old value.
     */
    public void start(){
        Log.d(TAG, "get location manager");
        // mgr must be set before resumeLocationProviders, which registers listeners on it.
        mgr = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        mPreviousLocation = null;
        mPreviousSavedLocation = null;
        resumeLocationProviders();

		if (mAccelerometerEnabled) {
			mAccelerometerListener.start(app);
		}

		// A new track saver is built on each start and registered as an ordinary filtered-location
		// listener.
		if (saveTrackToFile) {
			kmlSaver = new TrackSaver(app);
			addOnLocationFilteredListener(kmlSaver);
		}
        mStarted = true;
    }

    /**
     * Registers providers according to mLocationProvider, or only the mock provider when the
     * application asks for mock locations, then arms both keep-alive alarms; used by start and
     * after pauseLocationProviders.
     */
    public void resumeLocationProviders(){
        if(app.isUseMockLocations()){
            startMockLocationsProvider();
        } else {
            // gpsandnetwork satisfies both checks, so both providers feed this listener.
            if( LocationManager.GPS_PROVIDER.equals(mLocationProvider) || "gpsandnetwork".equals(mLocationProvider)){
                prepareGPSProvider();
            }
            if( LocationManager.NETWORK_PROVIDER.equals(mLocationProvider) || "gpsandnetwork".equals(mLocationProvider)){
                prepareNetworkProvider();
            }
        }
        createKeepAliveAlarm_RestartService();
        createKeepAliveAlarm_ReloadAGPS();
        mPaused = false;
    }

    /**
     * moving selects the play icon and text, otherwise pause; the same text serves as title and
     * body.
     */
    private void showNotification(boolean moving) {
        int iconId;
        String text;
        if(moving){
            iconId = android.R.drawable.ic_media_play;
            text = "Moving";
        } else {
            iconId = android.R.drawable.ic_media_pause;
            text = "Stationary";
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(iconId)
                        .setContentTitle(text)
                        .setContentText(text);

        NotificationManager mNotificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Seconds are converted to milliseconds with a long literal, so the product cannot overflow
     * int.
     */
    private void prepareNetworkProvider(){
        mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minSecondsLocationUpdate*1000L, minMetersLocationUpdate, this);
    }

    private void prepareGPSProvider(){
        mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, minSecondsLocationUpdate*1000L, minMetersLocationUpdate, this);
        // NMEA and GPS status listeners are attached only here, so the NMEA date and the satellite
        // fallback exist only when GPS is requested.
        mgr.addNmeaListener(nmeaListener);
        Log.d(TAG, "add gps status listener");
        gpsListener = new WiatrackGPSStatusListener(app, mgr);
        mgr.addGpsStatusListener(gpsListener);

        // Without offset calculation there is nothing to wait for, so the offset is fixed at zero
        // right away.
        if(!isCalculateDateOffset()){
            dateOffset = 0;
        }
    }

	/**
	 * Numeric preferences are stored as strings; unparsable text falls back to a default. The save
	 * thresholds and request intervals are read only here, so changing them later has no effect on
	 * this instance.
	 */
	protected void initSettings() {
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.registerOnSharedPreferenceChangeListener(this);
        setCalculateDateOffset(settings.getBoolean("Timeoffset", false));
        replaceTime = settings.getBoolean("ReplaceTime", false);
        validationEnabled = settings.getBoolean("FilterLocations", true);
        mLocationProvider = settings.getString("LocationProvider", LocationManager.GPS_PROVIDER);
        // Network fixes have no NMEA date to compare with, so offset calculation is turned off for
        // that provider.
        if(LocationManager.NETWORK_PROVIDER.equals(mLocationProvider)){
            setCalculateDateOffset(false);
        }
        try {
            // These two defaults come from the application, not from constants.
            measureEverySeconds = Integer.parseInt(settings.getString("MeasureEverySeconds", ""+app.getDefaultMeasureEverySeconds()));
        } catch (NumberFormatException e) {
            measureEverySeconds = app.getDefaultMeasureEverySeconds();
        }
        try {
            measureEveryMeters = Integer.parseInt(settings.getString("MeasureEveryMeters", ""+app.getDefaultMeasureEveryMeters()));
        } catch (NumberFormatException e) {
        	measureEveryMeters = app.getDefaultMeasureEveryMeters();
        }
        try {
            measureEveryDegrees = Integer.parseInt(settings.getString("MeasureEveryDegrees", ""+SettingsActivity.DEFAULT_MEASURE_EVERY_DEGREES));
        } catch (NumberFormatException e) {
        	measureEveryDegrees = SettingsActivity.DEFAULT_MEASURE_EVERY_DEGREES;
        }
        try {
            minSecondsLocationUpdate = Integer.parseInt(settings.getString("MinSecondsLocationUpdate", ""+SettingsActivity.DEFAULT_MIN_SECONDS_LOCATION_UPDATE));
        } catch (NumberFormatException e) {
        	minSecondsLocationUpdate = SettingsActivity.DEFAULT_MIN_SECONDS_LOCATION_UPDATE;
        }
        try {
            minMetersLocationUpdate  = Integer.parseInt(settings.getString("MinMetersLocationUpdate", ""+SettingsActivity.DEFAULT_MIN_METERS_LOCATION_UPDATE ));
        } catch (NumberFormatException e) {
        	minMetersLocationUpdate = SettingsActivity.DEFAULT_MIN_METERS_LOCATION_UPDATE;
        }
        fetchMaxSpeed();
        fetchMaxAccuracy();
        fetchMinSpeed();
        fetchMinSatellites();
        fetchRestartAfterSeconds();
        fetchReloadAGPSAfterSeconds();
		fetchAccelerometerGap();
		fetchAccelerometerThreshold();
		saveTrackToFile = settings.getBoolean("SaveTracksToFiles", false);
		mAccelerometerEnabled = settings.getBoolean("AccelerometerEnabled", false);
	}

	private void fetchMinSatellites() {
		try {
	         minSatellites = Integer.parseInt(settings.getString("MinSatellites", "" + SettingsActivity.DEFAULT_MINSATELLITES));
	     } catch (NumberFormatException e) {
	    	 minSatellites = SettingsActivity.DEFAULT_MINSATELLITES;
	     }
	}

	/**
	 * Converts km/h to m/s with integer division, truncating: the default 3 gives 3*1000/3600 = 0,
	 * and 10 gives 2. A parse failure sets 0.
	 */
	private void fetchMinSpeed() {
		 try {
	        	minSpeed = Integer.parseInt(settings.getString("MinSpeed", "" + SettingsActivity.DEFAULT_MINSPEED)) * 1000/3600;
	        } catch (NumberFormatException e) {
	        	minSpeed = 0f;
	        }
	}

	private void fetchMaxSpeed() {
		try {
        	maxSpeed = Integer.parseInt(settings.getString("MaxSpeed", ""+SettingsActivity.DEFAULT_MAXSPEED));
        } catch (NumberFormatException e) {
        	maxSpeed = SettingsActivity.DEFAULT_MAXSPEED;
        }
	}

	private void fetchMaxAccuracy() {
		try {
        	maxAccuracy = Integer.parseInt(settings.getString("MaxAccuracy", "" + SettingsActivity.DEFAULT_MAXACCURACY));
        } catch (NumberFormatException e) {
        	maxAccuracy = SettingsActivity.DEFAULT_MAXACCURACY;
        }
	}

	/**
	 * Takes effect when the alarm is next scheduled, which happens on the next fix or resume.
	 */
	private void fetchRestartAfterSeconds() {
		 try {
	         restartAfterSeconds = Integer.parseInt(settings.getString("RestartAfterSeconds", ""+SettingsActivity.DEFAULT_RESTART_AFTER_SECONDS));
	     } catch (NumberFormatException e) {
	     	 restartAfterSeconds = SettingsActivity.DEFAULT_RESTART_AFTER_SECONDS;
	     }
	}

	private void fetchReloadAGPSAfterSeconds() {
		 try {
	         reloadAGPSAfterSeconds = Integer.parseInt(settings.getString("ReloadAGPSAfterSeconds", ""+SettingsActivity.DEFAULT_RELOAD_AGPS_AFTER_SECONDS));
        } catch (NumberFormatException e) {
     	 reloadAGPSAfterSeconds = SettingsActivity.DEFAULT_RELOAD_AGPS_AFTER_SECONDS;
        }
	}

	private void fetchAccelerometerGap() {
		try {
			mAccelerometerGap = Integer.parseInt(settings.getString("AccelerometerTimeout", ""+SettingsActivity.DEFAULT_ACCELEROMETER_GAP));
		} catch (NumberFormatException e) {
			mAccelerometerGap = SettingsActivity.DEFAULT_ACCELEROMETER_GAP;
		}
	}

	/**
	 * The preference holds tenths as an integer, so 12 becomes 1.2. The fallback string built from
	 * 12.0 is "12.0", which Integer.parseInt rejects, so a missing key ends in the catch and also
	 * yields 1.2.
	 */
	private void fetchAccelerometerThreshold() {
		try {
			int t = Integer.parseInt(settings.getString("AccelerometerThreshold", ""+12.0));
			mAccelerometerThreshold =  t / 10f;
		} catch (NumberFormatException e) {
			mAccelerometerThreshold = SettingsActivity.DEFAULT_ACCELEROMETER_THRESHOLD;
		}
	}

    /**
     * Replaces the GPS provider with a test provider, registers this listener on it with no time
     * or distance minimum, and feeds it the lines of the mock data file from the service files
     * directory on external storage through MockLocationProvider. If the file cannot be read, the
     * test provider stays registered but gets no data from here.
     */
    private void startMockLocationsProvider() {
        String mockLocationProvider = LocationManager.GPS_PROVIDER;
        // Android 12 and later accept only power and accuracy classes of Criteria here.
        mgr.addTestProvider(mockLocationProvider, false, false,
                false, false, true,
                true, true, Criteria.POWER_LOW,
                Criteria.ACCURACY_FINE);
        mgr.setTestProviderEnabled(mockLocationProvider, true);
        mgr.requestLocationUpdates(mockLocationProvider, 0, 0, this);
        try {
            List<String> data = new ArrayList<String>();
            String fullWiaTrackDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + app.getServiceFilesDirectory();
            InputStream is = new FileInputStream(new File(fullWiaTrackDirPath+"/" + MOCK_DATA_FILE_NAME));
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while((line=reader.readLine())!=null) {
                data.add(line);
            }
            reader.close();
            Log.e(TAG, data.size() + " lines");
            mMockLocationProvider = new MockLocationProvider(mgr, mockLocationProvider, data);
            mMockLocationProvider.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final String MOCK_DATA_FILE_NAME = "mockdata.txt";

    /** The replay of the mock data file, from resume until pause. */
    private MockLocationProvider mMockLocationProvider;

	/* (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
        // A fix the application treats as past the trial end is logged and dropped before any
        // alarm is refreshed or any state changes.
        if(app.isTrialPeriodExpired(location.getTime())){
            app.writeToLog("Testing period expired");
            return;
        }

		String text = "onLocationChange() location:" + location.toString();
		app.writeToLog(text);

        // Each fix pushes both alarms forward, so they fire only after restartAfterSeconds or
        // reloadAGPSAfterSeconds pass without any fix, valid or not.
        createKeepAliveAlarm_RestartService();
        createKeepAliveAlarm_ReloadAGPS();

		handleLocation(location);
	}
	
	/**
	 * Validates against the previous fix, always records the fix as previous, then asks
	 * getSavingReason whether to save it; a saved fix gets its time corrected and goes to
	 * onSaveWorthyLocationReceived.
	 */
	private void handleLocation(Location location) {
		long currentTime = System.currentTimeMillis();
        // True only when offset calculation is on and the NMEA listener has already read a date.
        boolean dateOffsetCalculated = isCalculateDateOffset() && nmeaDateMillis != Long.MIN_VALUE;
		boolean isValidLocation = true;
		if(validationEnabled)
			isValidLocation = isValidLocation(mPreviousTime,currentTime,mPreviousLocation, mPreviousSavedLocation,location);
		// Updated even for invalid fixes, so the speed filters always compare with the most recent
		// raw fix.
		mPreviousLocation = location;
		mPreviousTime = currentTime;

		if( !isValidLocation ){
            String text = "Location invalid: "+location;
            app.writeToLog(text);
		}
		else{
			WiaTrackerLocation persistentLocation = new WiaTrackerLocation(location, fetchNumberOfSatellites(location));

			int savingReason = getSavingReason( currentTime, persistentLocation);
			boolean shouldBeSaved = savingReason != LocationParameter.REASON_NOREASON;
			// With offset calculation on, save-worthy fixes are discarded, not queued, until the
			// NMEA date arrives.
			boolean saveCurrent = (!isCalculateDateOffset() || dateOffsetCalculated) && shouldBeSaved;
            Log.v(TAG, "calculateDateOffset=" + isCalculateDateOffset());
            Log.v(TAG, "dateOffsetCalculated=" + dateOffsetCalculated);
            Log.v(TAG, "shouldBeSaved=" + shouldBeSaved);
            Log.v(TAG, "saveCurrent=" + saveCurrent);
			if(saveCurrent){
                // The offset is computed once, from the first fix saved after start, and reused
                // until stop resets it.
                if(dateOffset == -1){
                    if(!isCalculateDateOffset()){
                        dateOffset = 0;
                    } else {
                        determineDateOffset(persistentLocation.getTime());
                    }
                }
                // The offset is added before replaceTime is applied, so with replaceTime on the
                // stored time ignores the offset.
                persistentLocation.setTime(persistentLocation.getTime() + dateOffset);
                if(replaceTime){
                    persistentLocation.setTime(currentTime);
                }
                onSaveWorthyLocationReceived(savingReason, persistentLocation);
				// Saving state is updated after listeners are notified, so getCurrentParameters
				// still receives the prior saved fix.
				mPreviousSavedTime = currentTime;
				mPreviousSavedLocation = persistentLocation;
			} else {
                String text = "Don't save location: "+location;
                app.writeToLog(text);
			}
		}
	}

	/**
	 * Responsible of filtering some locations
	 */
	private boolean isValidLocation(long previousTime, long currentTime, Location previousLocation, Location previousSavedLocation, Location location){
		// Checks run in order and the first match decides: a first fix or a missing saved fix
		// passes, then accuracy, reported speed, stationary jitter, distance from the last saved
		// fix, computed speed and satellite count can each reject.
		boolean doSave = false;
        // previousTime is 0 only before this instance handles its first fix.
        if (previousTime==0){
            app.writeToLog("Position should be saved because previousTime==0");
            doSave = true;
        }
		else if(previousLocation ==null || previousSavedLocation == null){
			app.writeToLog("Position should be saved because previousLocation == null");
			doSave = true;
		}
		else if(location.hasAccuracy() && location.getAccuracy() > maxAccuracy){
			app.writeToLog("Position should be filtered out because accuracy = " + location.getAccuracy() + " > " + maxAccuracy);
		}
		else if(location.hasSpeed() && previousLocation.hasSpeed() && location.getSpeed() > maxSpeed*1000/3600){
			// reported speed too high: filtered out without logging
		}
        else if(location.hasSpeed() && previousLocation.hasSpeed() && location.getSpeed() <= minSpeed
                && previousLocation.getSpeed() <= minSpeed
                && location.getTime()-previousLocation.getTime() <2000 && location.distanceTo(previousLocation) > maxAccuracy){
            // Reached when both fixes report a speed at or below minSpeed, are under 2000 ms apart
            // and yet more than maxAccuracy metres apart, so the jump is treated as noise.
            app.writeToLog("Position should be filtered out because the distance=" + location.distanceTo(previousLocation) +
                    " between locations is greater than maxAccuracy=" + maxAccuracy);
        }
		//filter by distance  to last registered location
		else if(location.distanceTo(previousSavedLocation) < maxAccuracy){
			// A fix within maxAccuracy metres of the last saved fix is rejected, so drift around a
			// saved point never reaches the saving step.
			app.writeToLog("Position should be filtered out because the distance=" + location.distanceTo(previousLocation) 
		+ " between locations is smaller than maxAccuracy=" + maxAccuracy);
		}
		//Filter by speed 
		else if(location.distanceTo(previousLocation) / ((location.getTime() - previousLocation.getTime())/1000f) > maxSpeed*1000/3600){
			// Speed is metres divided by the elapsed seconds with their fraction: 100 m over 1.5 s
			// gives 66.7 m/s, below the 83 from the default 300 km/h. Two fixes with the same time
			// give infinity, which rejects, or NaN for zero distance, which passes.
			float speed = location.distanceTo(previousLocation) / ((location.getTime() - previousLocation.getTime())/1000f);
			app.writeToLog("Position should be filtered out because the unit is moving too fast. Speed=" + speed
			+ " locations is greater than maxSpeed=" + maxSpeed*1000/3600);
		}
		else if(location.getExtras() != null && location.getExtras().containsKey("satellites")) {
			// An unparsable satellites extra counts as exactly minSatellites, so it passes.
			int numberOfSatellites;
			Object sats = location.getExtras().get("satellites");
			try{
				numberOfSatellites = Integer.parseInt(sats.toString());
			}
			catch(NumberFormatException e) {
				numberOfSatellites = minSatellites;
			}
			if(numberOfSatellites < minSatellites){
				app.writeToLog("Position should be filtered out because the number of satellites=" + numberOfSatellites
				+ " is lesser than minSatellites=" + minSatellites);
			}
			else
				doSave = true;
		}
		else{
			// A fix without a satellites extra is not checked against minSatellites.
			doSave = true;
		}
		
		return doSave;
	}

	/**
	 * Add a listener to notify other app components when a location passes through the filtering
	 * @param listener the listener to notify when a location passes through the filtering
	 */
	public void addOnLocationFilteredListener(OnLocationFilteredListener listener) {
		// Duplicates are ignored, so a listener added twice is notified once.
		if (!locationFilteredListener.contains(listener))
			locationFilteredListener.add(listener);
	}

	/**
	 * @param listener the listener to stop notify when a location passes through the filtering
	 */
	public void removeOnLocationFilteredListener(OnLocationFilteredListener listener) {
		locationFilteredListener.remove(listener);
	}

	/**
	 * Remove all listeners to stop notifying them when a location passes through the filtering
	 */
	private void removeAllOnLocationFilteredListener() {
		// Swaps in a new empty list instead of clearing, so a notifyListeners loop already running
		// finishes over the old list.
		locationFilteredListener = new CopyOnWriteArrayList<OnLocationFilteredListener>();
	}

	/**
	 * Notifies all listeners that a location has passed through the filtering.
	 * @param recentLocation the last valid location
	 */
	protected void notifyListeners(WiaTrackerLocation recentLocation) {
		// Listeners run synchronously inside handleLocation in registration order; an exception
		// from one stops the rest and propagates to the caller.
		for (OnLocationFilteredListener temp : locationFilteredListener)
			temp.onLocationFiltered(recentLocation);
	}



	@Override
	public void onProviderDisabled(String provider) {
        app.writeToLog("onProviderDisabled()");
	}

	@Override
	public void onProviderEnabled(String provider) {
        app.writeToLog("onProviderEnabled()");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only logs the status; provider status changes do not affect filtering or saving.
		String logText = "Status changed to ";
		switch (status){
        case LocationProvider.OUT_OF_SERVICE:
            logText+=("LocationProvider.OUT_OF_SERVICE");
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            logText+=("LocationProvider.TEMPORARILY_UNAVAILABLE");
            break;
        case LocationProvider.AVAILABLE:
            logText+=("LocationProvider.AVAILABLE");
            break;
        default:
            logText+=(" unknown value");
            break;
		}
        app.writeToLog(logText);
	}

    /**
     * Truncates the fix time to midnight GMT and compares it with the NMEA date: within 10 minutes
     * the offset is 0, more than a day plus 10 minutes apart the full difference is used, and
     * anything between is taken as exactly one day with the sign of the difference. Example: an
     * NMEA date one day before the fix midnight gives a difference of -86,400,000, so dateOffset is
     * -86,400,000.
     */
    protected void determineDateOffset(long locationMillis){
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(locationMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long locationDateMillis = cal.getTime().getTime();

        // 86,400,000 fits in int, so computing it in int arithmetic does not overflow.
        long oneDayMillis = 1000*60*60*24;
        long timeBuffer = 1000*60*10;
        // nmeaDateMillis is set here, since this is called only when offset calculation is on and
        // saveCurrent has required the NMEA date.
        long difference = nmeaDateMillis-locationDateMillis;
        long absDiff = Math.abs(difference);
        if(absDiff<timeBuffer){
            dateOffset = 0;
        } else if (absDiff>oneDayMillis+timeBuffer){
            dateOffset = difference;
        } else {
            dateOffset = difference < 0 ? 0 - oneDayMillis : oneDayMillis;
        }
        Log.d(TAG, "determined dateOffset=" + dateOffset);
    }

	/**
	 * Undoes start and resets the static NMEA date and offset, so the next start recomputes both.
	 */
	public void stop() {
		mAccelerometerListener.stop();
		if (kmlSaver != null) {
			removeOnLocationFilteredListener(kmlSaver);
			kmlSaver.stop();
			kmlSaver = null;
		}
        // The reference is cleared only here; pauseLocationProviders cancels the alarm but keeps
        // the reference.
        if(lastPendingIntent_RestartService != null){
            alarmManager.cancel(lastPendingIntent_RestartService);
			lastPendingIntent_RestartService = null;
        }
        nmeaDateMillis = Long.MIN_VALUE;
        dateOffset = -1;
        pauseLocationProviders();
        mStarted = false;
	}

    /**
     * Removes this object and the NMEA and GPS status listeners from mgr, and in mock mode ends the
     * replay and removes the test provider that resume adds again; requires start to have set mgr.
     */
    public void pauseLocationProviders(){
        if(lastPendingIntent_RestartService != null){
            alarmManager.cancel(lastPendingIntent_RestartService);
        }
        mgr.removeUpdates(this);
        mgr.removeNmeaListener(nmeaListener);
        mgr.removeGpsStatusListener(gpsListener);
        if (mMockLocationProvider != null) {
            mMockLocationProvider.interrupt();
            mMockLocationProvider = null;
        }
        if (app.isUseMockLocations()) {
            mgr.removeTestProvider(LocationManager.GPS_PROVIDER);
        }
        mPaused = true;
    }

    public boolean isCalculateDateOffset() {
        return calculateDateOffset;
    }

    public void setCalculateDateOffset(boolean calculateDateOffset) {
        this.calculateDateOffset = calculateDateOffset;
    }

    /**
     * Prefers the fix's satellites extra; the byte cast wraps values above 127. If the extra is
     * missing, unparsable or 0, falls back to the GPS status listener's count when that listener
     * exists.
     */
    public byte fetchNumberOfSatellites(Location point){
        Bundle extras = point.getExtras();
        byte s = 0;
        if(extras != null && extras.containsKey("satellites")){
            Object sats = extras.get("satellites");
            try {
                s = (byte) Integer.parseInt(sats.toString());
            } catch(NumberFormatException e) {
            }
        }
        if(s == 0 && gpsListener!=null){
            s = (byte) gpsListener.getNumberOfSatellites();
        }
        return s;
    }

    /**
     * Assigned in initSettings and read by the fetch methods and the change callback.
     */
    public SharedPreferences settings;

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences prefs, String key) {
        // Only the keys listed here update live; anything else keeps the value read at
        // construction.
        if ("ReplaceTime".equals(key)) {
            replaceTime = prefs.getBoolean("ReplaceTime", false);
        } else if ("FilterLocations".equals(key)) {
            validationEnabled = prefs.getBoolean("FilterLocations", true);
        } else if ("MaxAccuracy".equals(key)) {
            fetchMaxAccuracy();
        } else if ("MaxSpeed".equals(key)) {
            fetchMaxSpeed();
        } else if ("MinSpeed".equals(key)) {
            fetchMinSpeed();
        } else if ("MinSatellites".equals(key)) {
            fetchMinSatellites();
        } else if ("Timeoffset".equals(key)) {
            // Turning offset calculation on resets dateOffset to -1 so the next saved fix
            // recomputes it; turning it off fixes it at 0.
            if(LocationManager.NETWORK_PROVIDER.equals(mLocationProvider)){
                setCalculateDateOffset(false);
            } else {
                setCalculateDateOffset(prefs.getBoolean("Timeoffset", false));
                if(isCalculateDateOffset()){
                    dateOffset = -1;
                } else {
                    dateOffset = 0;
                }
            }
        } else if ("LocationProvider".equals(key)) {
            // Only the stored provider name changes; registered providers remain until the next
            // resume.
            mLocationProvider = settings.getString("LocationProvider", LocationManager.GPS_PROVIDER);
            if(LocationManager.NETWORK_PROVIDER.equals(mLocationProvider)){
                setCalculateDateOffset(false);
            } else {
                setCalculateDateOffset(prefs.getBoolean("Timeoffset", false));
            }
        } else if ("RestartAfterSeconds".equals(key)) {
        	fetchRestartAfterSeconds();
        } else if ("ReloadAGPSAfterSeconds".equals(key)) {
        	fetchReloadAGPSAfterSeconds();
		} else if ("AccelerometerTimeout".equals(key)) {
			fetchAccelerometerGap();
			mAccelerometerListener.setGap(mAccelerometerGap);
		} else if ("AccelerometerThreshold".equals(key)) {
        	fetchAccelerometerThreshold();
			mAccelerometerListener.setThreshold(mAccelerometerThreshold);
		} else if ("AccelerometerEnabled".equals(key)) {
			mAccelerometerEnabled = prefs.getBoolean("AccelerometerEnabled", false);
			// Enabling or disabling the accelerometer takes effect through a full stop and start,
			// and only while running.
			restartIfNecessary();
		} else if ("SaveTracksToFiles".equals(key)){
			// Read by start, so a change takes effect at the next start.
			saveTrackToFile = settings.getBoolean("SaveTracksToFiles", false);
		}
	}

	/**
	 * Does nothing unless start has run and stop has not.
	 */
	private void restartIfNecessary() {
		if (mStarted){
			stop();
			start();
		}
	}

	/**
	 * Returns null in this class; onSaveWorthyLocationReceived passes the result, for the fix and
	 * the previous saved fix, to addAllParameters.
	 */
	public Hashtable<String, LocationParameter> getCurrentParameters(Location location, Location previousSavedLocation) {
		return null;
	}
	
	/**
	 * Runs before handleLocation updates mPreviousSavedLocation, so that field still holds the
	 * earlier saved fix here.
	 */
	public void onSaveWorthyLocationReceived(int reason, WiaTrackerLocation persistentLocation) {
		persistentLocation.addAllParameters(getCurrentParameters(persistentLocation,mPreviousSavedLocation));
		String text = "Save worthy location received: "+ persistentLocation;
        app.writeToLog(text);
        notifyListeners(persistentLocation);
	}
	
	/**
	 * Returns the first matching code: 2 for a first fix or no saved fix, 14 for elapsed seconds,
	 * 16 for distance, 200 for bearing change, -1 otherwise. Example: measureEverySeconds 5 with
	 * 6000 ms since the last save gives 14 even if the fix has not moved.
	 */
	protected int getSavingReason(
            long currentTime, WiaTrackerLocation persistentLocation) {
		boolean doSave = false;
		int savingReason = LocationParameter.REASON_NOREASON;
		if (mPreviousTime==0){
			app.writeToLog("Position should be saved because previousTime==0");
			doSave = true;
			savingReason = LocationParameter.REASON_POWER_ON;
		}
		else if(mPreviousSavedLocation ==null){
            app.writeToLog("Position should be saved because previousLocation == null");
            doSave = true;
			savingReason = LocationParameter.REASON_POWER_ON;
		}
		else if( currentTime - mPreviousSavedTime > measureEverySeconds*1000L){
            app.writeToLog("Position should be saved because ( currentTime - previousTime ) > measureEverySeconds*1000L  = ("+(currentTime - mPreviousSavedTime)+"  >  "+measureEverySeconds*1000L);
            doSave = true;
			savingReason = LocationParameter.REASON_INTERVAL_TIMER;
		}
		else if(persistentLocation.distanceTo(mPreviousSavedLocation) > measureEveryMeters){
            app.writeToLog("Position should be saved because location.distanceTo(previousLocation) > measureEveryMeters = " + persistentLocation.distanceTo(mPreviousSavedLocation) + " > "+measureEveryMeters);
            doSave = true;
			savingReason = LocationParameter.REASON_DISTANCE;
		}
		else if(persistentLocation != null && mPreviousSavedLocation != null && persistentLocation.hasBearing() && mPreviousSavedLocation.hasBearing()){
            float currentBearing = persistentLocation.getBearing();
            float previousBearing = mPreviousSavedLocation.getBearing();
            // The smaller angle between the bearings, across north: bearings 355 and 5 differ by 10.
            float diff = Math.abs(currentBearing - previousBearing);
            if (diff > 180) {
                diff = 360 - diff;
            }
            app.writeToLog("Current bearing="+currentBearing
                    +", previous bearing="+previousBearing
                    +", diff="+diff
                    +", measureEveryDegrees="+measureEveryDegrees);
            if(Math.abs(diff)> measureEveryDegrees){
                app.writeToLog("Position should be saved because location.bearingTo(previousLocation) > measureEveryDegrees = " + diff + " > "+measureEveryDegrees);
                doSave = true;
				savingReason = LocationParameter.REASON_DIRECTION_CHANGED;
            }
        }

        if(doSave){
            return savingReason;
        } else {
            return LocationParameter.REASON_NOREASON;
        }
	}

    /**
     * Schedules a wakeup broadcast to KeepAliveReceiver with alarmType 0 restartAfterSeconds from
     * now, cancelling the stored previous intent so that only the latest deadline is pending.
     */
    private void createKeepAliveAlarm_RestartService(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, restartAfterSeconds);
        Intent intent = new Intent(app, KeepAliveReceiver.class);
        intent.putExtra(KeepAliveReceiver.ALARM_TYPE, KeepAliveReceiver.ALARMTYPE_RESTART_SERVICE);
        PendingIntent currentPendingIntent = PendingIntent.getBroadcast(
                app, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if(lastPendingIntent_RestartService != null){
            alarmManager.cancel(lastPendingIntent_RestartService);
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                currentPendingIntent);
        lastPendingIntent_RestartService = currentPendingIntent;
    }

    /**
     * Same scheduling as the restart alarm, with alarmType 1 and reloadAGPSAfterSeconds.
     */
    private void createKeepAliveAlarm_ReloadAGPS(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, reloadAGPSAfterSeconds);
        Intent intent = new Intent(app, KeepAliveReceiver.class);
        intent.putExtra(KeepAliveReceiver.ALARM_TYPE, KeepAliveReceiver.ALARMTYPE_RELOAD_AGPS);
        // Its own request code keeps it apart from the restart alarm, whose intent differs only in
        // the extra.
        PendingIntent currentPendingIntent = PendingIntent.getBroadcast(
                app, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if(lastPendingIntent_ReloadAGPS != null){
            alarmManager.cancel(lastPendingIntent_ReloadAGPS);
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                currentPendingIntent);
        lastPendingIntent_ReloadAGPS = currentPendingIntent;
    }

    public boolean isPaused() {
        return mPaused;
    }

	/**
	 * Null before the first save after each start.
	 */
	public WiaTrackerLocation getPreviousSavedLocation() {
	    return mPreviousSavedLocation;
	}
}
