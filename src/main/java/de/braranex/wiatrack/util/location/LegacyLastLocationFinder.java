package de.braranex.wiatrack.util.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

/**
 * For platforms before Gingerbread, which have no single-update request: the fresh fix comes
 * from ordinary updates of the GPS provider, which stop after the first one.
 */
public class LegacyLastLocationFinder extends GingerbreadLastLocationFinder
{

  public LegacyLastLocationFinder(Context context)
  {
    super(context);
  }

  @Override
  protected void requestSingleUpdate()
  {
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
  }
}
