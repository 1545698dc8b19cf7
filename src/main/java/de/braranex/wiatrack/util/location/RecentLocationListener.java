/*
 * Receives the single location produced by a RecentLocationFetcher fetch.
 */
package de.braranex.wiatrack.util.location;

import de.braranex.wiatrack.model.WiaTrackerLocation;

public interface RecentLocationListener 
{
  public abstract void recentLocationFetched(WiaTrackerLocation recentLocation);
}
