/*
 * Extends the base location listener with optional extra parameters attached to each saved
 * location: a selectable status, an odometer, the movement state, battery level, a running message
 * number and the save reason. initSettings reads each switch and name from the shared preferences,
 * and onSharedPreferenceChanged reloads only the key that changed. For each save-worthy location,
 * onSaveWorthyLocationReceived first feeds the fix to the MovementStatusStateMachine, then merges
 * getCurrentParameters into the location, adds the reason and notifies listeners. The selected
 * status is static and thus shared by every instance, and the odometer total is written back to
 * the preferences after each location.
 */
package de.braranex.wiatrack.pro.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.activity.TrackingActivity;
import de.braranex.wiatrack.service.WiatrackLocationListener;

import java.util.Hashtable;

public class WiatrackProLocationListener extends WiatrackLocationListener {

	/**
	 * Marks that no status has been chosen yet; it is also the start value of previousStatus.
	 */
	public static final int STATUS_NOTSET = -1;
	public static final long VALIDSTATUS_TIMEOUT = 2000;
	/**
	 * Upper bound of the message counter before it wraps; see getCurrentParameters.
	 */
	public static final int MAX_MESSAGE_NUMBER = 100000;

	/**
	 * Static, so setStatus from anywhere changes what every listener instance sends.
	 */
	private static int status = STATUS_NOTSET;

	private boolean useStatusParameter;
	private String statusParameterName;
	private int statusParameterType;
	/**
	 * When true, the status parameter is sent only when it differs from the last one this instance
	 * sent.
	 */
	public boolean sendStatusParameterOnSwitchOnly;
	/**
	 * Status last returned by getValidStatus on this instance.
	 */
	private int previousStatus = STATUS_NOTSET;

	private boolean useReasonParameter;
	private String reasonParameterName;

	private boolean useHodometerParameter;
	private String hodometerParameterName;
	private int hodometerParameterType = LocationParameter.TYPE_INT;
	/**
	 * Running total in whole meters, loaded from and saved back to the HodometerValue preference.
	 */
	private int hodometerValue;

	private boolean mUseBatteryLevelParameter;
	private String mBatteryLevelParameterName;
	private int mBatteryLevelParameterType;

	private boolean mUseMessageNumberParameter;
	private String mMessageNumberParameterName;

	private boolean useMovementStatusParameter;
	private String movementStatusParameterName;
	private long movementStatusStopTimeout;
	private float movementRadius;
	/**
	 * Keeps movement state across locations; it holds its own copies of the timeout and radius,
	 * which onSharedPreferenceChanged pushes to it.
	 */
	MovementStatusStateMachine mvmntStatusMachine = new MovementStatusStateMachine(movementStatusStopTimeout,
			movementRadius);

	/**
	 * Not persisted, so numbering starts at 1 for each new instance.
	 */
	private int mMessageNumberParameterValue = 0;

	public WiatrackProLocationListener(WiatrackApplication app) {
		super(app);
	}

	@Override
	protected void initSettings() {
		// Superclass settings load first; settings, used below, is inherited from there.
		super.initSettings();

		useStatusParameter = settings.getBoolean("UseStatusParameter", getDefaultUseStatusParameter());
		sendStatusParameterOnSwitchOnly = settings.getBoolean("SendStatusParameterOnSwitchOnly",
				getDefaultSendStatusParameterOnSwitchOnly());
		fetchStatusParameterName();

		// Stored as a string preference, so it is parsed here.
		statusParameterType = Integer.parseInt(settings.getString("StatusParameterType", "1"));

		useHodometerParameter = settings.getBoolean("UseHodometerParameter", getDefaultUseHodometerParameter());
		fetchHodometerParameterName();
		fetchHodometerValue();

		useReasonParameter = settings.getBoolean("UseReasonParameter", getDefaultUseReasonParameter());
		fetchReasonParameterName();

		mUseMessageNumberParameter = settings.getBoolean("UseMessageNumberParameter",
				getDefaultUseMessageNumberParameter());
		fetchMessageNumberParameterName();

		useMovementStatusParameter = settings.getBoolean("UseMovementStatusParameter",
				getDefaultUseMovementStatusParameter());
		fetchMovementStatusParameterName();
		fetchMovementStatusStopTimeout();
		fetchMovementRadius();

		mUseBatteryLevelParameter = settings.getBoolean("UseBatteryLevelParameter", getDefaultUseBatteryLevelParameter());
		fetchBatteryLevelParameterName();
		// Battery level is always sent as a double, whatever the preferences hold.
		mBatteryLevelParameterType = LocationParameter.TYPE_DOUBLE;
	}

