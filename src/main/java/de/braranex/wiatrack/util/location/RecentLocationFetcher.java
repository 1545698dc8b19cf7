/*
 * Delivers one location to a RecentLocationListener. If the service is running and already holds a
 * recent location, that location is passed on at once on the calling thread. Otherwise the fetcher
 * subscribes to the application's location listener, starting it only when the service is not
 * running, and a background thread wakes every SLEEP_FOR ms. The first filtered location is
 * reported; if none arrives before the timeout, the last best known platform location is reported
 * instead. setRecentLocationListener must be called before startLocationFetch.
 */
package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;

public class RecentLocationFetcher implements OnLocationFilteredListener
{
  /**
   * Decides which ILastLocationFinder implementation fetchLastBestKnownLocation uses.
   */
  public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

  RecentLocationListener recentLocationListener = null;
  Context context = null;
  protected static final long SLEEP_FOR = 2000; // 2 seconds
  /**
   * Volatile because onLocationFiltered sets it on the delivering thread, while the polling thread
   * reads it and can also set it on timeout.
   */
  protected volatile boolean freshLocationFetched = false;
  private WiatrackLocationListener locationListener;
  /**
   * Records whether this fetcher started the location listener, so only then does it stop it; a
   * listener already running for the service is left running.
   */
  private boolean listenerStartedHere = false;
  
  public RecentLocationFetcher(Context context)
  {
    this.context = context;
  }

  public void setRecentLocationListener(
      RecentLocationListener locationListener)
  {
    this.recentLocationListener = locationListener;

  }

  public void startLocationFetch()
  {
    // 1000 * 60 * 2 = 120000 ms.
    long timeout = 1000 * 60 * 2; // two minutes
    WiatrackApplication app =
        (WiatrackApplication) context.getApplicationContext();
    BackgroundService service = app.getBackgroundService();
    if (app.isServiceRunning() && service != null)
    {
      WiaTrackerLocation recentLocation = service.recentLocation;
      if (recentLocation != null)
      {
        recentLocationListener.recentLocationFetched(recentLocation);
        return;
      }
    }
    startFetchingLocationThread(timeout);

  }

  private void startFetchingLocationThread(final long timeout)
  {
    WiatrackApplication app =
        (WiatrackApplication) context.getApplicationContext();
    locationListener = app.getLocationListener();
    // Reset before registering so a reused fetcher waits for a new fix, and a fix that arrives
    // before the thread runs is kept.
    freshLocationFetched = false;
    locationListener.addOnLocationFilteredListener(this);    
    listenerStartedHere = !app.isServiceRunning();
    if (listenerStartedHere)
      locationListener.start();
    Thread t = new Thread(new Runnable()
    {      
      public void run()
      {
        long startAt = System.currentTimeMillis();
        while (true)
        {
          try
          {
            Thread.sleep(SLEEP_FOR);
          }
          catch (InterruptedException e)
          {
            // An interrupt is printed and the loop continues, so only a fetched location or the
            // timeout ends the thread.
            e.printStackTrace();
          }
          if (freshLocationFetched)
            break;
          long now = System.currentTimeMillis();
          // With 2000 ms sleeps and a 120000 ms timeout, the elapsed time first exceeds the limit
          // after about 61 wake-ups.
          if (now - startAt > timeout)
          {
            // timeout reached, fetch last known location and return it; a fix filtered later is
            // not reported again, and without any known fix nothing is reported
            freshLocationFetched = true;
            locationListener.removeOnLocationFilteredListener(RecentLocationFetcher.this);
            if (listenerStartedHere)
              locationListener.stop();
            WiaTrackerLocation lastKnown = fetchLastBestKnownLocation();
            if (lastKnown != null)
              recentLocationListener.recentLocationFetched(lastKnown);
            break;
          }
        }       
      }
    });
    
    t.start();
  }

  private WiaTrackerLocation fetchLastBestKnownLocation()
  {
    ILastLocationFinder locationFinder;
    if (SUPPORTS_GINGERBREAD)
      locationFinder =
          new GingerbreadLastLocationFinder(context);
    else
      locationFinder =
          new LegacyLastLocationFinder(context);
    
    // Zero distance and zero time are passed to the finder.
    Location l = locationFinder.getLastBestLocation(0, 0);
    if (l == null)
      return null;
    return new WiaTrackerLocation(l, fetchNumberOfSatellites(l));
  }
  
  public static byte fetchNumberOfSatellites(Location location)
  {
    byte ret = 0;

    // Reads the satellites extra if present and parses its string form; a missing or non-numeric
    // value gives 0. The cast to byte keeps only the low 8 bits, so 300 becomes 44.
    Bundle extras = location.getExtras();
    if (extras != null && extras.containsKey("satellites")) {
      Object numberOfSatellites = extras.get("satellites");
      try
      {
        ret = (byte) Integer.parseInt(numberOfSatellites.toString());
      }
      catch (NumberFormatException ignored)
      {
      }
    }

    return ret;
  }

  @Override
  public void onLocationFiltered(WiaTrackerLocation location)
  {
    // only the first filtered location is reported
    if(!freshLocationFetched)
    {
      // Set before unsubscribing, so a second filtered location is ignored and the polling thread
      // stops at its next wake-up.
      freshLocationFetched = true;
      locationListener.removeOnLocationFilteredListener(this);
      if (listenerStartedHere)
        locationListener.stop();
      recentLocationListener.recentLocationFetched(location);
    }
  }


}
