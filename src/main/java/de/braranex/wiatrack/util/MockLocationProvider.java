package de.braranex.wiatrack.util;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

/**
 * Replays recorded positions into a test provider, one line a second on its own thread. A line
 * holds latitude and longitude, then optionally altitude, speed (m/s), bearing and accuracy
 * (m), separated by commas, semicolons or blanks.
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
			String[] parts = line.trim().split("[,;\\s]+");
			if (parts.length < 2) {
				continue;
			}
			try {
				Location location = new Location(mockLocationProvider);
				location.setLatitude(Double.parseDouble(parts[0]));
				location.setLongitude(Double.parseDouble(parts[1]));
				if (parts.length > 2) location.setAltitude(Double.parseDouble(parts[2]));
				if (parts.length > 3) location.setSpeed(Float.parseFloat(parts[3]));
				if (parts.length > 4) location.setBearing(Float.parseFloat(parts[4]));
				location.setAccuracy(parts.length > 5 ? Float.parseFloat(parts[5]) : 1f);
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
