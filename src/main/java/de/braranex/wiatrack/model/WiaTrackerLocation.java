package de.braranex.wiatrack.model;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import de.braranex.wiatrack.util.ParameterParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * 
 * This class extends the Android-class "Location" by the property
 * numberOfSatellites and the delimiter 
 * 
 */
public class WiaTrackerLocation extends Location {
	/** Number of satellites used for the fix */
	private byte numberOfSatellites = 0;

	/** has the location already been sent? */
	private boolean sent = false;

	/** is this location the default location? */
	private boolean defaultLocation = false;
    /**
     * Parameters may be null; every reader below checks for null before use.
     */
    Hashtable<String, LocationParameter> parameters = new Hashtable<String, LocationParameter>();
	/**
	 * Constructor
	 * 
	 * @param location
	 *            The basics "Location" object
	 * @param satellites
	 *            The number of satellites
	 * @param parameters
	 *            The additional parameters
	 */
	public WiaTrackerLocation(Location location, byte satellites, Hashtable<String, LocationParameter> parameters) {
		super(location);
		this.numberOfSatellites = satellites;
		this.parameters = parameters;
	}

    /**
     * Constructor
     * 
     * @param location
     *            The basics "Location" object
     * @param satellites
     *            The number of satellites
     */
    public WiaTrackerLocation(Location location, byte satellites) {
            this(location, satellites, null);
    }
	
	/**
	 * Sets the number of satellites used for the fix
	 * 
	 * @param numberOfSatellites
	 *            Number of satellites
	 */
	public void setNumberOfSatellites(byte numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}

	/**
	 * Gets the number of satellites used for the fix
	 * 
	 * @return Returns the numberOfSatellites
	 */
	public byte getNumberOfSatellites() {
		return this.numberOfSatellites;
	}

	/**
	 * gps-time;latitude;longitude;altitude;speed;bearing;gps-sats, followed by
	 * six empty fields and the parameter string
	 * 
	 * @see Object#toString()
	 * @return A String with the format
	 *         "gps-time;latitude;longitude;altitude;speed;bearing;gps-sats;;;;;;parameters"
	 */
	@Override
	public String toString(){
		String retVal = "";
		// Time 0 is replaced by the current time, so output never carries a zero timestamp.
		retVal += (getTime() == 0 ? System.currentTimeMillis() : getTime()) + "" + DELIMITER;
		retVal += getLatitude() + "" + DELIMITER;
		retVal += getLongitude() + "" + DELIMITER;
		retVal += getAltitude() + "" + DELIMITER;
		retVal += getSpeed() + "" + DELIMITER;
		retVal += getBearing() + "" + DELIMITER;
		retVal += getNumberOfSatellites();
		// empty fields before the parameter string
		retVal += ";;;;;;";

		if (isSimpleDataFormatEnough() == false){
			 retVal += getParameterString();
		}
		// Every line ends with a newline, which the parse side must tolerate in its last token.
		retVal += '\n';

		return retVal;
	}
	
	public String toLogString(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		String retVal = "";
		
		// Same zero-time rule as toString. The pattern uses the default time zone, and the log
		// line has no parameters.
		long time = getTime() == 0 ? System.currentTimeMillis() : getTime();
		Date date = new Date(time);
		
		retVal = formatter.format(date) +  DELIMITER;
		retVal += getLatitude() + "" + DELIMITER;
		retVal += getLongitude() + "" + DELIMITER;
		retVal += getAltitude() + "" + DELIMITER;
		retVal += getSpeed() + "" + DELIMITER;
		retVal += getBearing() + "" + DELIMITER;
		retVal += (int)getNumberOfSatellites();
		return retVal;
	}

