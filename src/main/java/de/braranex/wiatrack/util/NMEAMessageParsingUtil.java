/*
 * Converts fields of NMEA text into Java values. An RMC date field becomes UTC epoch milliseconds
 * at midnight, and degrees-and-minutes coordinates become signed decimal degrees. Numeric text
 * becomes a double or int, with 0 as the fallback. All methods are static and share only the log
 * tag.
 */
package de.braranex.wiatrack.util;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class provides utility methods to parse NMEA sentences (mainly RMC)
 * 
 */
public class NMEAMessageParsingUtil {

	private static final String TAG = "NMEAMessageParsingUtil";

	/**
	 * Returns null for null input; otherwise it only logs the text and returns a GPS-provider
	 * Location with nothing set from the message.
	 */
	public static Location parseLocationFromNmeaString(String nmeaMessage) {

		Location location = null;
		if (nmeaMessage != null) {
			location = new Location(LocationManager.GPS_PROVIDER);
			Log.d(TAG, "NMEA string:" + nmeaMessage);
		}
		return location;
	}

	/**
	 * Returns -1 for null input, for a sentence that is not RMC or has ten fields or fewer, for a
	 * date field that is not six characters long, or for non-numeric date parts. Example: date
	 * field 230394 gives day 23, month 3 and year 94, which becomes 2094-03-23 00:00:00.000 GMT.
	 */
	public static long parseDateMillisFromRMCString(String rmcString) {

		Long myMillis = -1l;

		if (rmcString != null) {
			Log.d(TAG, "NMEA string:" + rmcString);
			String[] splits = rmcString.split(",");
			if (splits != null) {

				// Field 0 must be a dollar sign, any two characters and RMC, so both GP and GN
				// talkers match.
				if (splits.length > 10 && splits[0].matches("\\$..RMC")
						&& splits[9] != null && splits[9].length() == 6) {

					String dateString = splits[9];
					try {

						Integer day = Integer.parseInt(dateString.substring(0,
								2));
						Integer month = Integer.parseInt(dateString.substring(
								2, 4));
						Integer year = Integer.parseInt(dateString.substring(4,
								6));
						Calendar cal = new GregorianCalendar(
								TimeZone.getTimeZone("GMT"));

						// Calendar months are zero-based, hence month - 1.
						cal.set(year + 2000, month - 1, day, 0, 0, 0);
						// The six-argument set leaves milliseconds unchanged from creation time,
						// so they are cleared to get an exact midnight.
						cal.set(Calendar.MILLISECOND, 0);

						myMillis = cal.getTime().getTime();

						Log.d(TAG, "day:" + day + " / month:" + month
								+ " / year:" + year);
						Log.d(TAG, "millis calculated:" + myMillis);

					} catch (NumberFormatException nfe) {
						// invalid date field, result stays -1
					}
				}
			}
		}

		return myMillis;
	}

	public static double parseTolerantDouble(String doubleString) {
		double result = 0.0;

		try {
			result = Double.parseDouble(doubleString);
		} catch (NumberFormatException nfe) {
			// not a number, fall back to 0
		}

		return result;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null too, so null text also yields 0.
	 */
	public static int parseTolerantInt(String intString) {
		int result = 0;

		try {
			result = Integer.parseInt(intString);
		} catch (NumberFormatException nfe) {
			// not a number, fall back to 0
		}

		return result;
	}

	/**
	 * Splits two characters before the decimal point into degrees and minutes. Example: 4807.038
	 * with S gives 48 + 7.038/60 = 48.1173, negated to -48.1173. Empty text gives 0.0.
	 */
	public static double parseLatitude(String strLatitude,
			String directionNorthSouth) {
		double latitude = 0.0;
		int latitudePoint = 0;
		double latitudeDecimalMinutes = 0;
		double latitudeDecimalDegree = 0;
		if (strLatitude.length() > 0) {
			latitudePoint = strLatitude.indexOf(".");
			latitudeDecimalMinutes = Double.parseDouble(strLatitude.substring(
					latitudePoint - 2, strLatitude.length()));
			latitudeDecimalDegree = Double.parseDouble(strLatitude.substring(0,
					latitudePoint - 2));
			latitude = latitudeDecimalDegree + (latitudeDecimalMinutes / 60);
			if (directionNorthSouth.equals("S"))
				latitude = -latitude;
		}
		return latitude;
	}

	/**
	 * Uses the same split as parseLatitude, so three-digit degrees work too. Example: 01131.000
	 * with W gives 11 + 31/60 = 11.5167, negated.
	 */
	public static double parseLongitude(String strLongitude,
			String directionEastWest) {
		double longitude = 0.0;
		int longitudePoint = 0;
		double longitudeDecimalMinutes = 0;
		double longitudeDecimalDegree = 0;
		if (strLongitude.length() > 0) {
			longitudePoint = strLongitude.indexOf(".");
			longitudeDecimalMinutes = Double.parseDouble(strLongitude
					.substring(longitudePoint - 2, strLongitude.length()));
			longitudeDecimalDegree = Double.parseDouble(strLongitude.substring(
					0, longitudePoint - 2));
			longitude = longitudeDecimalDegree + (longitudeDecimalMinutes / 60);
			if (directionEastWest.equals("W"))
				longitude = -longitude;
		}
		return longitude;
	}

}
