/*
 * Runs at the scheduled daily start time and starts the application's service through the
 * application object, unless the service is already running.
 */
package de.braranex.wiatrack.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.braranex.wiatrack.pro.WiatrackApplication;

public class OnStartAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "OnStartAlarmReceiver";
	public static final String PREFERENCE_NAME = "preferenceName";
	WiatrackApplication app = null;

	@Override
    public void onReceive(Context context, Intent intent) {
		// The application is looked up once per receiver object and then cached.
		if (app == null && context != null)
			app = (WiatrackApplication) context.getApplicationContext();
		Log.d(TAG, "Starting service...");
        // Checking first means an already running service is not started a second time.
        if(!app.isServiceRunning()){
        	app.startService();
		}
        Log.d(TAG, "Service started.");
	}
}
