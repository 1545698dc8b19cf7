/*
 * Shows an osmdroid map with the device location, a compass and a track line, and drives the
 * application's Bravaro login and the start/stop menu icon. Map position, zoom, tile source and
 * the location and track switches are kept in SharedPreferences, written in onPause and read in
 * onResume and when the menu is built. Choosing the track opens NewTrackDialog; its dates go to
 * LoadTrackTask, which reads stored locations for that span, puts them on the track overlay, zooms
 * to them and shows the summed distance. Open-dialog flags go into the instance state and the
 * dialogs are reopened after recreation.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.activity.UnitListActivity;
import org.osmdroid.bonuspack.overlays.Polyline;
import de.braranex.wiatrack.pro.bravaro.BravaroHelper;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.ui.activity.TMActivity;
import de.braranex.wiatrack.bravaro.db.DBHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapFragment extends Fragment implements OpenStreetMapConstants, NewTrackDialog.NewTrackDialogListener, ServiceListener {

	private static final String TAG = "MapFragment";
	private MapView mMapView;
	private SharedPreferences mPrefs;
	private MyLocationNewOverlay mLocationOverlay;
	private CompassOverlay mCompassOverlay;
	/**
	 * Bundle keys for the two dialog flags, written in onSaveInstanceState and read in
	 * onActivityCreated.
	 */
	private static final String STATE_NEW_TRACK_DIALOG_OPENED = "NewTrackDialogOpened";
	private static final String STATE_PROGRESS_DIALOG_OPENED = "ProgressDialogOpened";
	private ResourceProxy mResourceProxy;
	protected MenuItem mStartStopMenuItem;
	protected MenuItem mShowActualLocationMenuItem;
	protected MenuItem mShowTrackMenuItem;
	protected MenuItem mTrackParamsMenuItem;
	/**
	 * Whether each dialog should be showing; onActivityCreated and onResume reopen dialogs from
	 * these, and the show/dismiss helpers keep them in step.
	 */
	private boolean mNewTrackDialogOpened = false;
	private boolean mProgressDialogOpened = false;
	private boolean mUnitsDialogOpened = false;
	private Polyline mTrackOverlay;
	private ProgressDialog mProgressDialog;
	/**
	 * Span of the last loaded track in epoch milliseconds. Both stay 0 until LoadTrackTask runs,
	 * and because the instance is retained they let onResume reload the same track.
	 */
	private long mTrackFromTimestamp;
	private long mTrackToTimestamp;
	private static final int DIALOG_ABOUT_ID = 1;
	/**
	 * Passed as the menu id offset to the overlay manager in onOptionsItemSelected.
	 */
	private static final int MENU_LAST_ID = 4;
	private static final int MENU_SAMPLES = 2;
	private static final int MENU_ABOUT = 3;
	public static final String TAG_FRAGMENT_NEW_TRACK = "fragment_new_track";
	public static final String TAG_FRAGMENT_UNITS = "fragment_units";
	private WiatrackApplication mApp;
	// Bravaro
	private BravaroHelper mBravaroHelper;

	/**
	 * Logging out here ends the Bravaro session for the whole application, because the helper comes
	 * from the application object.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mApp.getBravaroHelper().logout();
		// Pairs with addServiceListener in onCreate, so the application stops calling back into
		// this fragment.
		this.mApp.removeServiceListener(this);
	}
	public static MapFragment newInstance() {
		return new MapFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (WiatrackApplication)getActivity().getApplication();
		mApp.addServiceListener(this);
		this.mBravaroHelper = mApp.getBravaroHelper();
		// TODO check if we have a service running and finish connection if yes
		if (!this.mBravaroHelper.isLoggedIn()) {
			// Logs in only when the shared helper reports no session, so an existing session is
			// reused.
			mBravaroHelper.login(null);
		}
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		mResourceProxy = new ResourceProxyImpl(inflater.getContext().getApplicationContext());
		// The map view is built in code with 256-pixel tiles and is the fragment's whole layout;
		// overlays and position are set later in onActivityCreated.
		mMapView = new MapView(inflater.getContext(), 256, mResourceProxy);
		return mMapView;
	}

	@TargetApi(11)
	private void setHardwareAccelerationOff() {
		// setLayerType exists only from API level 11, so older devices keep their default layer
		// type.
		if (Build.VERSION.SDK_INT >= 11) {
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Context context = this.getActivity();
		context.getResources().getDisplayMetrics();
		mResourceProxy = new ResourceProxyImpl(getActivity().getApplicationContext());
		// Saved map state lives in this private preferences file under zoomLevel, scrollX,
		// scrollY, tilesource, showLocation and showTrack.
		this.mPrefs = context.getSharedPreferences("org.andnav.osm.prefs", Context.MODE_PRIVATE);
		
		this.mCompassOverlay = new CompassOverlay(context, new InternalCompassOrientationProvider(context), mMapView);

		// My Location
		mLocationOverlay = new MyLocationNewOverlay(context, new GpsMyLocationProvider(context), mMapView);

		this.mTrackOverlay = new Polyline(context);
		this.mTrackOverlay.setColor(getResources().getColor(R.color.track_color));
		this.mTrackOverlay.setWidth(5);

		this.mMapView.setBuiltInZoomControls(true);
		this.mMapView.setMultiTouchControls(true);
		// Overlays draw in list order, so the track line, added last, is drawn above the location
		// marker and compass.
		this.mMapView.getOverlays().add(this.mLocationOverlay);
		this.mMapView.getOverlays().add(this.mCompassOverlay);
		this.mMapView.getOverlays().add(this.mTrackOverlay);

		// With no saved state this falls back to zoom level 1 at scroll position 0,0.
		this.mMapView.getController().setZoom(mPrefs.getInt("zoomLevel", 1));
		this.mMapView.scrollTo(mPrefs.getInt("scrollX", 0), mPrefs.getInt("scrollY", 0));

		this.mCompassOverlay.enableCompass();
		
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			this.mNewTrackDialogOpened = savedInstanceState.getBoolean(STATE_NEW_TRACK_DIALOG_OPENED);
			// After recreation the still-attached dialog is found by tag and given this instance
			// as its listener, so its result reaches the current fragment.
			if (this.mNewTrackDialogOpened) {
				NewTrackDialog ntd = (NewTrackDialog) this.getActivity().getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_NEW_TRACK);
				if (ntd != null) {
					ntd.addNewTrackDialogListener(this);
				}
			}
			this.mProgressDialogOpened = savedInstanceState.getBoolean(STATE_PROGRESS_DIALOG_OPENED);
			if (this.mProgressDialogOpened) {
				showProgressDialog();
			}
			// showTrackParametersDialog finds the restored dialog by tag and only sets the flag,
			// so no second copy opens.
			if (this.mNewTrackDialogOpened) {
				showTrackParametersDialog();
			}
		}

	}

	@Override
	public void onPause() {
		final SharedPreferences.Editor edit = mPrefs.edit();
		// Written before disableMyLocation below, so showLocation records the user's choice rather
		// than the paused state, and onResume re-enables location from it.
		edit.putString("tilesource", this.mMapView.getTileProvider().getTileSource().name());
		edit.putInt("scrollX", this.mMapView.getScrollX());
		edit.putInt("scrollY", this.mMapView.getScrollY());
		edit.putInt("zoomLevel", this.mMapView.getZoomLevel());
		edit.putBoolean("showLocation", this.mLocationOverlay.isMyLocationEnabled());
		edit.apply();

		this.mLocationOverlay.disableMyLocation();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		final String tileSourceName = mPrefs.getString("tilesource", TileSourceFactory.DEFAULT_TILE_SOURCE.name());
		try {
			// An unknown saved name throws IllegalArgumentException and the default tile source is
			// used instead.
			final ITileSource tileSource = TileSourceFactory.getTileSource(tileSourceName);
			this.mMapView.setTileSource(tileSource);
		} catch (final IllegalArgumentException e) {
			this.mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		}
		if (this.mPrefs.getBoolean("showLocation", false)) {
			this.mLocationOverlay.enableMyLocation();
		}
		// Both show helpers skip a dialog that is already open, so repeating the calls made in
		// onActivityCreated opens nothing twice.
		if (mProgressDialogOpened) {
			showProgressDialog();
		}
		if (mNewTrackDialogOpened) {
			showTrackParametersDialog();
		}
		// Reloads the last track only when the track switch is on and both timestamps are above 0,
		// for example after a rotation that kept the retained fields.
		if (this.mPrefs.getBoolean("showTrack", false) && mTrackFromTimestamp > 0 && mTrackToTimestamp > 0) {
			// get track points and show this on map
			new LoadTrackTask().execute(new Date(mTrackFromTimestamp), new Date(mTrackToTimestamp));
		}
		if (this.mPrefs.getBoolean("showCompass", false)) {
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putBoolean(STATE_NEW_TRACK_DIALOG_OPENED, mNewTrackDialogOpened);
		outState.putBoolean(STATE_PROGRESS_DIALOG_OPENED, mProgressDialogOpened);
		super.onSaveInstanceState(outState);
	}
	
	private void refreshMenu() {
		WiatrackApplication app = (WiatrackApplication) getActivity().getApplicationContext();
		BackgroundService backgroundService = app.getBackgroundService();
		boolean isActive = backgroundService != null;
		// Null until onCreateOptionsMenu has run, for example when a service callback arrives
		// before the menu exists.
		if (mStartStopMenuItem != null) {
			mStartStopMenuItem.setIcon(isActive ? mApp.getPowerOnIcon() : mApp.getPowerOffIcon());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);
		mStartStopMenuItem = menu.findItem(R.id.startstop);
		mShowActualLocationMenuItem = menu.findItem(R.id.show_actual_location);
		mShowTrackMenuItem = menu.findItem(R.id.show_track);
		mTrackParamsMenuItem = menu.findItem(R.id.new_track);
		boolean checked = this.mPrefs.getBoolean("showLocation", false);
		mShowActualLocationMenuItem.setChecked(checked);
		checked = this.mPrefs.getBoolean("showTrack", false);
		mShowTrackMenuItem.setChecked(checked);
		mTrackParamsMenuItem.setEnabled(checked);
		refreshMenu();
	}

	protected void startSampleFragment(Fragment f) {
		// The map is hidden rather than removed and the transaction is on the back stack, so Back
		// removes the added fragment and shows the map again unchanged.
		FragmentManager fm = this.getFragmentManager();
		// Create new fragment and transaction
		FragmentTransaction transaction = fm.beginTransaction();
		// Hide the map fragment and add the new fragment to the backstack
		transaction
		.hide(this)
		.add(android.R.id.content, f, "SampleFragment")
		.addToBackStack(null)
		.commit();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = true;
		if (item.getItemId() == R.id.startstop) {
			((TMActivity)getActivity()).onClickStartStopButton();
		} else if (item.getItemId() == R.id.show_actual_location) {
			// The new state is the inverse of the stored preference, not of the item's own check
			// mark; the overlay's resulting state is then stored back.
			boolean checked = this.mPrefs.getBoolean("showLocation", false);
			mShowActualLocationMenuItem.setChecked(!checked);
			if (mShowActualLocationMenuItem.isChecked()) {
				this.mLocationOverlay.enableMyLocation();
			} else {
				this.mLocationOverlay.disableMyLocation();
			}

			SharedPreferences.Editor edit = this.mPrefs.edit();
			edit.putBoolean("showLocation", this.mLocationOverlay.isMyLocationEnabled());
			edit.apply();
		} else if (item.getItemId() == R.id.show_track) {
			// Turning the track on only opens the span dialog, and points arrive later from
			// LoadTrackTask. Turning it off clears the points and disables the new-track item.
			boolean checked = this.mPrefs.getBoolean("showTrack", false);
			mShowTrackMenuItem.setChecked(!checked);
			if (!checked) {
				mTrackParamsMenuItem.setEnabled(true);
				showTrackParametersDialog();
			} else {
				this.mTrackOverlay.setPoints(new ArrayList<GeoPoint>());
				mTrackParamsMenuItem.setEnabled(false);
			}
			this.mTrackOverlay.setEnabled(mShowTrackMenuItem.isChecked());
			this.mTrackOverlay.setVisible(mShowTrackMenuItem.isChecked());
			SharedPreferences.Editor edit = this.mPrefs.edit();
			// The stored value comes from the overlay, which was just set to the item's checked
			// state.
			edit.putBoolean("showTrack", this.mTrackOverlay.isEnabled());
			edit.apply();
		} else {
			// new_track and units are handled here but still fall through to the overlay manager
			// and the switch below, so their return value comes from there.
			if (item.getItemId() == R.id.new_track) {
				showTrackParametersDialog();
			} else if (item.getItemId() == R.id.units) {
				startUnitListActivity();
			}
			if (this.mMapView.getOverlayManager().onOptionsItemSelected(item, MENU_LAST_ID, this.mMapView)) {
				return true;
			}
			// MENU_ABOUT is compared directly with the item id; any other id goes to the
			// superclass.
			switch (item.getItemId()) {
			case MENU_ABOUT:
				this.getActivity().showDialog(DIALOG_ABOUT_ID);
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retVal;
	}
	
	private void showTrackParametersDialog() {
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
		// A dialog that is still open, or was restored, is not shown a second time.
		if (fm.findFragmentByTag(TAG_FRAGMENT_NEW_TRACK) != null) {
			// The flag stays true so onSaveInstanceState still records the open dialog.
			this.mNewTrackDialogOpened = true;
			return;
		}
		NewTrackDialog ntd = new NewTrackDialog();
		// The listener is added before show, so this dialog's result reaches
		// onFinishNewTrackDialog.
		ntd.addNewTrackDialogListener(this);
		ntd.show(fm, TAG_FRAGMENT_NEW_TRACK);
		this.mNewTrackDialogOpened = true;
	}
	
	private void startUnitListActivity() {
		Intent intent = new Intent(getActivity(), UnitListActivity.class);
		startActivity(intent);
	}
	
	private void showUnitsDialog() {
		FragmentManager fm = this.getActivity().getSupportFragmentManager();
		UnitsDialog ud = new UnitsDialog();
		ud.show(fm, TAG_FRAGMENT_UNITS);
		this.mUnitsDialogOpened = true;		
	}

	private List<GeoPoint> getCurrentTrackPoints() {
		List<GeoPoint> retVal = new ArrayList<GeoPoint>();

		WiatrackApplication app = (WiatrackApplication)this.mMapView.getContext().getApplicationContext();
		DBHelper dbHelper = app.getDbHelper();

		// The cutoff is the current date with hour and minute set to 0, and the query below keeps
		// only rows with a later time.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
		cal.set(Calendar.MINUTE, 0);
		long millis = cal.getTimeInMillis();

		// query locations since the start of today
		List<WiaTrackerLocation> locations = dbHelper.getLocations("time > " + millis, null, false);
		for (WiaTrackerLocation l : locations) {
			retVal.add(new GeoPoint(l.getLatitude(), l.getLongitude()));
		}
		Log.d(TAG, "Millis=" + millis + " / Locations size: " + locations.size());
		return retVal;
	}

	private List<GeoPoint> getTrackPoints(Date from, Date to) {
		List<GeoPoint> retVal = new ArrayList<GeoPoint>();

		WiatrackApplication app = (WiatrackApplication)this.mMapView.getContext().getApplicationContext();
		DBHelper dbHelper = app.getDbHelper();

		long millisFrom = from.getTime();
		long millisTo = to.getTime();
		// Both ends are inclusive in epoch milliseconds; for example, from 1000 and to 5000 gives
		// "time >= 1000 AND time <= 5000".
		String where = "time >= " + millisFrom + " AND time <= " + millisTo;

		List<WiaTrackerLocation> locations = dbHelper.getLocations(where, null, false);
		for (WiaTrackerLocation l : locations) {
			retVal.add(new GeoPoint(l.getLatitude(), l.getLongitude()));
		}
		Log.d(TAG, "Where=\"" + where + "\" / Locations size: " + locations.size());
		return retVal;
	}

	private void insertDummyLocations(DBHelper dbHelper) {
		Calendar cal = Calendar.getInstance();
		// Starts 1000 minutes back and steps one minute per point, so the last of the 1000 points
		// is stamped near the current time; each step moves latitude and longitude by 0.001
		// degrees.
		cal.add(Calendar.MINUTE, -1 * 1000);

		double latStart = 49.84214;
		double lngStart = 8.54214;
		double deltaLatLng = 0.001;

		for (int i = 0; i < 1000; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			latStart = latStart + deltaLatLng;
			lngStart = lngStart + deltaLatLng;
			l.setLatitude(latStart);
			l.setLongitude(lngStart);
			cal.add(Calendar.MINUTE, 1);
			l.setTime(cal.getTimeInMillis());
			WiaTrackerLocation wtl = new WiaTrackerLocation(l, (byte)8);
			dbHelper.insertLocation(wtl);
		}
	}

	/**
	 * @param points
	 * @return the distance in meters
	 */
	private static int calculateDistance(List<GeoPoint> points) {
		// Sums the distances between consecutive points, each added as whole meters; for example,
		// three points give two segments, and an empty or single-point list gives 0.
		GeoPoint previous = null;
		int dist = 0;
		for (GeoPoint p : points) {
			if (previous != null) {
				dist += p.distanceTo(previous);
			}
			previous = p;
		}
		return dist;
	}

	@Override
	public void onFinishNewTrackDialog(Date from, Date to) {
		// Cleared first, so a later rotation does not reopen the dialog; if either date is null,
		// nothing is loaded.
		this.mNewTrackDialogOpened = false;
		if (from != null && to != null) {
			new LoadTrackTask().execute(from, to);
		}
	}

	@Override
	public void serviceStarted() {
		refreshMenu();		
	}

	@Override
	public void serviceStopped() {
		refreshMenu();		
	}

	private void dismissProgressDialog() {
		if (this.mProgressDialog != null) {
			this.mProgressDialog.dismiss();
		}
		this.mProgressDialogOpened = false;
	}

	private void showProgressDialog() {
		// A progress dialog that is still showing is not shown a second time.
		if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
			return;
		}
		// Indeterminate with an empty title; the flag lets onSaveInstanceState record it so it is
		// shown again after recreation.
		this.mProgressDialog = ProgressDialog.show(MapFragment.this.getActivity(), "", getString(R.string.loading_wait), true);
		this.mProgressDialogOpened = true;
	}

	/**
	 * Loads the track for the given dates in an AsyncTask
	 */
	private class LoadTrackTask extends AsyncTask<Date, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// show progressdialog
			if (!mProgressDialogOpened) {
				// Skipped when a dialog is already flagged open, for example one restored in
				// onActivityCreated before onResume started this task.
				showProgressDialog();
			}
		}

		@Override
		protected Integer doInBackground(Date... dates) {
			Date from = dates[0];
			Date to = dates[1];
			// load data in background
			List<GeoPoint> points = getTrackPoints(from, to);
			// calculate distance in meters
			int distance = calculateDistance(points);
			// The points and span are kept in these fields, where onPostExecute and a later
			// onResume read them.
			MapFragment.this.mTrackOverlay.setPoints(points);
			mTrackFromTimestamp =from.getTime();
			mTrackToTimestamp = to.getTime();
			// simulate long operation
			try {
				// The task waits 5000 ms before returning, so the progress dialog stays up at
				// least that long.
				Thread.sleep(5000);
			} catch (InterruptedException iex) {
				// ignore
			}
			return distance;
		}

		@Override
		protected void onPostExecute(Integer distance) {
			// zoom to bounds of track
			ArrayList<GeoPoint> points = (ArrayList<GeoPoint>) MapFragment.this.mTrackOverlay.getPoints();
			// Zooming happens only when the span held at least one point.
			if (points != null && points.size() > 0) {
				BoundingBoxE6 bb = BoundingBoxE6.fromGeoPoints(points);
				mMapView.zoomToBoundingBox(bb);
			}
			// hide progressdialog
			dismissProgressDialog();
			// show results
			Toast.makeText(getActivity(), getResources().getString(R.string.distance_m, distance), Toast.LENGTH_LONG).show();
		}
	}

}
