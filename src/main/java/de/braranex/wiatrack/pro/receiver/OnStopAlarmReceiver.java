/*
 * Runs at the scheduled daily stop time and stops the application's service through the
 * application object, but only if it is running.
 */
package de.braranex.wiatrack.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.braranex.wiatrack.pro.WiatrackApplication;

public class OnStopAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "OnStopAlarmReceiver";
	public static final String PREFERENCE_NAME = "preferenceName";
	WiatrackApplication app = null;

	@Override
    public void onReceive(Context context, Intent intent) {
		// The application is looked up once per receiver object and then cached.
		if (app == null && context != null)
			app = (WiatrackApplication) context.getApplicationContext();
		Log.d(TAG, "Stopping service...");
        // Checking first means nothing is stopped when the service is not running.
        if(app.isServiceRunning()){
        	app.stopService();
		}
        Log.d(TAG, "Service stopped.");
	}
}
