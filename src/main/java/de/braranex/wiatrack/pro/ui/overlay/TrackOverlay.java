/*
 * Map overlay that adds a show/hide track item to the osmdroid options menu and, when switched on,
 * draws the locations stored over about the last month as one coloured polyline. The polyline is
 * its own overlay. Enabling this overlay loads fresh points and adds the polyline to the map's
 * overlay list, and disabling removes it. draw only syncs the polyline's visibility with
 * isEnabled.
 */
package de.braranex.wiatrack.pro.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.bravaro.db.DBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.IOverlayMenuProvider;
import org.osmdroid.views.overlay.Overlay;

public class TrackOverlay extends Overlay implements IOverlayMenuProvider {

	private static final String TAG = "TrackOverlay";

	/**
	 * Id reserved through osmdroid so it doesn't clash with other overlays; every use adds the
	 * offset the map passes in.
	 */
	private static final int MENU_ENABLED = getSafeMenuId();

	private Polyline mPolyline;

	private MapView mMapView;

	private boolean mOptionsMenuEnabled = true;

	public TrackOverlay(final Context pContext, final MapView pMapView) {
		super(pContext);
		mMapView = pMapView;
		mPolyline = new Polyline(pContext);
		mPolyline.setColor(pContext.getResources().getColor(R.color.track_color));
		mPolyline.setWidth(5);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu pMenu, int pMenuIdOffset, MapView pMapView) {
		pMenu.add(0, MENU_ENABLED + pMenuIdOffset, 0, "Show track").setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem pItem, int pMenuIdOffset, MapView pMapView) {
		// Returns true only when the track has just been shown; hiding it or an unrelated item
		// returns false.
		if (pItem.getItemId() == MENU_ENABLED + pMenuIdOffset) {
			if (!isEnabled()) {
				mPolyline.setPoints(getCurrentTrackPoints());
				mMapView.getOverlays().add(mPolyline);
				setEnabled(true);
				return true;
			} else {
				mMapView.getOverlays().remove(mPolyline);
				setEnabled(false);

				return false;
			}
		}

		return false;
	}

	@Override
	public boolean isOptionsMenuEnabled() {
		return mOptionsMenuEnabled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu, int pMenuIdOffset, MapView pMapView) {
		// The title follows the current state, so it is refreshed each time the menu opens.
		pMenu.findItem(MENU_ENABLED + pMenuIdOffset).setTitle(isEnabled() ? "Hide track" : "Show track");
		return false;
	}

	@Override
	public void setOptionsMenuEnabled(boolean pOptionsMenuEnabled) {
		this.mOptionsMenuEnabled = pOptionsMenuEnabled;
	}

	@Override
	public void setEnabled(boolean pEnabled) {
		if (pEnabled) {
			// Points are reloaded on each enable, so the track includes locations stored since it
			// was last shown.
			mPolyline.setPoints(getCurrentTrackPoints());
			mMapView.getOverlays().add(mPolyline);
		} else {
			mMapView.getOverlays().remove(mPolyline);
		}
		super.setEnabled(pEnabled);
	}

	@Override
	protected void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {
		mPolyline.setVisible(isEnabled());
	}

	private List<GeoPoint> getCurrentTrackPoints() {
		ArrayList<GeoPoint> retVal = new ArrayList<GeoPoint>();
		WiatrackApplication app = (WiatrackApplication) mMapView.getContext().getApplicationContext();
		DBHelper dbHelper = app.getDbHelper();
		// Cutoff is today at 00:00, with seconds and milliseconds kept from now, moved back one
		// month; a call at 14:30:20 gives 00:00:20 on the same day of the previous month.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.add(Calendar.MONTH, -1);
		long millis = cal.getTimeInMillis();
		// The condition is a raw string holding the cutoff in milliseconds; only locations
		// strictly newer than it become points, kept in the order returned.
		List<WiaTrackerLocation> locations = dbHelper.getLocations("time > " + millis);
		for (WiaTrackerLocation point : locations) {
			retVal.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
		}
		Log.d(TAG, "Millis=" + millis + " / Locations size: " + locations.size());
		return retVal;

	}

}
