package de.braranex.wiatrack.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class provides utility methods to calculate/parse NMEA format GPRMC strings (recommended
 * minimum navigation information).
 *
 */
public class GPRMCUtil {

	/**
	 * Returns a string of the form ddMMyy, whereas dd is the day, MM is the month and yy is the
	 * last 2 digits of the year.  The string is calculated from the specified Date object and
	 * returned in UTC.
	 * @param date The specified Date object
	 * @return ddMMyy
	 */
	public static String getDDMMYYString(Date date) {
		// A new formatter per call, so concurrent callers never share one SimpleDateFormat
		// instance.
		SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy");
		// Without UTC the date would follow the device zone and could be off by a day near
		// midnight.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return formatter.format(date);
	}	
	
	/**
	 * Returns a string of the form yyyyMMdd, whereas yyyy is the 4 digit year, MM is the month
	 * and dd is the day.  The string is calculated from the specified Date object and
	 * returned in UTC.
	 * @param date The specified Date object
	 * @return yyyyMMdd
	 */
	public static String getyyyyMMddString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return formatter.format(date);
	}
	
	/**
	 * Returns a string of the form HHmmss.SSS, whereas hh is the hour (in 24h format), mm is
	 * minutes, ss is seconds and SSS milliseconds.  The string is calculated from the specified 
	 * Date object and returned in UTC.
	 * @param date The specified Date object
	 * @return HHmmss.SSS
	 */
	public static String getHHmmssSSSString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss.SSS");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return formatter.format(date);
	}	
	
	/**
	 * Returns a string of the form HHmmss, whereas hh is the hour (in 24h format), mm is
	 * minutes, ss is seconds.  The string is calculated from the specified Date object and
	 * returned in UTC.
	 * @param date The specified Date object
	 * @return HHmmss
	 */
	public static String getHHmmssString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return formatter.format(date);
	}	
	
	/**
	 * Calculates the checksum of the NMEA string by applying the XOR algorithm over all
	 * characters and returns it as a lowercase hex string, padded to at least 2 digits.
	 * 
	 * @param nmeaMessage The NMEA string
	 * @return the calculated hex checksum
	 */
	public static String calculateNMEAChecksum(String nmeaMessage) {
		// XOR of every char; the result stays below 0x10000 for any input and is below 0x100 when
		// all chars are 8-bit.
		char checksum = 0x00;
		for (int i = 0; i < nmeaMessage.length(); i++) {
			char chr = nmeaMessage.charAt(i); 
			checksum ^= chr;
		}
		
		// toHexString gives no leading zero, so 0x0a becomes "a" before padding; values of 0x100
		// or more give 3 or more digits.
		String check2 = Integer.toHexString(checksum);
		
		if(check2.length() == 1) {
			check2 = "0" + check2;
		}		
		
		return check2;
	}		
	
	/**
	 * Converts the given coordinate to a NMEA string.  The argument isLatitude determines
	 * whether the degrees shall be converted to 2 digits (latitude) or 3 digits (longitude).  The
	 * degrees are followed by the decimal minutes; the sign of the coordinate is dropped.
	 * @param coordinate the coordinate to be converted
	 * @param isLatitude determines number of left column digits (2 or 3)
	 * @return the coordinate in NMEA format
	 */
	public static String convertCoordinateToNMEA(double coordinate, boolean isLatitude) {
		int degreesMaxLength = isLatitude?2:3;
		
		// Zero and negative values both end up non-negative, so only the magnitude is formatted.
		double cleanedCoordinate = Math.abs(coordinate);
		
		// Left-pads with zeros; e.g. 8.5 as longitude gives "0008", cut to the last 3 digits
		// "008".
		String degrees = "000" + (int)cleanedCoordinate;
		degrees = degrees.substring(degrees.length() - degreesMaxLength, degrees.length());
		
		// The fractional degree as minutes, e.g. 52.25 gives 15.0, written as "5215.0" for a
		// latitude.
		double minutes = (cleanedCoordinate - (int)cleanedCoordinate) * 60;
		
		// A leading zero keeps minutes two digits wide before the point, e.g. 5.5 becomes "05.5".
		// Written without an exponent, so a tiny fraction stays a plain decimal.
		return degrees + (minutes<10?"0":"") + java.math.BigDecimal.valueOf(minutes).toPlainString();		
	}
	
	/**
	 * Returns the hemisphere indicator for the given latitude, 'N' for positive latitude values, 
	 * 'S' otherwise.
	 * @param latitude the latitude value
	 * @return 'N' or 'S'
	 */
	public static char getLatitudeHemisphere(double latitude) {
		// Zero counts as south, because only strictly positive values give 'N'.
		return latitude > 0?'N':'S';
	}	
	
	/**
	 * Returns the hemisphere indicator for the given longitude, 'E' for positive longitude values, 
	 * 'W' otherwise.
	 * @param longitude the longitude value
	 * @return 'E' or 'W'
	 */
	public static char getLongitudeHemisphere(double longitude) {
		// Zero counts as west, because only strictly positive values give 'E'.
		return longitude > 0?'E':'W';
	}	
	
	/**
	 * Converts an meters per second value into a knots value.
	 * @param metersPerSecond the value in meters per second to be converted into knots.
	 * @return the specified value converted to knots
	 */
	public static double convertMetersPerSecondToKnots(double metersPerSecond) {
		// One metre per second is about 1.943844 knots, e.g. 10 m/s gives about 19.44 knots.
		return metersPerSecond * 1.943844d;
	}	
}
