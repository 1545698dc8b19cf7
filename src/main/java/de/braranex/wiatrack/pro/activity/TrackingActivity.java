/*
 * Runs the tracking screen. It adds a swipeable status pager, a speed readout, an SOS button, a
 * one-time update notice, license and trial checks around starting and stopping tracking, and a
 * dialog for rejected logins. Status settings are read from the default shared preferences into
 * static fields, so every instance shares them and they outlive the activity. The preference
 * listener keeps those fields current while the screen is open. The pager is shown only when the
 * status feature is on and the background service has a recent location. A status choice is saved
 * as a location only if the user stays on it for two seconds.
 */
package de.braranex.wiatrack.pro.activity;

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
import android.support.v4.app.FragmentTransaction;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import de.braranex.wiatrack.bravaro.protocol.BravaroIPSProtocol;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.activity.settings.SettingsActivity;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.service.WiatrackProLocationListener;
import de.braranex.wiatrack.pro.service.WiatrackProTrackingService;
import de.braranex.wiatrack.pro.status.StateModel;
import de.braranex.wiatrack.pro.util.SerialUtil;
import de.braranex.wiatrack.pro.util.UpdatesChecker;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.ui.fragment.CountdownSOSDialogFragment;
import de.braranex.wiatrack.bravaro.util.SOSSender;

import java.util.List;

/**
 * Extends the base tracking screen of the same name and listens for preference changes so the
 * status and SOS settings take effect while it is open.
 */
