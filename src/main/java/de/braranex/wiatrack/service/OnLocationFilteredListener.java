/*
 * Single-method callback that hands a WiaTrackerLocation to onLocationFiltered implementers.
 */
package de.braranex.wiatrack.service;

import de.braranex.wiatrack.model.WiaTrackerLocation;

public interface OnLocationFilteredListener {
	void onLocationFiltered(WiaTrackerLocation location);
}
