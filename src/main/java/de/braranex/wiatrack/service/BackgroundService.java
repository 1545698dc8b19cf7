package de.braranex.wiatrack.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background service for retrieving and sending locations
 * 
 */
public abstract class BackgroundService extends Service implements ProtocolEventListener, OnLocationFilteredListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static handle to the running service; it is set in onCreate and onStart and cleared in
	 * onDestroy.
	 */
	private static BackgroundService self = null;

	// interval to update the UI in milliseconds
	public static final long UI_REFRESH_PERIOD = 3000;

	// for logging in logcat
	public static String TAG = "Wiatrack";
	public static final String HELPER_FILE_NAME = "trace.txt";

	protected static LocationManager mgr = null;

	// default criteria for the location provider
	public static final float DEFAULT_MEASURE_EVERY_METERS = 20.0f;

	/**
	 * Long.MIN_VALUE marks that no refresh has happened yet.
	 */
	static long previousRefresh = Long.MIN_VALUE;

	/**
	 * A copy on write list lets listeners add or remove themselves during a notification without a
	 * ConcurrentModificationException.
	 */
	private static CopyOnWriteArrayList<ServiceListener> serviceListeners = new CopyOnWriteArrayList<ServiceListener>();

	/** 
	 * used Object for creating and displaying notifications
	 */
	protected NotificationManager notificationMgr;

	/**
	 * Handle to access the preferences
	 */
	public SharedPreferences settings;

	// timestamp when the last position was sent in milliseconds
	public long positionSentAt = Long.MIN_VALUE;

	public boolean stopTimer = false;

	public List<WiaTrackerLocation> notSentLocations = null;

	// most recent location from GPS
	public WiaTrackerLocation recentLocation = null;

	// user settings
	protected boolean saveTrackToFile = false;
	protected String protocolSetting = "1";

	// This is the object that receives interactions from clients
	private final IBinder mBinder = new LocalBinder();

	// Holds the application object.
	protected WiatrackApplication app = null;
	protected Protocol protocol = null;
	protected WiatrackLocationListener locationListener = null;

	// File OuputStream for duplicate log capability
	FileOutputStream fos_log;
	private PowerManager.WakeLock mWakeLock;

	public static BackgroundService getServiceObject(){
		return self;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Getting App");
		// Get the application object
		app = (WiatrackApplication) getApplication();
		app.writeToLog("Starting Service!");

		// Read all config values
		Log.d(TAG, "Init config values");
		initConfigValues();

		Log.d(TAG, "app packageName=" + app.getApplicationInfo().packageName);

		Log.d(TAG, "get location manager");
		mgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		Log.d(TAG, "is use mock locations?");

		// start location listener
		if (locationListener == null) {
			// The app's listener is reused, not createLocationListener, so it may outlive this
			// service instance.
			locationListener = app.getLocationListener();
		}

		locationListener.addOnLocationFilteredListener(this);
		locationListener.start();
		// Create the used protocol
		Log.d(TAG, "initialize protocol");
		// Subclasses build the protocol here; onLocationFiltered and onDestroy use it without a
		// null check, so it must not stay null.
		initializeProtocol();

		// Set the current service object so it can be accessed from outside.
		Log.d(TAG, "set protocol");
		BackgroundService.self = this;
		app.setProtocol(protocol);

		Log.d(TAG, "getSystemService");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// The partial wake lock is held for the whole life of the service and is released only in
		// onDestroy.
		mWakeLock.acquire();

		// Get notification manager
		notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Display a notification about us starting. We put an icon in the status bar.
		if (useNewNotificationService() == true) {
			issueNotification();
		}
		else {
			// The notification id is the string resource id, so it stays stable across restarts.
			Notification notification = getNotification(R.string.wiatrack_service_started);
			// Send the notification.
			startForeground(R.string.wiatrack_service_started, notification);
		}

		notifyServiceListeners(true);
		Log.d(TAG, "onCreate() done");
	}

	protected void issueNotification() {
		// overwrite to add a notification
	}

	/**
	 * overwrite this method to return true if message notification has been been written in issueNotification()
	 * and to return false if the notification is already sent in getNotification()
	 */
	protected boolean useNewNotificationService() {
		return false;
	}

	protected WiatrackLocationListener createLocationListener(WiatrackApplication app) {
		return new WiatrackLocationListener(app);
	}

	public WiatrackLocationListener getLocationListener() {
		return locationListener;
	}

	/**
	 * Initializes config values from the preferences
	 */
	protected void initConfigValues() {
		Log.d(TAG, "initConfigValues() getApplicationContext()=" + getApplicationContext());
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		settings.registerOnSharedPreferenceChangeListener(this);
		app.writeToLog("Application version: " + app.getAppVersion());
		app.writeToLog("Settings: " + settings.getAll());

		Log.d(TAG, "initConfigValues() before try");

		saveTrackToFile = settings.getBoolean("SaveTracksToFiles", false);
		protocolSetting = settings.getString("Protocol", "1");

		Log.d(TAG, "initConfigValues() after try");
	}

	@Override
	public void onDestroy() {
		// remove receiver for location
		if (locationListener != null) {
			locationListener.removeOnLocationFilteredListener(this);
			locationListener.stop();
			locationListener = null;
		}

		// release all protocol stuff
		protocol.shutdown();

		// Cancel the persistent notification.
		stopForeground(true);
		cancelNotification();

		app.writeToLog("Local service disconnected");
		if (fos_log != null) {
			try {
				fos_log.flush();
				fos_log.close();
				fos_log = null;
			} catch (IOException e) {
				Log.e(TAG, "Can't close LOG File Output Stream");
			}
		}

		recentLocation = null;
		// settings is set in initConfigValues during onCreate, so it must have run.
		settings.unregisterOnSharedPreferenceChangeListener(this);

		// Release the wake lock
		mWakeLock.release();

		notifyServiceListeners(false);

		// Cleared last so that listeners notified above can still reach the service.
		BackgroundService.self = null;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Restores the static handle if a start arrives after it was cleared.
		BackgroundService.self = this;
	}


	
	/**
	 * Initializes the protocol used for the service
	 */
	public abstract void initializeProtocol();

	/**
	 * This is what we use to communicate with the service.
	 * 
	 */
	public class LocalBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (app == null) {
			Log.d(TAG, "BackgroundService.onBind() 0");
		}else {
			app.writeToLog("BackgroundService.onBind() 0");
		}
		return mBinder;
	}

	/**
	 * Cancels all notifications of this service.
	 */
	private void cancelNotification() {
		notificationMgr.cancelAll();
	}

	private Notification getNotification_test(int messageId) {

		Notification mNotification  = new NotificationCompat.Builder(this)
		.setContentTitle(getText(messageId))
		.setContentText(getText(R.string.wiatrack_service))
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification))
		.setSmallIcon(R.drawable.notification_old)
		.setContentIntent(makeTrackingActivityPendingIntent())
		.addAction(R.drawable.ic_notification_large_pause, "Pause", makeTrackingActivityPendingIntent())
		.addAction(R.drawable.ic_notification_large_stop, "Stop", makeTrackingActivityPendingIntent())
		.setPriority(Notification.PRIORITY_MAX)
		.build();
		// FLAG_NO_CLEAR keeps the user from swiping the notification away.
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
		return mNotification;
	}

	protected Notification getNotification(int messageId) {
		CharSequence text = getText(messageId);
		// Uses the old Notification constructor and setLatestEventInfo, which newer API levels no
		// longer provide.
		Notification notification = new Notification(R.drawable.notification, text, System.currentTimeMillis());
		PendingIntent contentIntent = makeTrackingActivityPendingIntent();
		notification.setLatestEventInfo(this, getText(R.string.wiatrack_service), text, contentIntent);
		// the notification cannot be cleared by the user
		notification.flags |= Notification.FLAG_NO_CLEAR;
		return notification;
	}

	protected abstract PendingIntent makeTrackingActivityPendingIntent();

	private void showTrackingNotPossibleDialog() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.tracking_not_possible).setMessage(R.string.tracking_not_possible_text)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();

	}

	@Override
	public void onLocationFiltered(WiaTrackerLocation location) {
		recentLocation = location;
		// Each filtered location is handed to the protocol right away; sending is left to the
		// protocol.
		protocol.saveLocation(recentLocation);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}


	public static void addServiceListener(ServiceListener l) {
		// Adding the same listener twice has no effect, so it is notified only once.
		if(!serviceListeners.contains(l)){
			serviceListeners.add(l);
		}
	}

	public static void removeServiceListener(ServiceListener l) {
		serviceListeners.remove(l);
	}

	protected static void notifyServiceListeners(boolean started) {
		for (ServiceListener temp: serviceListeners) {
			if (started) {
				temp.serviceStarted();
			}
			else {
				temp.serviceStopped();
			}

		}
	}

}
