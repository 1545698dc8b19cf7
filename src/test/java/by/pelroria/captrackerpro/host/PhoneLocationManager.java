package by.pelroria.captrackerpro.host;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The phone's location manager. A phone keeps the GPS status listeners of apps that target
 * Android versions before 11; Robolectric refuses them on newer platforms. This receiver reports
 * no satellite status, so counts come from the fixes. Fixes of a mock location app reach the
 * listeners of their provider.
 */
@Implements(LocationManager.class)
public class PhoneLocationManager extends ShadowLocationManager {

	private final Set<GpsStatus.Listener> statusListeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return statusListeners.add(listener) || true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}

	/** A mock location app's fix reaches the apps listening to that provider, as on a phone. */
	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		simulateLocation(provider, location);
	}
}
