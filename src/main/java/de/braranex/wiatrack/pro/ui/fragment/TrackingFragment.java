/*
 * Drives the pro tracking screen: a swipeable status pager, an SOS button, start/stop licence
 * gating and an options menu, layered on the base tracking fragment. Status settings are read from
 * default shared preferences into static fields by initConfigValues and kept current by
 * onSharedPreferenceChanged; the static state list they produce feeds the pager adapter, the
 * default-state lookups and the background saver. Choosing a status page sets the listener's
 * status and, if the running service has a recent location, starts a thread that saves that
 * location two seconds later if the status is still unchanged. Starting or stopping tracking
 * passes through licence and trial checks before reaching the hosting activity. A login-rejected
 * broadcast receiver is registered in onResume and removed in onPause.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.bravaro.protocol.BravaroIPSProtocol;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.activity.AboutActivity;
import de.braranex.wiatrack.pro.activity.HelpActivity;
import de.braranex.wiatrack.pro.activity.settings.SettingsActivity;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.service.WiatrackProLocationListener;
import de.braranex.wiatrack.pro.service.WiatrackProTrackingService;
import de.braranex.wiatrack.pro.status.StateModel;
import de.braranex.wiatrack.pro.util.SerialUtil;
import de.braranex.wiatrack.pro.util.UpdatesChecker;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.ui.activity.TMActivity;
import de.braranex.wiatrack.bravaro.ui.fragment.CountdownSOSDialogFragment;
import de.braranex.wiatrack.bravaro.util.SOSSender;

import java.util.List;

public class TrackingFragment extends de.braranex.wiatrack.bravaro.ui.fragment.TrackingFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Parsed status list shared by every instance and by the saver thread; null until initStates
	 * runs, which getStates and getDefaultState(Context) trigger lazily.
	 */
	private static List<StateModel> states = null;
	private static int defaultState = -1;
	private static boolean useStatusParameter;
	private static String statusParameterName;
	private static String statusParameterValues;
	private static boolean showSOSButton;
	/**
	 * Static, so the update dialog appears at most once per process even when the view is
	 * recreated.
	 */
	private static boolean updateInfoShown = false;


	private TitlePageIndicator indicator;
	private ViewPager statusPager;
	private StatusPagerAdapter statusPagerAdapter;
	/**
	 * Set by initStatusPager; lets a later UseStatusParameter preference change skip a second
	 * adapter and listener setup.
	 */
	private boolean statusPagerInitialized = false;

	/**
	 * Captured in onCreateOptionsMenu; stays null until the menu exists, so every icon update
	 * checks it first.
	 */
	private MenuItem mStartStopMenuItem;

	protected Button sosButton;

	/**
	 * Guards initStates so preferences are read only when initConfigValues has not yet run in this
	 * process.
	 */
	private static boolean configValuesInitialized = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        app = (WiatrackApplication) getActivity().getApplication();
		// The retained instance keeps its non-static fields across configuration changes, while
		// the view and initializeFields run again each time.
		setRetainInstance(true);
		setHasOptionsMenu(true);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tracking, container, false);


	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs here rather than in onCreate because it looks views up through getView(), which is
		// null before the view exists.
		initializeFields();
	}


	private void initializeFields() {
		app.writeToLog("pro.TrackingActivity.onCreate() 0");

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Reads preferences before the listener is registered, so the static fields already hold
		// current values when the first change callback arrives.
		initConfigValues(prefs);

		// Registered on every view creation with the same listener, so later preference edits
		// update the static fields while the view lives; onDestroyView unregisters it.
		prefs.registerOnSharedPreferenceChangeListener(this);

		statusPagerAdapter = new StatusPagerAdapter();

		statusPager = (ViewPager) getView().findViewById(R.id.StatusPager);
		indicator = (TitlePageIndicator) getView().findViewById(R.id.StatusPageIndicator);

		// With the status parameter off, the pager is left without an adapter and hidden; a later
		// preference change can set it up.
		if (useStatusParameter) {
			initStatusPager();
		} else {
			indicator.setVisibility(View.INVISIBLE);
			statusPager.setVisibility(View.INVISIBLE);
		}

		sosButton = (Button) getView().findViewById(R.id.SOSButton);
		sosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSOSButton();
			}
		});

		// Shown only if not yet shown, the user enabled update checks and an update is known; Yes
		// opens the release notes address with ACTION_VIEW.
		if (!updateInfoShown && (SettingsActivity.isCheckForUpdates(getActivity().getApplicationContext()))
				&& de.braranex.wiatrack.pro.WiatrackApplication.isUpdateAvailable()) {
			final UpdatesChecker.UpdateInfo info = de.braranex.wiatrack.pro.WiatrackApplication.getShortUpdateInfo();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(R.string.newversionavailable)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(info.releaseNotesURL));
							startActivity(i);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

			updateInfoShown = true;
		}

		app.writeToLog("pro.TrackingActivity.onCreate() 100");
	}


	/**
	 * Reparses the states, styles the indicator, attaches the adapter and installs the page
	 * listener; the footer line height of 4 dp becomes 4 px on a density of 1.0 and 12 px on 3.0.
	 */
	private void initStatusPager() {

		initStates(getActivity().getApplicationContext());

		float density = getResources().getDisplayMetrics().density;
		indicator.setFooterLineHeight(4.0f * density);
		indicator.setFooterColor(0xFF777777);
		indicator.setSelectedBold(true);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);

		statusPager.setAdapter(statusPagerAdapter);

		final de.braranex.wiatrack.pro.WiatrackApplication app = (de.braranex.wiatrack.pro.WiatrackApplication) getActivity()
				.getApplication();

		indicator.setViewPager(statusPager);

		// The listener is set on the indicator, which has taken over the pager's page-change
		// callbacks through setViewPager.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				WiatrackProLocationListener.setStatus(pos);
				app.writeToLog("Status changed to:" + states.get(pos).getText() + " pos:" + pos);

				BackgroundService service = app.getBackgroundService();
				if (service != null) {
					if (service.recentLocation != null) {
						// The save is deferred to a thread; swiping 0 to 1 to 2 within two seconds
						// starts two threads, and only the one for page 2 finds its status still
						// current and saves.
						StatusSaverRunnable saver = new StatusSaverRunnable(pos);
						Thread t = new Thread(saver);
						t.start();
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		statusPagerInitialized = true;
	}


	/**
	 * With a valid licence the activity stops tracking at once; without one, an expired trial only
	 * shows the expired dialog, and an active trial stops only after the user confirms the trial
	 * notice.
	 */
	public void stopService() {

		if (!hasValidLicense()) {
			if (isTrialPeriodExpired()) { //after expired
				app.writeToLog("Trial period has been expired");
				showTrialPeriodExpiredDialog();
			} else { //in "free" trial

				showYouAreUsingTrialVersionDialog_Stop();
			}
		} else {
			((TMActivity) getActivity()).stopService();
			refreshScreen();
		}
	}


	/**
	 * Same gating as stopService, ending in the activity's startService and a screen refresh.
	 */
	public void startService() {

		if (!hasValidLicense()) {
			if (isTrialPeriodExpired()) { //after expired
				showTrialPeriodExpiredDialog();
			} else { //in "free" trial

				showYouAreUsingTrialVersionDialog_Start();
			}
		} else {
			((TMActivity) getActivity()).startService();
			refreshScreen();
		}
	}


	protected void showTrialPeriodExpiredDialog() {
		SerialUtil.showTrialPeriodExpiredDialog(getActivity());
	}


	protected boolean isTrialPeriodExpired() {
		return SerialUtil.isTrialPeriodExpired(getActivity().getApplicationContext(),
				System.currentTimeMillis());
	}


	protected boolean hasValidLicense() {
		return SerialUtil.hasValidLicense(getActivity());
	}


	/**
	 * Linkify turns addresses in the trial text into spans; confirming the dialog starts the
	 * service and refreshes the screen.
	 */
	private void showYouAreUsingTrialVersionDialog_Start() {

		SpannableString s = new SpannableString(getResources().getString(R.string.thisistrial));
		Linkify.addLinks(s, Linkify.ALL);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(s)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								((TMActivity) getActivity()).startService();
								refreshScreen();
							}
						});


		AlertDialog alert = builder.create();
		// The message view is looked up after show, because the dialog builds its content view
		// then; without the link movement method the spans would not react to taps.
		alert.show();

		//Get the dialog message TextView and set the movement method
		((TextView) alert.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}


	/**
	 * Mirror of the start variant; confirming stops the service instead.
	 */
	private void showYouAreUsingTrialVersionDialog_Stop() {

		SpannableString s = new SpannableString(getResources().getString(R.string.thisistrial));
		Linkify.addLinks(s, Linkify.ALL);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(s)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								((TMActivity) getActivity()).stopService();
								refreshScreen();
							}
						});


		AlertDialog alert = builder.create();
		alert.show();

		//Get the dialog message textview and set the movement method
		((TextView) alert.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());

	}


	/**
	 * Returns the index of the first state flagged as default, or 0 if none is or the list is
	 * empty; it reads states directly, so initStates must already have run, as it has once the
	 * pager is set up.
	 */
	public static int getDefaultState() {
		for (int i = 0; i < states.size(); i++) {
			StateModel state = states.get(i);
			if (state.isDefaultState()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Loads preferences first if nothing has read them yet, then rebuilds the list from the
	 * current values string, replacing any list the adapter held.
	 */
	private static void initStates(Context ctx) {
		if (!configValuesInitialized) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			initConfigValues(prefs);
		}

		states = StateModel.parseStatesFromString(statusParameterValues);
	}


	/**
	 * Same search as the no-argument variant, but it parses the states on first use and stores the
	 * result in the static defaultState field.
	 */
	public static int getDefaultState(Context context) {
		if (states == null) {
			initStates(context);
		}

		// The loop stops at the first state flagged as default; if none is flagged, the first
		// state is the default.
		defaultState = -1;
		for (int i = 0; i < states.size(); i++) {
			StateModel state = states.get(i);
			if (state.isDefaultState()) {
				defaultState = i;
				break;
			}
		}

		if (defaultState == -1) {
			defaultState = 0;
		}

		return defaultState;
	}

	/**
	 * Lazy accessor that parses the states on the first call and then returns the shared list.
	 */
	public static List<StateModel> getStates(Context ctx) {
		if (states == null) {
			initStates(ctx);
		}

		return states;
	}


	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BravaroIPSProtocol.ACTION_LOGIN_REJECTED);
		getActivity().registerReceiver(receiver, filter);

		// Passing true moves a visible pager to the listener's current status each time the screen
		// returns.
		refreshStatusPager(true);

		// Reapplies the SOS preference on each resume, so a change made in settings shows when the
		// user comes back.
		if (showSOSButton) {
			sosButton.setVisibility(View.VISIBLE);
		} else {
			sosButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Treats any existing background service as active; onPrepareOptionsMenu calls it so the icon
	 * matches whenever the menu is shown.
	 */
	private void refreshStartStopMenuItem() {
		boolean serviceActive = false;
		final BackgroundService service = app.getBackgroundService();
		if (service != null) {
			serviceActive = true;
		}
		if (serviceActive) {

			if (mStartStopMenuItem != null) {
				mStartStopMenuItem.setIcon(R.drawable.ic_menu_power_on);
			}
		} else {
			if (mStartStopMenuItem != null) {
				mStartStopMenuItem.setIcon(R.drawable.ic_menu_power_off);
			}

		}
	}


	/**
	 * The pager is visible only when the status parameter is enabled, a service exists and it has
	 * a recent location; on becoming visible it reparses the states and resets the adapter so
	 * edited values show.
	 */
	private void refreshStatusPager(boolean setCurrentItem) {
		boolean serviceActive = false;

		BackgroundService service = app.getBackgroundService();
		if (service != null) {
			serviceActive = true;
		}


		boolean hasFix = false;
		if (service != null) {
			if (service.recentLocation != null) {
				hasFix = true;
			}
		}

		boolean statusVisible = false;
		if (useStatusParameter && serviceActive && hasFix) {
			statusVisible = true;
		}

		if (statusVisible) {
			if (indicator.getVisibility() != View.VISIBLE) {
				// Not visible. Initialize & show it

				initStates(getActivity().getApplicationContext());
				statusPager.setAdapter(statusPagerAdapter);

				// The index passed to the indicator is what the listener's getStatus returns when
				// given the default state index.
				indicator.setCurrentItem(WiatrackProLocationListener.getStatus(getDefaultState(getActivity().getApplicationContext())));
				indicator.setVisibility(View.VISIBLE);
				statusPager.setVisibility(View.VISIBLE);

			} else {
				// Already initialized. Set active item to default status
				if (setCurrentItem) {
					indicator.setCurrentItem(WiatrackProLocationListener.getStatus(getDefaultState(getActivity().getApplicationContext())));
				}
			}

		} else {
			// status pager must be hidden
			if (!statusVisible) {
				if (indicator.getVisibility() == View.VISIBLE) {
					indicator.setVisibility(View.INVISIBLE);
					statusPager.setVisibility(View.INVISIBLE);
				}

			}
		}

	}


	/**
	 * Runs on the saver thread, not the UI thread; the status string comes from the listener's
	 * getValidStatus, and a null result saves nothing.
	 */
	protected void saveRecentLocationWithStatus(int status) {
		WiatrackProTrackingService service = (WiatrackProTrackingService) app.getBackgroundService();
		// The service may have been restarted without a fix during the two seconds' wait.
		if (service!=null && service.recentLocation!=null) {
			WiatrackProLocationListener locationListener = (WiatrackProLocationListener)service.getLocationListener();
			String statusString = locationListener.getValidStatus();
			if (statusString!=null) {
				// We got a valid status -> Save the location.
				saveLocationBecauseOfStatusChange(service, locationListener, statusString);
			}
		}
		
	}


	/**
	 * Copies the recent location with its satellite count and hands it to the listener as a
	 * status-change save.
	 */
	private void saveLocationBecauseOfStatusChange(
			WiatrackProTrackingService service,
			WiatrackProLocationListener locationListener, String statusString) {
		
		// Use the recent location's time + 1 second.
		WiaTrackerLocation location = new WiaTrackerLocation(service.recentLocation, service.recentLocation.getNumberOfSatellites());
		// A recent fix at 10,000 ms yields a saved location at 11,000 ms, so the copy is later
		// than the fix it repeats.
		location.setTime(service.recentLocation.getTime() + 1000);
		
		app.writeToLog("Saving location (because of status change): " + location);
		locationListener.onSaveWorthyLocationReceived(LocationParameter.REASON_STATUS_CHANGED, location);
	}


	/**
	 * Keeps the base refresh, then updates the pager without resetting its page so the user's
	 * choice stays, and sets the power icon from the serviceActive argument rather than from the
	 * service.
	 */
	@Override
	public void refreshScreen(boolean serviceActive) {
		super.refreshScreen(serviceActive);

		if (useStatusParameter) {
			refreshStatusPager(false);
		}

		app.getBackgroundService();

		if (mStartStopMenuItem != null) {
			if (serviceActive) {
				mStartStopMenuItem.setIcon(R.drawable.ic_menu_power_on);
			} else {
				mStartStopMenuItem.setIcon(R.drawable.ic_menu_power_off);
			}
		}
	}


	/**
	 * Each key falls back to its literal default when absent; the default values string holds
	 * three newline-separated entries of four semicolon-separated fields.
	 */
	protected static void initConfigValues(SharedPreferences settings) {

		useStatusParameter = settings.getBoolean("UseStatusParameter", true);

		statusParameterName = settings.getString("StatusParameterName", "STATUS");
		resetPreferenceToDefaultIfEmpty(statusParameterName, "STATUS");

		statusParameterValues = settings.getString(
				"StatusParameterValues",
				"Occupied;0;#FFFF0000;false\n"
						+ "Vacant;1;#FF00FF00;true\n"
						+ "Pause;2;#FF3BB7FB;false");
		resetPreferenceToDefaultIfEmpty(
				statusParameterValues,
				"Occupied;0;#FFFF0000;false\n"
						+ "Vacant;1;#FF00FF00;true\n"
						+ "Pause;2;#FF3BB7FB;false");

		// Set before ShowSOSButton is read, so initStates treats the configuration as loaded once
		// this method has run.
		configValuesInitialized = true;

		showSOSButton = settings.getBoolean("ShowSOSButton", true);
	}


	private static void resetPreferenceToDefaultIfEmpty(String preference, String defaultValue) {
		if (preference.trim().length()==0) {
		}
		
	}

	/**
	 * Updates only the static field matching the changed key; other keys are ignored. The fix
	 * check is computed first because only the UseStatusParameter branch needs it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences settings,
			String key) {
		BackgroundService service = app.getBackgroundService();
		boolean activeAndHasFix = false;
		if (service != null) {
			if (service.recentLocation != null) {
				activeAndHasFix = true;
			}
		}

		// Enabling builds the pager once if needed, then shows it on the default state only while
		// the service has a recent location; disabling hides both views.
		if ("UseStatusParameter".equals(key)) {
			useStatusParameter = settings.getBoolean("UseStatusParameter",
					true);

			if (useStatusParameter) {
				if (!statusPagerInitialized) {
					initStatusPager();
				}

				if (activeAndHasFix) {
					indicator.setCurrentItem(getDefaultState(getActivity().getApplicationContext()));
					indicator.setVisibility(View.VISIBLE);
					statusPager.setVisibility(View.VISIBLE);
				} else {
					indicator.setVisibility(View.INVISIBLE);
					statusPager.setVisibility(View.INVISIBLE);
				}
			} else {
				indicator.setVisibility(View.INVISIBLE);
				statusPager.setVisibility(View.INVISIBLE);
			}
		} else if ("StatusParameterName".equals(key)) {
			statusParameterName = settings.getString("StatusParameterName",
					"STATUS");
			resetPreferenceToDefaultIfEmpty(statusParameterName,"STATUS");
		} else if ("StatusParameterValues".equals(key)) {
			statusParameterValues = settings.getString(
					"StatusParameterValues",
					"Occupied;0;#FFFF0000;false\n"
							+ "Vacant;1;#FF00FF00;true\n"
							+ "Pause;2;#FF3BB7FB;false");
			resetPreferenceToDefaultIfEmpty(statusParameterValues,"Occupied;0;#FFFF0000;false\n"
							+ "Vacant;1;#FF00FF00;true\n"
							+ "Pause;2;#FF3BB7FB;false");

			// A new values string reparses the states and rebuilds the pager, then resets the
			// listener's status to the new default index so it does not point past a shorter list.
			initStatusPager();
			WiatrackProLocationListener.setStatus(getDefaultState(getActivity().getApplicationContext()));
		} else if ("ShowSOSButton".equals(key)) {
			// Stored only; the button's visibility follows in the next onResume.
			showSOSButton = settings.getBoolean(
					"ShowSOSButton",
					true);

		}

	}


	/**
	 * Pages and titles come straight from the static state list, so the adapter shows whatever
	 * list initStates last produced.
	 */
	private class StatusPagerAdapter extends PagerAdapter implements
			TitleProvider {

		@Override
		public int getCount() {
			return states.size();
		}

		/**
		 * Create the page for the given position and add it to the given
		 * collection.
		 */
		@Override
		public Object instantiateItem(View collection, final int position) {

			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each page gets its background colour and label from the state at its position and is
			// added at child index 0 of the pager.
			View view = inflater.inflate(R.layout.page1, null);
			view.setBackgroundColor(states.get(position).getColor());
			((ViewPager) collection).addView(view, 0);

			TextView statusText = (TextView) view.findViewById(R.id.statustext);
			statusText.setText(states.get(position).getText());

			ImageButton nextButton = (ImageButton) view.findViewById(R.id.nextButton);

			ImageButton prevButton = (ImageButton) view
					.findViewById(R.id.prevButton);

			// The arrows are hidden at the ends, so pos - 1 and pos + 1 stay within range; with
			// three states page 0 hides the back arrow and page 2 hides the forward arrow, and a
			// single state hides both.
			if (position == 0) {
				prevButton.setVisibility(View.GONE);
			} else {
				prevButton.setVisibility(View.VISIBLE);
			}

			if (position == (states.size() - 1)) {
				nextButton.setVisibility(View.GONE);
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}

			// The final copy is what the click listeners capture to move one page back or forward.
			final int pos = position;

			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					statusPager.setCurrentItem(pos + 1);
				}
			});

			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					statusPager.setCurrentItem(pos - 1);
				}
			});

			return view;
		}

		/**
		 * Removes the page view that instantiateItem returned, since that view is itself the page
		 * object.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * Matches instantiateItem, which returns the inflated view as the page key.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader cl) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null persists no pager state; pages are rebuilt from states.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public String getTitle(int position) {
			return states.get(position).getText();
		}

	}


	/**
	 * Captures the status chosen on the UI thread and compares it with the listener's status after
	 * the wait, so a status held for less than two seconds saves nothing.
	 */
	class StatusSaverRunnable implements Runnable {

		int initialStatus = -1;

		public StatusSaverRunnable(int initialStatus) {
			this.initialStatus = initialStatus;
		}

		@Override
		public void run() {
			try {
				// An interrupted sleep is ignored and the check runs early.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			int currentStatus = WiatrackProLocationListener.getStatus(getDefaultState());

			if (initialStatus == currentStatus) {
				saveRecentLocationWithStatus(currentStatus);
			}

		}
	}


	/**
	 * When the broadcast carries no cause extra, the wrong-password cause is used, which maps to
	 * the general rejection text.
	 */
	protected void showLoginRejectedDialog(Intent intent) {
		int cause = intent.getIntExtra(BravaroIPSProtocol.LOGIN_REJECTION_CAUSE, BravaroIPSProtocol.LOGINREJECTION_WRONGPASSWORD);
		int causeTextId = decodeCause(cause);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(causeTextId)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}


	/**
	 * Registered in onResume for ACTION_LOGIN_REJECTED and unregistered in onPause, so dialogs
	 * appear only while the fragment is resumed.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLoginRejectedDialog(intent);
		}
	};
	
	// 2: budget exceeded, 1 and anything else: generic rejection
	private int decodeCause(int cause) {
		if (cause==BravaroIPSProtocol.LOGINREJECTION_BUDGETEXCEEDED) {
			return R.string.loginrejected_budgetexceeded;
		} else if (cause==BravaroIPSProtocol.LOGINREJECTION_WRONGPASSWORD) {
			return R.string.loginrejected;
		} else {
			return R.string.loginrejected;
		}
	}


	@Override
	public void onPause() {
		// Balances the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay paired.
		getActivity().unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the register in initializeFields, so a destroyed screen gets no preference
		// changes.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroyView();
	}


	/**
	 * Keeps the start/stop item so refreshScreen and refreshStartStopMenuItem can swap its icon.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tracking, menu);
		mStartStopMenuItem = menu.findItem(R.id.startstop);
	}

	/**
	 * Handled items return true; anything else goes to the base class. The settings screen class
	 * is supplied by the application object.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.startstop) {
			onClickStartStopButton();
		} else if (item.getItemId() == R.id.settings_menu_item) {
			startActivity(new Intent(getActivity(), app
					.getSettingsActivityClass()));
		} else if (item.getItemId() == R.id.help_menu_item) {
			startActivity(new Intent(getActivity(), HelpActivity.class));
		} else if (item.getItemId() == R.id.about_menu_item) {
			startActivity(new Intent(getActivity(), AboutActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;

	}


	/**
	 * The countdown dialog receives a sender built from the application object and is shown
	 * through the activity's support fragment manager under the tag "dialog".
	 */
	protected void onClickSOSButton() {
		SOSSender sender = new SOSSender(
				(de.braranex.wiatrack.bravaro.WiatrackApplication) app);
		DialogFragment dialog = CountdownSOSDialogFragment.newInstance(sender);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		refreshStartStopMenuItem();
	}


}
