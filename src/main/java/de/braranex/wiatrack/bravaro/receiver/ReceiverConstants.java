/*
 * Intent action and extra key names for a start-route request that carries start and destination
 * coordinates as latitude and longitude extras.
 */
package de.braranex.wiatrack.bravaro.receiver;

public class ReceiverConstants {
	/**
	 * Intent Action to start navigation of Wiatrack.
	 */
	public static final String START_ROUTE = "de.braranex.wiatrack.pro.intent.action.START_ROUTE";
	
	public static final String FROM_LATITUDE = "from_lat";

	public static final String FROM_LONGITUDE = "from_lon";
	
	public static final String TO_LATITUDE = "to_lat";

	public static final String TO_LONGITUDE = "to_lon";
}