	/**
	 * Overridable defaults used when a preference is missing; only the status parameter is on by
	 * default.
	 */
	protected boolean getDefaultUseBatteryLevelParameter() {
		return false;
	}

	protected boolean getDefaultUseMovementStatusParameter() {
		return false;
	}

	protected boolean getDefaultUseReasonParameter() {
		return false;
	}

	protected boolean getDefaultUseMessageNumberParameter() {
		return false;
	}

	protected boolean getDefaultUseHodometerParameter() {
		return false;
	}

	protected boolean getDefaultSendStatusParameterOnSwitchOnly() {
		return false;
	}

	protected boolean getDefaultUseStatusParameter() {
		return true;
	}

	/**
	 * Trims the stored name and falls back to BTRY when it is blank, so a name made only of spaces
	 * never becomes a parameter key.
	 */
	private void fetchBatteryLevelParameterName() {
		mBatteryLevelParameterName = settings.getString("BatteryLevelParameterName", "BTRY");
		mBatteryLevelParameterName = mBatteryLevelParameterName.trim();

		if (mBatteryLevelParameterName.length() == 0) {
			mBatteryLevelParameterName = "BTRY";
		}
	}

	/**
	 * Same trim-and-default rule, with STATUS as the fallback.
	 */
	private void fetchStatusParameterName() {
		statusParameterName = settings.getString("StatusParameterName", "STATUS");
		statusParameterName = statusParameterName.trim();

		if (statusParameterName.length() == 0) {
			statusParameterName = "STATUS";
		}
	}

	/**
	 * A stored total that is not a number resets the odometer to 0 rather than failing.
	 */
	private void fetchHodometerValue() {
		try {
			hodometerValue = Integer.parseInt(settings.getString("HodometerValue", "0"));
		}catch(NumberFormatException ex) {
			hodometerValue = 0;
		}
	}

	/**
	 * Same trim-and-default rule, with DIST as the fallback.
	 */
	private void fetchHodometerParameterName() {
		hodometerParameterName = settings.getString("HodometerParameterName", "DIST");
		hodometerParameterName = hodometerParameterName.trim();

		if (hodometerParameterName.length() == 0) {
			hodometerParameterName = "DIST";
		}
	}

	/**
	 * Same trim-and-default rule, with LocationParameter.REASON as the fallback.
	 */
	private void fetchReasonParameterName() {
		reasonParameterName = settings.getString("ReasonParameterName", LocationParameter.REASON);
		reasonParameterName = reasonParameterName.trim();

		if (reasonParameterName.length() == 0) {
			reasonParameterName = LocationParameter.REASON;
		}
	}

	/**
	 * Same trim-and-default rule, with MSGNUM as the fallback.
	 */
	private void fetchMessageNumberParameterName() {
		mMessageNumberParameterName = settings.getString("MessageNumberParameterName", "MSGNUM");
		mMessageNumberParameterName = mMessageNumberParameterName.trim();

		if (mMessageNumberParameterName.length() == 0) {
			mMessageNumberParameterName = "MSGNUM";
		}
	}

	/**
	 * Same trim-and-default rule, with MVMNTSTS as the fallback.
	 */
	private void fetchMovementStatusParameterName() {
		movementStatusParameterName = settings.getString("MovementStatusParameterName", "MVMNTSTS");
		movementStatusParameterName = movementStatusParameterName.trim();

		if (movementStatusParameterName.length() == 0) {
			movementStatusParameterName = "MVMNTSTS";
		}
	}

	private void fetchMovementStatusStopTimeout() {
		try {
			// The preference is in seconds: "60" gives 60 * 1000 = 60000 ms, and the long literal
			// keeps the product from overflowing int; text that cannot be parsed falls back to
			// 60000.
			movementStatusStopTimeout = Integer.parseInt(settings.getString("StopTimeout", "60")) * 1000l;
		}catch(NumberFormatException ex) {
			movementStatusStopTimeout = 60000;
		}
	}

	/**
	 * Radius handed to the state machine; text that cannot be parsed falls back to 30.
	 */
	private void fetchMovementRadius() {
		try {
			movementRadius = Float.parseFloat(settings.getString("MovementRadius", "30"));
		}catch(NumberFormatException ex) {
			movementRadius = 30;
		}
	}

	/**
	 * Fixes the shared status to defaultState on the first call; later calls return the stored
	 * value and ignore the argument unless the status is STATUS_NOTSET again.
	 */
	public static int getStatus(int defaultState) {
		if (status == STATUS_NOTSET) {
			status = defaultState;
		}

		return status;
	}

	public static void setStatus(int status) {
		WiatrackProLocationListener.status = status;
	}