public class TrackingActivity extends
		de.braranex.wiatrack.bravaro.activity.TrackingActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private TextView actualSpeedValue;
	private TextView actualSpeedUnit;

	private StatusPagerAdapter statusPagerAdapter;
	private ViewPager statusPager;
	private TitlePageIndicator indicator;
	private boolean statusPagerInitialized = false;
	/**
	 * Parsed status list, shared by the pager adapter, the default-state lookups and the location
	 * listener's status index; it stays null until initStates runs.
	 */
	private static List<StateModel> states = null;
	protected Button sosButton;
	private static int defaultState = -1;
	private BroadcastReceiver receiver;
    private static boolean showSOSButton;
    private static boolean useStatusParameter;
    private static String statusParameterName;
    private static String statusParameterValues;
    /**
     * Static, so the update notice appears at most once per process, not once per activity
     * creation.
     */
    private static boolean updateInfoShown = false;
    private static boolean configValuesInitialized = false;

	public TrackingActivity() {

		super();
		// The receiver is built once here, registered in onResume and unregistered in onPause, so
		// it is only active while the screen is in the foreground.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showLoginRejectedDialog(intent);
			}
		};

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.writeToLog("pro.TrackingActivity.onCreate() 0");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Preferences must be loaded before the views are set up, because useStatusParameter
		// decides below whether the pager is initialised or hidden.
		initConfigValues(prefs);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		actualSpeedValue = (TextView) findViewById(R.id.ActualSpeedValue);

		actualSpeedUnit = (TextView) findViewById(R.id.ActualSpeedUnit);

		statusPagerAdapter = new StatusPagerAdapter();

		statusPager = (ViewPager) findViewById(R.id.StatusPager);
		indicator = (TitlePageIndicator) findViewById(R.id.StatusPageIndicator);
		
		if(useStatusParameter){
			initStatusPager();
		}
		else{
			indicator.setVisibility(android.view.View.GONE);
			statusPager.setVisibility(android.view.View.GONE);
		}
		
		sosButton = (Button) findViewById(R.id.SOSButton);
		
		sosButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogFragment dialog = CountdownSOSDialogFragment
						.newInstance(new SOSSender((WiatrackApplication) app));
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.add(dialog, "SOScountdown");
				// commitAllowingStateLoss lets the countdown dialog be added even if the activity
				// state has already been saved, at the cost of the dialog not being restored.
				transaction.commitAllowingStateLoss();

			}
		});
		// The update prompt is shown only when it has not appeared in this process, update checks
		// are enabled and the application reports a newer version; "yes" opens the release notes
		// URL with ACTION_VIEW.
		if(!updateInfoShown && SettingsActivity.isCheckForUpdates(getApplicationContext())
		    && de.braranex.wiatrack.pro.WiatrackApplication.isUpdateAvailable()){
		  final UpdatesChecker.UpdateInfo info = de.braranex.wiatrack.pro.WiatrackApplication.getShortUpdateInfo();
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setMessage(R.string.newversionavailable).setPositiveButton(android.R.string.yes,
		      new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		      Intent i = new Intent(Intent.ACTION_VIEW);
		      i.setData(Uri.parse(info.releaseNotesURL));
		      startActivity(i);
		    }
		  }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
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
	 * Parses the states, styles the indicator and hooks up the page listener. It runs again when
	 * the status values preference changes, and each run reparses states and attaches a fresh
	 * listener.
	 */
	private void initStatusPager() {
		initStates(getApplicationContext());

		float density = getResources().getDisplayMetrics().density;
		// Converts 4dp to pixels; on a screen with density 2.0 the footer line is 8 pixels high.
		indicator.setFooterLineHeight(4.0f * density); // 4dp
		indicator.setFooterColor(0xff777777);
		indicator.setSelectedBold(true);
		indicator
				.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);

		statusPager.setAdapter(statusPagerAdapter);
		final de.braranex.wiatrack.pro.WiatrackApplication app = (de.braranex.wiatrack.pro.WiatrackApplication) getApplication();

		indicator.setViewPager(statusPager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(final int pos) {

				// The new status index is set on the listener at once so later fixes carry it, but
				// the extra save is deferred to StatusSaverRunnable and only scheduled when the
				// service already holds a recent location to copy.
				WiatrackProLocationListener.setStatus(pos);
				app.writeToLog("Status changed to:"
						+ states.get(pos).getText() + " pos:" + pos);
				BackgroundService service = app.getBackgroundService();
				if (service != null && service.recentLocation != null) {

					StatusSaverRunnable saver = new StatusSaverRunnable(pos);
					Thread t = new Thread(saver);
					t.start();

				}

			}

		});

		statusPagerInitialized = true;
	}

	/**
	 * Saves a location for a status change only if the status is unchanged after a two-second
	 * wait. Swiping quickly from page 0 to 1 to 2 starts two runnables: the one for 1 sees 2 and
	 * does nothing, and the one for 2 saves.
	 */
	class StatusSaverRunnable implements Runnable {

		int initialStatus = -1;

		public StatusSaverRunnable(int initialStatus) {
			this.initialStatus = initialStatus;
		}

		@Override
		public void run() {
			try {
				// An interrupt only shortens the wait; the comparison below still runs.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			int currentStatus = WiatrackProLocationListener
					.getStatus(getDefaultState());
			if (initialStatus == currentStatus) {
				saveRecentLocationWithStatus(currentStatus);
			}

		}

		private void saveRecentLocationWithStatus(int status) {
			// The service is read again after the wait, because it may have gone away in the
			// meantime; a null service or a null valid status means nothing is saved.
			WiatrackProTrackingService service = (WiatrackProTrackingService) app.getBackgroundService();
			if (service != null) {
				WiatrackProLocationListener locationListener = (WiatrackProLocationListener) service
						.getLocationListener();
				String statusString = locationListener.getValidStatus();

				if (statusString != null) {
					saveLocationBecauseOfStatusChange(service, locationListener,
							statusString);
				}
			}
		}

		private void saveLocationBecauseOfStatusChange(WiatrackProTrackingService service,
				WiatrackProLocationListener locationListener, String statusString) {
			// Copies the service's recent fix and dates it 1000 ms later, so the status-change
			// record has its own, later timestamp; a fix at time 50000 is saved at 51000.
			WiaTrackerLocation location = new WiaTrackerLocation(service.recentLocation,
					service.recentLocation.getNumberOfSatellites());
			location.setTime(service.recentLocation.getTime() + 1000);
			app.writeToLog("Saving location (because of status change): "
					+ location);
			locationListener.onSaveWorthyLocationReceived(LocationParameter.REASON_STATUS_CHANGED, location);
		}

	}

	/**
	 * Builds one page per entry of the static states list, using each state's text as the
	 * indicator title and its colour as the page background.
	 */
	private class StatusPagerAdapter extends PagerAdapter implements
			TitleProvider {

		@Override
		public String getTitle(int position) {

			return states.get(position).getText();
		}

		@Override
		public int getCount() {

			return states.size();
		}

		@Override
		public Object instantiateItem(View collection, final int pos) {

			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A page is inflated per position and added at child index 0. The text and arrow
			// buttons are then looked up through the activity's findViewById, not inside the
			// inflated view.
			View view = inflater.inflate(R.layout.page1, null);
			
			view.setBackgroundColor(states.get(pos).getColor());
			((ViewPager) collection).addView(view, 0);

			TextView statusText = (TextView) findViewById(R.id.statustext);
			statusText.setText(states.get(pos).getText());

			ImageButton nextButton = (ImageButton) findViewById(R.id.nextButton);
			ImageButton prevButton = (ImageButton) findViewById(R.id.prevButton);

			// The arrows hide at the ends: with three states, page 0 hides "previous" and page 2
			// hides "next"; with a single state both are hidden.
			if (pos == 0) {
				prevButton.setVisibility(android.view.View.GONE);
			} else {
				prevButton.setVisibility(android.view.View.VISIBLE);
			}
			if (pos == states.size() - 1) {
				nextButton.setVisibility(android.view.View.GONE);
			} else {
				nextButton.setVisibility(android.view.View.VISIBLE);
			}

			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The arrow buttons move the pager by exactly one page, which in turn fires
					// onPageSelected and so changes the status.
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

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// instantiateItem returns the page view itself as the key object, so identity
			// comparison is enough.
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {

			// No pager state is kept; after recreation the current page comes from the location
			// listener's status instead.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	@Override
	protected void populateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tracking, menu);

		MenuItem helpMenuItem = menu.findItem(R.id.help_menu_item);
		helpMenuItem.setIntent(new Intent(this, HelpActivity.class));

		MenuItem messagesMenuItem = menu.findItem(R.id.messages_menu_item);
		messagesMenuItem
				.setIntent(new Intent(this,
						((WiatrackApplication) getApplication())
								.getMessagesActivityClass()));

		MenuItem settingsMenuItem = menu.findItem(R.id.settings_menu_item);
		settingsMenuItem
				.setIntent(new Intent(this,
						((WiatrackApplication) getApplication())
								.getSettingsActivityClass()));
	}

	@Override
	protected void stopService() {

		if (!hasValidLicense()) {

			// check if the trial expired, if yes - no tracking!
			if (isTrialPeriodExpired()) {
				app.writeToLog("Trial period has been expired");
				showTrialPeriodExpiredDialog();
			} else {
				// if no, send the message with the reminder about trial-period
				showYouAreUsingTrialVersionDialog_Stop();
			}
		} else
			super.stopService();
	}

	@Override
	protected void startService() {
		// Same gate as stopService: an expired trial never starts tracking, a running trial starts
		// only after the reminder is confirmed, and a valid license starts directly.
		if (!hasValidLicense()) {

			// check if trial expired, no tracking in this case
			if (isTrialPeriodExpired()) {
				showTrialPeriodExpiredDialog();
			} else {
				showYouAreUsingTrialVersionDialog_Start();
			}
		} else {
			super.startService();
		}
	}

	protected void showTrialPeriodExpiredDialog() {
		SerialUtil.showTrialPeriodExpiredDialog(this);
	}

	protected boolean isTrialPeriodExpired() {
		// The trial check is made against the current wall-clock time on every call.
		return SerialUtil.isTrialPeriodExpired(
				getApplicationContext(), System.currentTimeMillis());
	}

	protected boolean hasValidLicense() {
		return SerialUtil.hasValidLicense(this);
	}

	private void showYouAreUsingTrialVersionDialog_Start() {
		// The reminder text is linkified so addresses in it become clickable; the movement method
		// is set after show() because the message TextView exists only once the dialog is
		// displayed.
		SpannableString s = new SpannableString(getResources().getString(
				R.string.thisistrial));
		Linkify.addLinks(s, Linkify.ALL);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(s)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();
								// Calls the base implementation directly; calling startService()
								// here would run this class's license check again and reopen the
								// dialog.
								TrackingActivity.super.startService();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

		((TextView) alert.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void showYouAreUsingTrialVersionDialog_Stop() {
		SpannableString s = new SpannableString(getResources().getString(
				R.string.thisistrial));
		Linkify.addLinks(s, Linkify.ALL);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(s)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();
								// As in the start dialog, this goes straight to the base
								// stopService to avoid re-entering the license check.
								TrackingActivity.super.stopService();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
		((TextView) alert.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Returns the index of the first state flagged as default, or 0 if none is flagged or the list
	 * is empty. Unlike the Context overload, this one does not load states, so they must already
	 * be parsed.
	 */
	public static int getDefaultState() {
		for (int i = 0; i < states.size(); i++) {
			StateModel state = states.get(i);
			if (state.isDefaultState())
				return i;
		}
		return 0;
	}

	/**
	 * Loads preferences only on first use, but reparses the state list on every call, replacing
	 * the shared list.
	 */
	private static void initStates(Context ctx) {
	    if (!configValuesInitialized){
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	        initConfigValues(prefs);
	    }
		states = StateModel.parseStatesFromString(statusParameterValues);
	}

	/**
	 * Loads the states lazily, then records the first flagged index in the static defaultState; if
	 * that field is still -1 afterwards, 0 is used.
	 */
	public static int getDefaultState(Context context) {
		if (states == null) {
			initStates(context);
		} 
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
	 * Lets other classes obtain the state list without this activity having been created; it
	 * parses on first use only.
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
		registerReceiver(receiver, filter);
		// Passing true re-aligns the visible page with the listener's current status each time the
		// screen returns to the foreground.
		refreshStatusPager(true);
        // The SOS preference is only stored when it changes, so its new value becomes visible here
        // on the next resume.
        if (showSOSButton){
          sosButton.setVisibility(View.VISIBLE);
        }
        else{
          sosButton.setVisibility(View.GONE);
        }
	}

	private void refreshStatusPager(boolean setCurrentItem) {
		BackgroundService service = app.getBackgroundService();
		boolean serviceActive = service != null;
		boolean hasFix = service != null && service.recentLocation != null;
		// The pager is shown only when all three hold: the status feature is enabled, the service
		// exists and it has a recent location.
		boolean statusVisible = useStatusParameter && serviceActive && hasFix;
		if (statusVisible) {
			// When the pager was hidden, states are reparsed, the adapter reattached and the page
			// set to the stored status (or the default state) before showing it.
			if (indicator.getVisibility() != android.view.View.VISIBLE) {
				// suppose we aren't in status-screen right now, display status
				// pager
				initStates(getApplicationContext());
				statusPager.setAdapter(statusPagerAdapter);
				indicator.setCurrentItem(WiatrackProLocationListener.getStatus(getDefaultState(getApplicationContext())));
				indicator.setVisibility(android.view.View.VISIBLE);
				statusPager.setVisibility(android.view.View.VISIBLE);
			} else {
				// already in status screen
				if (setCurrentItem) {
					indicator.setCurrentItem(WiatrackProLocationListener.getStatus(getDefaultState(getApplicationContext())));
				}
			}
		} else if (!statusVisible
				&& indicator.getVisibility() == android.view.View.VISIBLE) {
			// make sure the status pager isn't shown
			indicator.setVisibility(android.view.View.GONE);
			// When status display is not possible, the pager is hidden; it is left as is if
			// already hidden.
			statusPager.setVisibility(android.view.View.GONE);
		}
	}

	public void refreshScreen() {
		super.refreshScreen();
		if(useStatusParameter){
			// false here means a screen refresh only shows or hides the pager and never moves the
			// page away from the user's swipe.
			refreshStatusPager(false);
		}
		if (app.getBackgroundService() == null) {
			actualSpeedValue.setText(getResources().getText(R.string.unknown));
			actualSpeedUnit.setText("");
		} else {
			WiaTrackerLocation recentLocation = app.getBackgroundService().recentLocation;

			if (recentLocation != null) {
				// The speed is scaled by 3.6, treating it as metres per second and showing km/h;
				// 5.0 becomes 18.0 and shows 18, and 2.9 becomes 10.44 and shows 10.
				double speedDouble = ((double) recentLocation.getSpeed()) * 3.6d;
				long speed = Math.round(speedDouble);
				actualSpeedValue.setText("" + speed);
				actualSpeedUnit.setText(getResources()
						.getText(R.string.kmh));
			}
		}

	}
	
	/**
	 * Static so initStates can fill the shared fields from any Context, even before this activity
	 * has been created. The default status text holds three newline-separated lines.
	 */
	protected static void initConfigValues(SharedPreferences settings){
      useStatusParameter = settings.getBoolean("UseStatusParameter", true);
      statusParameterName = settings.getString("StatusParameterName", "STATUS");
      resetPreferenceToDefaultIfEmpty(statusParameterName, "STATUS");
      statusParameterValues = settings.getString("StatusParameterValues", "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false");
      resetPreferenceToDefaultIfEmpty(statusParameterValues, "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false");
      configValuesInitialized = true;
      showSOSButton = settings.getBoolean("ShowSOSButton", true);
    }
	
	private static void resetPreferenceToDefaultIfEmpty(String preference, String defaultValue){
	    if (preference.trim().length() == 0){
	    	// nothing is reset here
	    }
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
        BackgroundService service = app.getBackgroundService();
        boolean activeAndHasFix = service != null && service.recentLocation != null;
        if ("UseStatusParameter".equals(key)){
            useStatusParameter = settings.getBoolean("UseStatusParameter", true);
            if (useStatusParameter){
                // The pager is initialised lazily here, for the case where the feature was off
                // during onCreate.
                if (!statusPagerInitialized){
                    initStatusPager();
                }
                // When turning the feature on, the page jumps to the default state, and only with
                // a recent location is the pager shown.
                if (activeAndHasFix){
                    indicator.setCurrentItem(getDefaultState(getApplicationContext()));
                    indicator.setVisibility(android.view.View.VISIBLE);
                    statusPager.setVisibility(android.view.View.VISIBLE);
                }
                else{
                    indicator.setVisibility(android.view.View.GONE);
                    statusPager.setVisibility(android.view.View.GONE);
                }
            }
            else{
                indicator.setVisibility(android.view.View.GONE);
                statusPager.setVisibility(android.view.View.GONE);
            }
        }
        else if ("StatusParameterName".equals(key)){
            statusParameterName = settings.getString("StatusParameterName", "STATUS");
            resetPreferenceToDefaultIfEmpty(statusParameterName, "STATUS");
        }
        else if ("StatusParameterValues".equals(key)){
            statusParameterValues = settings.getString("StatusParameterValues", "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false");
            resetPreferenceToDefaultIfEmpty(statusParameterValues, "Occupied;0;#FFFF0000;false\nVacant;1;#FF00FF00;true\nPause;2;#FF3BB7FB;false");
            // New status values are reparsed via initStatusPager, and the current status is reset
            // to the default index so it cannot point past a shorter list.
            initStatusPager();
            WiatrackProLocationListener.setStatus(getDefaultState(getApplicationContext()));
        }
        else if ("ShowSOSButton".equals(key)){
            showSOSButton = settings.getBoolean("ShowSOSButton", true);
        }
    }

	protected void showLoginRejectedDialog(Intent intent) {

		// A missing cause extra is treated as a wrong password.
		int cause = intent.getIntExtra(BravaroIPSProtocol.LOGIN_REJECTION_CAUSE, BravaroIPSProtocol.LOGINREJECTION_WRONGPASSWORD);
		int causeTextId = decodeCause(cause);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
	 * Only a budget overrun gets its own message; a wrong password and any unknown cause share the
	 * generic rejection text.
	 */
	private int decodeCause(int cause) {
		if (cause == BravaroIPSProtocol.LOGINREJECTION_BUDGETEXCEEDED) {
			return R.string.loginrejected_budgetexceeded;
		} else if (cause == BravaroIPSProtocol.LOGINREJECTION_WRONGPASSWORD) {
			return R.string.loginrejected;
		} else {
			return R.string.loginrejected;
		}
	}

	@Override
	public void onPause() {
		// Unregisters before the base pause runs, matching the registration in onResume.
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds a fixed key and value before the base class saves its state, so the bundle always
		// holds at least one entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
}
