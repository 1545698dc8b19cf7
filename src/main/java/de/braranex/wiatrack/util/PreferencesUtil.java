/*
 * Holds preference key names for image width and height, with default sizes of 400 by 300.
 */
package de.braranex.wiatrack.util;

public class PreferencesUtil {

	public PreferencesUtil() {

	}
	
	public static final String IMAGE_WIDTH_KEY = "ImageWidth";
	
	public static final String IMAGE_HEIGHT_KEY = "ImageHeight";
	
	public static final int DEFAULT_IMAGE_WIDTH = 400;
	
	public static final int DEFAULT_IMAGE_HEIGHT = 300;

}
