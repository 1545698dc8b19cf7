/*
 * Flags computed once at class load, telling whether the device's API level is at least 5, 8, 9 or
 * 11.
 */
package de.braranex.wiatrack.util;

import android.os.Build;

public class WiatrackConstants {

	public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= 9;

	public static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;

	public static boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= 8;

	public static boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= 5;

}
