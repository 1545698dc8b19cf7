/*
 * Returns a new last-location finder on each call, choosing the Gingerbread implementation when
 * WiatrackConstants.SUPPORTS_GINGERBREAD is true and the legacy one otherwise.
 */
package de.braranex.wiatrack.pro.util;

import android.content.Context;

import de.braranex.wiatrack.util.WiatrackConstants;
import de.braranex.wiatrack.util.location.GingerbreadLastLocationFinder;
import de.braranex.wiatrack.util.location.ILastLocationFinder;
import de.braranex.wiatrack.util.location.LegacyLastLocationFinder;

public class PlatformSpecificImplementationFactory {
	
	public static ILastLocationFinder getLastLocationFinder(Context context) {
		return WiatrackConstants.SUPPORTS_GINGERBREAD ? new GingerbreadLastLocationFinder(context) : new LegacyLastLocationFinder(context);
	}
}