	/**
	 * Example with sendStatusParameterOnSwitchOnly on: a first call with status 2 returns its
	 * value, a second call with status still 2 returns null, and after setStatus(3) the next call
	 * returns the value for 3.
	 */
	public String getValidStatus() {
		String retVal = null;

		// With sendStatusParameterOnSwitchOnly an unchanged status returns null
		if (!sendStatusParameterOnSwitchOnly
				|| previousStatus == STATUS_NOTSET || previousStatus != status) {
			// An unset status is replaced by the activity's default state and kept in the shared
			// field.
			if (status == STATUS_NOTSET) {
				status = TrackingActivity.getDefaultState(app.getApplicationContext());
			}
			previousStatus = status;
			// The status number is the key into the states from TrackingActivity, and the chosen
			// entry's value is what gets sent.
			retVal = TrackingActivity.getStates(app.getApplicationContext()).get(status).getValue();
		}

		return retVal;
	}

	@Override
	public Hashtable<String, LocationParameter> getCurrentParameters(Location location, Location lastLocation) {

		// Superclass parameters come first; each later put is keyed by the configured name, so a
		// duplicate name replaces the earlier entry.
		Hashtable<String, LocationParameter> retVal = super.getCurrentParameters(location, lastLocation);

		// A null from the superclass still yields a table, so callers always get a non-null
		// result.
		if (retVal == null) {
			retVal = new Hashtable<String, LocationParameter>();
		}

		if (useStatusParameter) {
			String status = getValidStatus();
			// An empty or withheld status adds nothing.
			if (status != null && status.length() > 0) {
				retVal.put(statusParameterName, new LocationParameter(statusParameterName,
						statusParameterType, status));
			}
		}

		if (useHodometerParameter) {
			int legMeters = 0;

			if (lastLocation != null) {
				// Each leg is rounded to whole meters before it is added, e.g. 12.4 adds 12 and
				// 12.5 adds 13; a location with no lastLocation adds 0.
				legMeters = Math.round(location.distanceTo(lastLocation));
			}

			hodometerValue += legMeters; 

			retVal.put(hodometerParameterName, new LocationParameter(hodometerParameterName,
					hodometerParameterType, "" + hodometerValue));
			// commit writes synchronously, so the total survives restarts and fetchHodometerValue
			// reloads it.
			settings.edit().putString("HodometerValue", "" + hodometerValue).commit();
		}

		if(useMovementStatusParameter) {
			// Reflects the fix just registered, because onSaveWorthyLocationReceived feeds the
			// state machine before calling here; it is -1 before any fix.
			int movementStatus = mvmntStatusMachine.getMovementStatus();
			retVal.put(movementStatusParameterName, new LocationParameter(movementStatusParameterName,
					LocationParameter.TYPE_INT, "" + movementStatus));
		}

		if(mUseBatteryLevelParameter) {
			double batteryLevel = getBatteryLevel();
			// getBatteryLevel returns -1 when the level is unknown, and this test also leaves out
			// a level of exactly 0.
			if(batteryLevel > 0) {
				retVal.put(mBatteryLevelParameterName, new LocationParameter(mBatteryLevelParameterName,
						mBatteryLevelParameterType, "" + batteryLevel));
			}
		}

		if(mUseMessageNumberParameter) {

			// The wrap check runs before the increment, so sent numbers run from 1 to 100001: a
			// value of 100000 sends 100001, and the next call resets to 0 and sends 1.
			if(mMessageNumberParameterValue > MAX_MESSAGE_NUMBER) {
				mMessageNumberParameterValue = 0;
			}

			mMessageNumberParameterValue++;
			retVal.put(mMessageNumberParameterName, new LocationParameter(mMessageNumberParameterName,
					LocationParameter.TYPE_INT, "" + mMessageNumberParameterValue));
		}

		if (useReasonParameter) {
		}

		return retVal;
	}

