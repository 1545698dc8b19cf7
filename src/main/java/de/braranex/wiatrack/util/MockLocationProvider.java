package de.braranex.wiatrack.util;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import de.braranex.wiatrack.model.WiaTrackerLocation;

import java.util.List;

/**
 * Replays recorded positions into a test provider, one line a second on its own thread. A line
 * is a location as the trace file holds it ("time;latitude;longitude;altitude;speed;bearing;
 * satellites"); each fix is given the current time.
 */
public class MockLocationProvider extends Thread {

	private static final String TAG = "MockLocationProvider";
	private static final long INTERVAL_MILLIS = 1000;

	private final LocationManager locationManager;
	private final String mockLocationProvider;
	private final List<String> data;

	public MockLocationProvider(LocationManager locationManager, String mockLocationProvider, List<String> data) {
		this.locationManager = locationManager;
		this.mockLocationProvider = mockLocationProvider;
		this.data = data;
	}

	@Override
	public void run() {
		for (String line : data) {
			try {
				Location location = new Location(WiaTrackerLocation.parse(line));
				location.setProvider(mockLocationProvider);
				if (!location.hasAccuracy()) {
					location.setAccuracy(1f);
				}
				location.setTime(System.currentTimeMillis());
				location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				locationManager.setTestProviderLocation(mockLocationProvider, location);
			} catch (NumberFormatException e) {
				Log.d(TAG, "Skipping mock line: " + line);
			}
			try {
				Thread.sleep(INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
