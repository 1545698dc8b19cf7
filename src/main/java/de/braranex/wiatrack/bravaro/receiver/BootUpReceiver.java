package de.braranex.wiatrack.bravaro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.util.AutostartTimeValidator;

public abstract class BootUpReceiver extends BroadcastReceiver {

	public static final String TAG = "Wiatrack";

	/**
	 * Time out for wait for the storage to become available after the device finished booting
	 */
	private static final long TIMEOUT = 1000 * 60 * 5;

	/**
	 * Not read in this class.
	 */
	int interval = 10 * 1000;

	boolean bootCompleted = false;

	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "onReceive getAction():" + intent.getAction());
		Log.d(TAG, "onReceive after toast");
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			bootCompleted = true;

			// The wait for the storage runs on its own thread, so the main thread is not held.
			final PendingResult result = goAsync();
			new Thread(new Runnable() {
				public void run() {
					long startCheckForStorage = System.currentTimeMillis();
					long waitingTime = System.currentTimeMillis();

					// Polls every 5 seconds, so up to about 60 checks before giving up. The service start
					// is still attempted after the timeout.
					while (waitingTime - startCheckForStorage < TIMEOUT) {
						try {
							Thread.sleep(5 * 1000);
							// Write access is required because the helper files are written to external
							// storage.
							if(hasStorage(true)) {
								break;
							}
						} catch (InterruptedException e) {
							// An interrupt only skips this check; the loop keeps going until the timeout.
							e.printStackTrace();
						}
						waitingTime = System.currentTimeMillis();
					}
					// assume storage is now available, start the tracking service
					WiatrackApplication app = (WiatrackApplication) context.getApplicationContext();
					SharedPreferences settings =
						PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					boolean autoStart = settings.getBoolean("Autostart", false);
					// Checked against the time at which waiting ended, not the time of the boot broadcast.
					boolean validDate = AutostartTimeValidator.isValid(settings, waitingTime);

					if (autoStart && validDate) {
						app.startService();
					}

					Log.d(TAG, "boot completed");
					result.finish();
				}
			}).start();
			return;
		}
	}

	/**
	 * Checks whether the external storage is mounted.
	 * 
	 * @param requireWriteAccess whether a read-only mount is not enough
	 * @return true if the storage is available
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		// Returns true for a read-only mount only when requireWriteAccess is false.
		String state = Environment.getExternalStorageState();

		if (state != null) {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return true;
			} else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the background service class to start when this receiver gets the start intent.
	 * 
	 * @return the class to start
	 */
	protected abstract Class<?> getBackgroundServiceClass();

}
