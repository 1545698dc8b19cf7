package de.braranex.wiatrack.model;

import de.braranex.wiatrack.util.ParameterParseException;

/**
 * 
 * Represents a Parameter of a WiaTrackerLocation
 * 
 */
public class LocationParameter {

	public static final int TYPE_INT = 1;
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_STRING = 3;

    /**
     * The reason codes are not contiguous, so compare them by constant, never by range.
     */
    public static final int REASON_NOREASON = -1;
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_POLL_ANSWER = 1;
	public static final int REASON_POWER_ON = 2;
	public static final int REASON_DISTANCE = 16;
	public static final int REASON_INTERVAL_TIMER = 14;
    public static final int REASON_DIRECTION_CHANGED = 200;
    public static final int REASON_STATUS_CHANGED = 500;

    public static final String VERSION = "VERSION";
    public static final String REASON = "REASON";

	private String name = null;
	private int type;
	private String value = null;

	public LocationParameter() {
	};

	/**
	 * The constructor
	 * 
	 * @param name
	 *            Name of the parameter
	 * @param type
	 *            Type of the parameter
	 * @param value
	 *            Value of the parameter
	 */
	public LocationParameter(String name, int type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	};

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + ":" + type + ":" + value;
	}

    /**
     * Parses a String and gives a LocationParameter as result
     * 
     * @param parameterString String to parse
     * @return The parsed LocationParameter
     * @throws ParameterParseException
     *             Thrown when the String can't be parsed
     */
    public static LocationParameter parse(String parameterString) throws ParameterParseException
{
        LocationParameter parameter = null;

        // Null or empty input gives null rather than an exception; the caller skips null results.
        if (parameterString == null || parameterString.length() == 0) {
            parameter = null;
        } else {

            String[] tokens = parameterString.split(":");

            // A value containing ':' is split too, and only tokens[2] is kept. For example,
            // "T:3:12:30" yields value "12". Extra tokens are ignored.
            if (tokens.length < 3) {
                throw new ParameterParseException("Can't parse parameter from string: " + parameterString);
            } else {
                try {
                    String name = tokens[0];
                    int type = Integer.parseInt(tokens[1]);
                    String value = tokens[2];
                    parameter = new LocationParameter(name, type, value);
                } catch (NumberFormatException ex) {
                    throw new ParameterParseException("Can't parse parameter from string: " + parameterString);
                }
            }
        }
        return parameter;
    }
}
