package de.braranex.wiatrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import de.braranex.wiatrack.WiatrackApplication;

import java.util.Arrays;

/**
 * We receive when we need to do something to keep "alive".
 * 
 */
public class KeepAliveReceiver extends BroadcastReceiver {
	/**
	 * Alarm type: restart the service
	 */
	public static final int ALARMTYPE_RESTART_SERVICE = 0;

	/**
	 * Alarm type: refresh AGPS data
	 */
	public static final int ALARMTYPE_RELOAD_AGPS = 1;

	/**
	 * Intent extra holding the alarm type
	 */
	public static final String ALARM_TYPE = "alarmType";

	/**
	 * Called when a broadcast is being delivered
	 * 
	 * @param context The context where this broadcast was sent from. Is never
	 *            null.
	 * @param intent The intent of the broadcast. Is never null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast assumes the application class is WiatrackApplication; any other one throws
		// ClassCastException.
		WiatrackApplication app = (WiatrackApplication) context
				.getApplicationContext();
		// A missing extra falls back to a service restart, and an unknown type does nothing at
		// all.
		int alarmType = intent.getIntExtra(ALARM_TYPE, ALARMTYPE_RESTART_SERVICE);

		if (alarmType == ALARMTYPE_RESTART_SERVICE) {
			// kill and start the service again
			restartService(app);
		} else if (alarmType == ALARMTYPE_RELOAD_AGPS) {
			// reset AGPS data
			resetAGPSData(app);
		}
	}

	/**
	 * Kills and then starts the service again
	 * 
	 * @param app The current application. Must not be null.
	 */
	private void restartService(WiatrackApplication app) {
		// restart the service
		app.writeToLog("KeepAliveReceiver: restart service");
		// The service is stopped only while it is running, so a restart also starts a service that
		// was not running.
		if (app.getBackgroundService() != null) {
			// stop first
			app.writeToLog("KeepAliveReceiver: stopping service...");
			app.stopService();
		}

		// start again...
		app.writeToLog("KeepAliveReceiver: starting service again...");
		app.startService();
		app.writeToLog("KeepAliveReceiver: the service has been restarted");
	}

	/**
	 * Resets the AGPS data. If this fails, the service is restarted instead.
	 * 
	 * @param app The current application. Must not be null.
	 */
	private void resetAGPSData(WiatrackApplication app) {
		// delete the AGPS data
		app.writeToLog("KeepAliveReceiver: starting to reset A-GPS data...");
		try {
			boolean result;
			LocationManager locationManager = (LocationManager) app
					.getSystemService(Context.LOCATION_SERVICE);
			// Each command's boolean result is only logged; a false return does not cause the
			// fallback restart.
			result = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
					"delete_aiding_data", null);
			app.writeToLog("KeepAliveReceiver: delete_aiding_data sent. Success = " + result);

			Bundle data = new Bundle();
			// The same empty Bundle is passed to both injection commands.
			result = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", data);
			app.writeToLog("KeepAliveReceiver: force_xtra_injection sent. Success = " + result);
			
			result = locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", data);
			app.writeToLog("KeepAliveReceiver: force_time_injection sent. Success = " + result);
			
			app.writeToLog("KeepAliveReceiver: A-GPS data resetted.");
		} catch (Exception ex) {
			app.writeToLog("KeepAliveReceiver: exception on reset A-GPS data:" + ex);
			app.writeToLog(ex.getMessage());
			app.writeToLog("" + Arrays.toString(ex.getStackTrace()));
			
			// restart instead
			restartService(app);
		}
	}

}
