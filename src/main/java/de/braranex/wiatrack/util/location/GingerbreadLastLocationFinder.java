package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Finds the best last known fix of all providers; when it is older than minTime or farther off
 * than minDistance, it asks for one fresh fix, which goes to the changed-location listener.
 */
public class GingerbreadLastLocationFinder implements ILastLocationFinder, LocationListener
{

  protected LocationManager locationManager;
  protected LocationListener changedLocationListener;

  public GingerbreadLastLocationFinder(Context context)
  {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public Location getLastBestLocation(int minDistance, long minTime)
  {
    Location bestResult = null;
    float bestAccuracy = Float.MAX_VALUE;
    long bestTime = Long.MIN_VALUE;
    for (String provider : locationManager.getAllProviders())
    {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location == null)
      {
        continue;
      }
      float accuracy = location.getAccuracy();
      long time = location.getTime();
      // a fix within the time limit wins by accuracy; otherwise the newest one is kept
      if (time > minTime && accuracy < bestAccuracy)
      {
        bestResult = location;
        bestAccuracy = accuracy;
        bestTime = time;
      }
      else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime)
      {
        bestResult = location;
        bestTime = time;
      }
    }
    if (changedLocationListener != null && (bestTime < minTime || bestAccuracy > minDistance))
    {
      requestSingleUpdate();
    }
    return bestResult;
  }

  protected void requestSingleUpdate()
  {
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    locationManager.requestSingleUpdate(criteria, this, Looper.getMainLooper());
  }

  @Override
  public void setChangedLocationListener(LocationListener listener)
  {
    changedLocationListener = listener;
  }

  @Override
  public void cancel()
  {
    locationManager.removeUpdates(this);
  }

  @Override
  public void onLocationChanged(Location location)
  {
    if (changedLocationListener != null && location != null)
    {
      changedLocationListener.onLocationChanged(location);
    }
    cancel();
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  @Override
  public void onProviderEnabled(String provider)
  {
  }

  @Override
  public void onProviderDisabled(String provider)
  {
  }
}
