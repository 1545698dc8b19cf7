/*
 * Starts or stops the tracking service on power connect and disconnect and on dock events. Each
 * case needs its own boolean setting ("StartOnPowerConnected", "StopOnPowerDisconnected",
 * "StartOnDockConnected", "StopOnDockDisconnected"), all defaulting to false, and also needs
 * AutostartTimeValidator to accept the current time. Whether the service runs is judged only by
 * app.getBackgroundService() being null or not. Starts happen only when it is null and stops only
 * when it is not, so repeated events of the same kind do nothing.
 */
package de.braranex.wiatrack.bravaro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.util.AutostartTimeValidator;

/**
 * A receiver to get power connect/disconnect events and also dock state events.
 * 
 * 
 */
public class PowerBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "PowerBroadcastReceiver";


	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast needs the application context to be a WiatrackApplication, or it throws
		// ClassCastException.
		WiatrackApplication app = (WiatrackApplication) context.getApplicationContext();
		SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			Log.d(TAG, "Power connected");
			// A null background service counts as not running, so a second power-connected event
			// does not start the service again.
			if (app.getBackgroundService() == null) {
				// check if we should start
				boolean autoStart = settings.getBoolean("StartOnPowerConnected", false);
				// The time check is made on every start or stop attempt, so an enabled setting
				// still does nothing when the validator rejects the current time.
				boolean validDate =
					AutostartTimeValidator.isValid(settings, System.currentTimeMillis());

				if (autoStart && validDate) {
					Log.d(TAG, "Autostart on power connect set. Starting service...");
					app.startService();
				}

			} else {
				Log.d(TAG, "Don't need to start service again since it is already started.");
			}

		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			Log.d(TAG, "Power disconnected");
			// Stopping is attempted only when a service object exists. If it is null, only a log
			// line is written.
			if (app.getBackgroundService() != null) {
				// check if we should stop
				boolean autoStop = settings.getBoolean("StopOnPowerDisconnected", false);
				boolean validDate =
					AutostartTimeValidator.isValid(settings, System.currentTimeMillis());

				if (autoStop && validDate) {
					Log.d(TAG, "Autostop on power disconnect set. Stopping service...");
					app.stopService();
				}

			} else {
				Log.d(TAG, "Don't need to stop service since it is not started.");
			}

		} else if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())) {
			Log.d(TAG, "Dock event...");
			// A missing extra defaults to undocked, which is handled below and may stop the
			// service.
			int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
			// The desk and car dock states both count as docked. Any other docked state is only
			// logged.
			if (dockState == Intent.EXTRA_DOCK_STATE_CAR || dockState == Intent.EXTRA_DOCK_STATE_DESK) {
				if (app.getBackgroundService() == null) {
					// check if we should start
					boolean autoStart = settings.getBoolean("StartOnDockConnected", false);
					boolean validDate =
						AutostartTimeValidator.isValid(settings, System.currentTimeMillis());

					if (autoStart && validDate) {
						Log.d(TAG, "Autostart on dock connect set. Starting service...");
						app.startService();
					}

				} else {
					Log.d(TAG, "Don't need to start service again since it is already started.");
				}
			} else if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED) {
				if (app.getBackgroundService() != null) {
					// check if we should stop
					boolean autoStop = settings.getBoolean("StopOnDockDisconnected", false);
					boolean validDate =
						AutostartTimeValidator.isValid(settings, System.currentTimeMillis());

					if (autoStop && validDate) {
						Log.d(TAG, "Autostop on dock disconnect set. Stopping service...");
						app.stopService();
					}

				} else {
					Log.d(TAG, "Don't need to stop service since it is not started.");
				}

			}

			// This is logged for every dock event, including docked states that are neither car
			// nor desk and so cause no action.
			Log.d(TAG, "Dock state:" + dockState);
		}
	}
}
