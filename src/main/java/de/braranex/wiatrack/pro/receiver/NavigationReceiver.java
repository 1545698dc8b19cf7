/*
 * Turns a START_ROUTE broadcast into a route request for the navigation app named by the
 * ConnectedNavigation preference. On a broadcast it looks up the application, reads that
 * preference and registers itself as a preference listener so later changes update the cached
 * choice. Each branch builds the target's own URI or intent extras from the start and destination
 * coordinates. The Yandex targets need a start position and show a toast instead when it is
 * missing. Most targets are started as new-task activities, Shturmann gets a broadcast, and
 * CityGuide is given the route through its helper before being launched.
 */
package de.braranex.wiatrack.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.bravaro.receiver.ReceiverConstants;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.util.CityGuideHelper;

public class NavigationReceiver extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "NavigationReceiver";
	/**
	 * Holds NONE until init reads the preference, whose own default is GENERIC.
	 */
	private String useNavigation = SettingsActivity.NONE;
	boolean initialized = false;
	WiatrackApplication app = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!initialized)
			init(context);
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(
				ReceiverConstants.START_ROUTE)) {
			// Long.MIN_VALUE marks a missing start position
			double fromLatitude = intent.getDoubleExtra(ReceiverConstants.FROM_LATITUDE,
					Long.MIN_VALUE);
			double fromLongitude = intent.getDoubleExtra(ReceiverConstants.FROM_LONGITUDE,
					Long.MIN_VALUE);
			// A missing destination reads as 0, and no branch checks for that.
			double toLatitude = intent.getDoubleExtra(ReceiverConstants.TO_LATITUDE, 0);
			double toLongitude = intent.getDoubleExtra(ReceiverConstants.TO_LONGITUDE, 0);
			String msg = "Getting directions from " + fromLatitude + "/"
					+ fromLongitude + " to: " + toLatitude + "/" + toLongitude;
			app.writeToLog(msg);
			Log.d(TAG, msg);
			// The Maps URI carries both start and destination, and the component is named
			// explicitly so that only the Maps activity handles it.
			if (SettingsActivity.GOOGLE_MAPS.equals(useNavigation)) {
				String uri = "http://maps.google.com/maps?saddr=" + fromLatitude
						+ "," + fromLongitude + "&daddr=" + toLatitude + ","
						+ toLongitude;
				Intent intentToDirections = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				intentToDirections.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				// A receiver's context is not an activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intentToDirections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToDirections);
			} else if (SettingsActivity.GOOGLE_NAVIGATION.equals(useNavigation)) {
				// Google Navigation gets only the destination, so the start coordinates are not
				// used here.
				String uri = "google.navigation:ll=" + toLatitude + ","
						+ toLongitude;
				Intent intentToDirections = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				intentToDirections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToDirections);
			} else if (SettingsActivity.SYGIC.equals(useNavigation)) {
				// sygic
				// http://[ANY_ANDROID_PACKAGE_NAME]/coordinate|[longitude]|[latitude]|[map_screen_type]

				String uri = "http://com.sygic.aura/coordinate|" + toLongitude
						+ "|" + toLatitude + "|drive";
				Intent intentToDirections = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				intentToDirections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToDirections);
			} else if (SettingsActivity.YANDEX_KARTY.equals(useNavigation)) {
				// The exact comparison works because getDoubleExtra returns the given default
				// unchanged when the extra is absent, and the long converts to the same double
				// both times.
				if (fromLatitude == Long.MIN_VALUE
						|| fromLongitude == Long.MIN_VALUE) {
					String errorMessage = context
							.getString(R.string.getting_dirs_impossible);
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG)
							.show();
					errorMessage = errorMessage + " from " + fromLatitude + "/"
							+ fromLongitude + " to: " + toLatitude + "/"
							+ toLongitude;
					app.writeToLog(errorMessage);
					Log.d(TAG, errorMessage);
				} else {
					Intent i = new Intent();
					// The map app takes both ends as separate double extras instead of a URI.
					i.setAction("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
					i.putExtra("lat_from", fromLatitude);
					i.putExtra("lon_from", fromLongitude);
					i.putExtra("lat_to", toLatitude);
					i.putExtra("lon_to", toLongitude);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			} else if (SettingsActivity.YANDEX_NAVIGATOR.equals(useNavigation)) {
				if (fromLatitude == Long.MIN_VALUE
						|| fromLongitude == Long.MIN_VALUE) {
					String errorMessage = context
							.getString(R.string.getting_dirs_impossible);
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG)
							.show();
					errorMessage = errorMessage + " from " + fromLatitude + "/"
							+ fromLongitude + " to: " + toLatitude + "/"
							+ toLongitude;
					app.writeToLog(errorMessage);
					Log.d(TAG, errorMessage);
				} else {
					Intent i = new Intent();
					i.setAction("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
					// setPackage limits resolution of this action to the navigator package.
					i.setPackage("ru.yandex.yandexnavi");
					i.putExtra("lat_from", fromLatitude);
					i.putExtra("lon_from", fromLongitude);
					i.putExtra("lat_to", toLatitude);
					i.putExtra("lon_to", toLongitude);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			} else if (SettingsActivity.YANDEX_KARTY_ONLINE.equals(useNavigation)) {
				if (fromLatitude == Long.MIN_VALUE
						|| fromLongitude == Long.MIN_VALUE) {
					String errorMessage = context
							.getString(R.string.getting_dirs_impossible);
					Toast.makeText(context, errorMessage, Toast.LENGTH_LONG)
							.show();
					errorMessage = errorMessage + " from " + fromLatitude + "/"
							+ fromLongitude + " to: " + toLatitude + "/"
							+ toLongitude;
					app.writeToLog(errorMessage);
					Log.d(TAG, errorMessage);
				} else {
					// Each point is written as longitude then latitude, joined by %2C, the encoded
					// comma.
					String uri = "http://m.maps.yandex.ru/?from=" + fromLongitude + "%2C"
							+ fromLatitude + "&to=" + toLongitude + "%2C" + toLatitude;
					Log.d(TAG, "Getting directions to " + uri);
					Intent intentToDirections = new Intent(
							android.content.Intent.ACTION_VIEW, Uri.parse(uri));
					intentToDirections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intentToDirections);
				}
			} else if (SettingsActivity.SHTURMANN.equals(useNavigation)) {
				// Shturmann is reached by a broadcast rather than an activity start, so no task
				// flag is set.
				Intent intentToRouter = new Intent(
						"com.shturmann.nav.action.REMOTE_CALL");
				intentToRouter.addCategory(Intent.CATEGORY_DEFAULT);
				String params = "ipc://com.shturmann.nav/routeto?lat="
						+ toLatitude + "&lon=" + toLongitude;
				intentToRouter.setData(Uri.parse(params));
				context.sendBroadcast(intentToRouter);
			} else if (SettingsActivity.GENERIC.equals(useNavigation)) {
				// With an empty label, a destination of 52.5/13.4 gives geo:52.5,13.4?q=52.5,13.4.
				String uri = "geo:" + toLatitude + "," + toLongitude;
				String label = "";
				uri += ("?q=" + toLatitude + "," + toLongitude + label);
				Intent intentToDirections = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				intentToDirections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentToDirections);
			} else if (SettingsActivity.CITYGUIDE.equals(useNavigation)) {
				// The CityGuide process is stopped and the route written before the app is
				// launched, in that order.
				CityGuideHelper.killCityGuideProcess(context);
				CityGuideHelper.writeCurrentRoute(fromLatitude, fromLongitude,
						toLatitude, toLongitude);

				// Launch application
				new Intent(android.content.Intent.ACTION_MAIN);
				PackageManager manager = context.getPackageManager();
				Intent i = manager.getLaunchIntentForPackage("cityguide.probki.net");
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				context.startActivity(i);
			} else if (SettingsActivity.NONE.equals(useNavigation)) {
				Log.d(TAG, "useNavigation==NONE, don't use navigation.");
			} else {
				Log.d(TAG, "Unknown useNavigation value:" + useNavigation);
			}
		}
	}

	private void init(Context context) {
		// The cast requires the application to be the pro application class.
		app = (WiatrackApplication) context.getApplicationContext();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Registering lets onSharedPreferenceChanged refresh useNavigation while this receiver
		// object is alive.
		settings.registerOnSharedPreferenceChangeListener(this);
		useNavigation = settings.getString("ConnectedNavigation", SettingsActivity.GENERIC);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only changes to ConnectedNavigation matter; all other keys are ignored.
		if ("ConnectedNavigation".equals(key)) {
			useNavigation = prefs.getString("ConnectedNavigation", SettingsActivity.GENERIC);
		}

	}

}
