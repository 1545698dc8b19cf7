package de.braranex.wiatrack.bravaro.util;

import android.content.SharedPreferences;

import java.util.Calendar;

public class AutostartTimeValidator {
	/**
	 * Returns true when validationTime falls inside today's configured autostart window, and also
	 * whenever validation cannot or need not run.
	 */
	public static boolean isValid(SharedPreferences settings, long validationTime) {
		// times below -1 or missing settings skip validation
		if (validationTime < -1 || settings == null) {
			return true;
		}

		boolean validate = settings.getBoolean("ValidateAutostart", false);

		// if user does not want validation return true
		if (!validate) {
			return true;
		}

		// we have valid time and we want validation
		String validFromTime = settings.getString("AutostartValidFrom", "");
		String validToTime = settings.getString("AutostartValidTo", "");

		// if validation was enabled but no times have been set return true
		if ("".equals(validFromTime) || "".equals(validToTime)) {
			return true;
		}

		// we have valid time and valid validation
		Calendar validFrom = getCalendarForTime(validFromTime);
		Calendar validTo = getCalendarForTime(validToTime);

		long validFromMillis = validFrom.getTimeInMillis();
		long validToMillis = validTo.getTimeInMillis();

		// check if validation goes over two days: a window that ends today started yesterday
		if (validFromMillis > validToMillis) {
			if (validationTime <= validToMillis) {
				validFrom.add(Calendar.DAY_OF_YEAR, -1);
				validFromMillis = validFrom.getTimeInMillis();
			} else {
				validTo.add(Calendar.DAY_OF_YEAR, 1);
				validToMillis = validTo.getTimeInMillis();
			}
		}

		// Both bounds are inclusive.
		if (validationTime >= validFromMillis && validationTime <= validToMillis) {
			return true;
		}

		return false;
	}

	private static Calendar getCalendarForTime(String time) {
		// Takes today's date with the given hour and minute, seconds and millis zeroed.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(time));
		c.set(Calendar.MINUTE, TimePreference.getMinute(time));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