	private double getBatteryLevel() {
		double retVal = -1;

		// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without
		// registering anything.
		Intent batteryIntent = app.getApplicationContext().registerReceiver(null, 
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		if(level >= 0 && scale > 0) {
			// Fraction of a full charge, e.g. level 45 on scale 100 gives 0.45.
			retVal = ((double) level) / ((double) scale);
		}

		return retVal;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Reloads only the setting for the changed key; the timeout and radius are also handed to
		// the state machine, which keeps its own copies.
		super.onSharedPreferenceChanged(prefs, key);

		if ("UseStatusParameter".equals(key)) {
			useStatusParameter = settings.getBoolean("UseStatusParameter", true);
		} else if ("SendStatusParameterOnSwitchOnly".equals(key)) {
			sendStatusParameterOnSwitchOnly = settings.getBoolean("SendStatusParameterOnSwitchOnly", false);
		} else if ("StatusParameterName".equals(key)) {
			fetchStatusParameterName();
		} else if ("StatusParameterType".equals(key)) {
			statusParameterType = Integer.parseInt(settings.getString("StatusParameterType", "1"));
		} else if ("UseHodometerParameter".equals(key)) {
			useHodometerParameter = settings.getBoolean("UseHodometerParameter", false);
		} else if ("HodometerParameterName".equals(key)) {
			fetchHodometerParameterName();
		} else if ("HodometerValue".equals(key)) {
			fetchHodometerValue();
		} else if ("UseReasonParameter".equals(key)) {
			useReasonParameter = settings.getBoolean("UseReasonParameter", false);
		} else if ("ReasonParameterName".equals(key)) {
			fetchReasonParameterName();
		} else if ("UseMessageNumberParameter".equals(key)) {
			mUseMessageNumberParameter = settings.getBoolean("UseMessageNumberParameter", false);
		} else if ("MessageNumberParameterName".equals(key)) {
			fetchMessageNumberParameterName();
		} else if ("UseMovementStatusParameter".equals(key)) {
			useMovementStatusParameter = settings.getBoolean("UseMovementStatusParameter", false);
		} else if ("MovementStatusParameterName".equals(key)) {
			fetchMovementStatusParameterName();
		} else if ("StopTimeout".equals(key)) {
			fetchMovementStatusStopTimeout();
			mvmntStatusMachine.setStopTimeout(movementStatusStopTimeout);
		} else if ("MovementRadius".equals(key)) {
			fetchMovementRadius();
			mvmntStatusMachine.setMovementRadius(movementRadius);
		} else if ("UseBatteryLevelParameter".equals(key)) {
			mUseBatteryLevelParameter = settings.getBoolean("UseBatteryLevelParameter", getDefaultUseBatteryLevelParameter());
		} else if ("BatteryLevelParameterName".equals(key)) {
			fetchBatteryLevelParameterName();
		}
	}

	public String getStatusParameterName() {
		return statusParameterName;
	}

	public void setStatusParameterName(String statusParameterName) {
		this.statusParameterName = statusParameterName;
	}

	public int getStatusParameterType() {
		return statusParameterType;
	}

	public void setStatusParameterType(int statusParameterType) {
		this.statusParameterType = statusParameterType;
	}

	public boolean isUseHodometerParameter() {
		return useHodometerParameter;
	}

	public void setUseHodometerParameter(boolean useHodometerParameter) {
		this.useHodometerParameter = useHodometerParameter;
	}

	public String getHodometerParameterName() {
		return hodometerParameterName;
	}

	public void setHodometerParameterName(String hodometerParameterName) {
		this.hodometerParameterName = hodometerParameterName;
	}

	public int getHodometerParameterType() {
		return hodometerParameterType;
	}

	public void setHodometerParameterType(int hodometerParameterType) {
		this.hodometerParameterType = hodometerParameterType;
	}

	public int getHodometerValue() {
		return hodometerValue;
	}

	public void setHodometerValue(int hodometerValue) {
		this.hodometerValue = hodometerValue;
	}

	public boolean isUseReasonParameter() {
		return useReasonParameter;
	}

	public void setUseReasonParameter(boolean useReasonParameter) {
		this.useReasonParameter = useReasonParameter;
	}

	public String getReasonParameterName() {
		return reasonParameterName;
	}

	public void setReasonParameterName(String reasonParameterName) {
		this.reasonParameterName = reasonParameterName;
	}

	@Override
	public void onSaveWorthyLocationReceived(int reason, WiaTrackerLocation location) {
		// Registering first makes the movement status parameter added below describe this
		// location, judged against the previous saved one.
		mvmntStatusMachine.registerLocation(mPreviousSavedLocation, location);
		location.addAllParameters(getCurrentParameters(location, mPreviousSavedLocation));
		if (useReasonParameter) {
			location.addParameter(new LocationParameter(reasonParameterName, LocationParameter.TYPE_INT, "" + reason));
			// A power-on reason additionally attaches the app version as a VERSION parameter.
			if (reason == LocationParameter.REASON_POWER_ON) {
				location.addParameter(new LocationParameter(LocationParameter.VERSION, LocationParameter.TYPE_STRING, app.getAppVersion()));
			}
		}
		String text = "Save worthy location received: " + location;
		app.writeToLog(text);

		// Listeners are notified last, after all parameters are attached.
		notifyListeners(location);
	}
}
