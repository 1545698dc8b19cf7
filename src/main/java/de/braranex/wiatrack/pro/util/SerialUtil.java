package de.braranex.wiatrack.pro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import de.braranex.wiatrack.pro.lib.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Trial and licence of the pro build. The trial runs from the first start that the base
 * {@link de.braranex.wiatrack.util.SerialUtil} wrote into the lock file.
 */
public class SerialUtil extends de.braranex.wiatrack.util.SerialUtil {

	public static final long TRIAL_PERIOD_MILLIS = 30L * 24 * 60 * 60 * 1000;

	/**
	 * The first start time from the lock file's line "lock7=", or 0 when it can't be read, so
	 * that a damaged lock file ends the trial.
	 */
	public static long readFirstStartTime(Context context) {
		String prefix = LOCK_LINE + RELEVANT_INDEX + "=";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(getLockFile(context)));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(prefix)) {
						return Long.parseLong(line.substring(prefix.length()).trim());
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static boolean isTrialPeriodExpired(Context context, long time) {
		return time - readFirstStartTime(context) > TRIAL_PERIOD_MILLIS;
	}

	/** No key scheme exists, so no serial number is valid. */
	public static boolean hasValidLicense(Context context) {
		return false;
	}

	public static void showTrialPeriodExpiredDialog(Activity activity) {
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.trialperiodexpired).setPositiveButton(android.R.string.ok, null).show();
	}
}