	/**
	 * Parses a String in the format
	 * "gps-time;latitude;longitude;altitude;speed;bearing;gps-sats" and returns
	 * a WiaTrackerLocation
	 * 
	 * @param line
	 *            The string to parse
	 * @return WiaTrackerLocation with the parsed values
	 */
	public static WiaTrackerLocation parse(String line){
		Location location = new Location(LocationManager.GPS_PROVIDER);
		WiaTrackerLocation wiaTrackerLocation = new WiaTrackerLocation(location, (byte)0);

		// StringTokenizer merges adjacent delimiters, so the six empty fields yield no tokens. The
		// eighth token, the parameter string, waits through tokenNo 7 to 11 and is taken by case
		// 12; any token after it is skipped, so the loop always ends.
		StringTokenizer tokenizer = new StringTokenizer(line, String.valueOf(DELIMITER));
		int tokenNo = 0;
		while (tokenizer.hasMoreTokens()) {
			switch (tokenNo) {
			case 0:
				wiaTrackerLocation.setTime(Long.parseLong(tokenizer.nextToken()));
				break;
			case 1:
				wiaTrackerLocation.setLatitude(Double.parseDouble(tokenizer.nextToken()));
				break;
			case 2:
				wiaTrackerLocation.setLongitude(Double.parseDouble(tokenizer.nextToken()));
				break;
			case 3:
				wiaTrackerLocation.setAltitude(Double.parseDouble(tokenizer.nextToken()));
				break;
			case 4:
				wiaTrackerLocation.setSpeed(Float.parseFloat(tokenizer.nextToken()));
				break;
			case 5:
				wiaTrackerLocation.setBearing(Float.parseFloat(tokenizer.nextToken()));
				break;
			case 6:
				// Satellite counts above 127 wrap when narrowed to byte.
				wiaTrackerLocation.setNumberOfSatellites((byte) Integer.parseInt(tokenizer.nextToken()));
				break;
            case 12:
            	try {
                    // A malformed parameter string is logged and ignored, so the location is still
                    // returned with no parameters.
                    wiaTrackerLocation.setParameters(parseParameterString(tokenizer.nextToken()));
				} catch (Exception e) {
					// no parameter
					Log.d("WiaTrackerLocation", "Can't parse parameters");
				}
            	break;
			default:
				if (tokenNo > 12) {
					tokenizer.nextToken();
				}
				break;
			}
			tokenNo++;
		}

		return wiaTrackerLocation;
	}
	/**
	 * True when there are no parameters, in which case toString omits the parameter string.
	 */
	public boolean isSimpleDataFormatEnough(){
		if (this.parameters == null || this.parameters.size() == 0 ){
			return true;
		}
		return false;
	}

    /**
     * Returns null for null or empty input. Otherwise it returns a table keyed by name; a
     * duplicate name keeps the last entry, and one bad entry throws and aborts the whole string.
     */
    public static Hashtable<String, LocationParameter> parseParameterString(String parameterString) throws ParameterParseException{
            Hashtable<String, LocationParameter> retVal;
            if (parameterString == null || parameterString.length() == 0){
                    retVal = null;
            }
            else {
                    LocationParameter parameter;
                    retVal = new Hashtable<String, LocationParameter>();

                    String[] pars = parameterString.split(",");
                    for (int i = 0; i < pars.length; i++){
                            parameter = LocationParameter.parse(pars[i]);
                            if (parameter != null){
                                    retVal.put(parameter.getName(), parameter);
                            }
                    }
                    Log.d("WiaTrackerLocation", "parseParameterString() ParameterString=\"" + parameterString + "\" => retVal=" + retVal);
            }
            return retVal;
    }
	/**
	 * Hashtable key order is not defined, so parameter order varies between runs. Entries are
	 * joined as "name:type:value" with commas.
	 */
	public String getParameterString(){
		StringBuffer retVal = new StringBuffer("");

		if (this.parameters != null){
			ArrayList<String> keyList = Collections.list(this.parameters.keys());
			boolean first = true;
			LocationParameter parameter;
			for (String key : keyList) {
				if (first){
					first = false;
				}
				else {
					retVal.append(",");
				}
				parameter = this.parameters.get(key);
				retVal.append(parameter.getName());
				retVal.append(":");
				retVal.append(""+parameter.getType());
				retVal.append(":");
				retVal.append(parameter.getValue());
			}
		}
		return retVal.toString();
	}

	/**
	 * Returns if the location has already been sent
	 * 
	 * @return sent
	 */
	public boolean isSent() {
		return this.sent;
	}

	/**
	 * Sets if the location has already been sent
	 * 
	 * @param sent
	 *            sent
	 */
	public void setSent(boolean sent) {
		this.sent = sent;
	}

	/**
	 * Delimiter
	 */
	public final static char DELIMITER = ';';

	/**
	 * Database column order. It includes accuracy, which the text format leaves out.
	 */
	public static String[] getDBColumns(){
		return new String[] { "time", "latitude", "longitude", "altitude",
				"speed", "bearing", "accuracy", "numOfSatellites", 
				"paramString", "sent" };
	}
	
    public Hashtable<String, LocationParameter> getParameters() {
            return this.parameters;
    }

    public void setParameters(Hashtable<String, LocationParameter> parameters) {
            this.parameters = parameters;
    }
    /**
     * Incoming entries overwrite existing ones that have the same name.
     */
    public void addAllParameters(Hashtable<String, LocationParameter> params){
            if (this.parameters == null){
                    this.parameters = new Hashtable<String, LocationParameter>();
            }
            if (params != null){
                    this.parameters.putAll(params);
            }
    }
    public void addParameter(LocationParameter parameter){
            if (this.parameters == null){
                    this.parameters = new Hashtable<String, LocationParameter>();
            }
            this.parameters.put(parameter.getName(), parameter);
    }
    public void removeParameter(String parameterName){
            if (this.parameters != null){
                    this.parameters.remove(parameterName);
            }
    }
	public boolean isDefaultLocation() {
		return defaultLocation;
	}

	public void setDefaultLocation(boolean defaultLocation) {
		this.defaultLocation = defaultLocation;
	}
}
