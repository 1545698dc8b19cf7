/*
 * Shows the current tracking state and offers a single button that starts or stops the background
 * tracking service, asking for the app password first when one is set. onCreate wires the layout,
 * ad banner and button. onResume registers this activity with the application, the location
 * listener, the protocol and BackgroundService, and onPause removes it again, so callbacks only
 * reach it while it is in the foreground. Every callback posts refreshScreen to a Handler made
 * when the activity is built. refreshScreen reads the service's recentLocation and the
 * application's send time and connection status. Subclasses supply the settings activity class and
 * the service class.
 */
package de.braranex.wiatrack.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.ads.WiatrackAdListener;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.activity.HelpActivity;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

/**
 * Activity showing the tracking information and the
 * button to start and stop the tracking service
 */
public abstract class TrackingActivity extends FragmentActivity implements OnLocationFilteredListener, ServiceListener, ProtocolEventListener {
    /**
     * Log tag for every Log call in this class.
     */
    private static final String TAG = "TrackingActivity";
    /*
     * GUI'ish stuff.
     */
    private Button startStopServiceButton;
    /*
     * Location to be sent.
     */
    Location recentLocation = null;
    /*
     * GUI
     */
    private TextView actualPositionValue = null;
    /**
     * Each label view, such as updatedAt, pairs with a value view. refreshScreen blanks both when
     * there is nothing to show.
     */
    private TextView updatedAt = null;
    private TextView updatedAtValue = null;
    private TextView dataSentAt = null;
    private TextView dataSentAtValue = null;
    private TextView connectionStatusValue = null;
    /**
     * Stays null when ads are off or the layout has no adView, so every lifecycle call checks it
     * for null first.
     */
    protected AdView mBanner = null;
    /**
     * Read only in onCreate, so a change takes effect only if it is made before onCreate runs.
     */
    boolean mShowAd = true;
    /*
     * Receiving updates from the service
     */
    private Handler uiRefreshHandler = new Handler();
    /**
     * Assigned in onCreate. Listener handling and refreshScreen dereference it, so they must not
     * run before onCreate.
     */
    protected WiatrackApplication app = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view id looked up below except adView is used without a null check, so this layout
        // must provide all of them.
        setContentView(R.layout.track_with_ad);
        setTitle(R.string.trackingscreen);
        app = (WiatrackApplication) getApplication();
	    if ( mShowAd ) {
		    mBanner = (AdView) findViewById(R.id.adView);
		    // The null check lets the same code run with a layout that has no banner.
		    if (mBanner != null) {
			    mBanner.setAdListener(new WiatrackAdListener(this));
			    mBanner.loadAd(new AdRequest.Builder().build());
		    }
	    }
        actualPositionValue = (TextView) findViewById(R.id.ActualPositionValue);
        updatedAt = (TextView) findViewById(R.id.UpdatedAtText);
        updatedAtValue = (TextView) findViewById(R.id.UpdatedAtValue);
        connectionStatusValue = (TextView) findViewById(R.id.ConnectionStatusValue);
        dataSentAt = (TextView) findViewById(R.id.DataSentAtText);
        dataSentAtValue = (TextView) findViewById(R.id.DataSentAtValue);
        startStopServiceButton = (Button) findViewById(R.id.StartStopService);
        // With no password stored (null or empty), a click toggles the service at once. Otherwise
        // the toggle waits for the password dialog.
        startStopServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The numbered writeToLog markers trace which branch of the handler ran.
                app.writeToLog("startStopServiceButton.onClick() 0");
                if (app.getPassword() == null
                        || app.getPassword().length() == 0) {
                    app.writeToLog("startStopServiceButton.onClick() 1");
                    startOrStopService();
                    app.writeToLog("startStopServiceButton.onClick() 2");
                } else {
                    app.writeToLog("startStopServiceButton.onClick() 3");
                    AlertDialog.Builder alert = new AlertDialog.Builder(TrackingActivity.this);
                    alert.setTitle(R.string.enter_pass);
                    alert.setMessage(R.string.provide_pass);

                    // Set an EditText view to get user input 
                    final EditText input = new EditText(TrackingActivity.this);
                    // Masks the typed characters as in a password field.
                    input.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    input.setSingleLine(true);
                    alert.setView(input);

                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String value = input.getText().toString();
                                    // Only an exact, case-sensitive match toggles the service. A
                                    // wrong entry just closes the dialog with nothing changed.
                                    if (value != null
                                            && value.equals(app.getPassword())) {
                                        startOrStopService();
                                    }
                                }
                            });

                    // Cancel does nothing beyond the dialog's own dismissal.
                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int whichButton) {
                                }
                            });
                    app.writeToLog("startStopServiceButton.onClick() 20");
                    // show() returns at once, so the marker after it is logged before the user
                    // answers, and any toggle happens later in the OK callback.
                    alert.show();
                    app.writeToLog("startStopServiceButton.onClick() 30");
                }
                app.writeToLog("startStopServiceButton.onClick() 100");

            }
        });

        // See, if SD card is available
        checkSDCardAvailable();

        app.writeToLog("TrackingActivity.onCreate() 100");

    }

    @Override
    public void onResume() {
        super.onResume();
       		// Resumes the banner before the screen is refreshed.
       		if ( mBanner != null) mBanner.resume();
        updateServiceButtonText();
        // Registration happens on every resume and is undone in onPause, keeping listener
        // callbacks within the foreground period.
        addListener();
        refreshScreen();
    }

    @SuppressWarnings("unchecked")
    private void addListener() {
        Log.d(TAG, "TrackingActivity.addListener()");
        // Service listeners are registered statically on WiatrackApplication and
        // BackgroundService. Location and protocol listeners are registered on instances taken
        // from the application.
        WiatrackApplication.addServiceListener(this);
        WiatrackLocationListener locationListener = app.getLocationListener();
        // The location listener and protocol can be null, for example before tracking has started.
        // They are then skipped, and serviceStarted attaches the protocol listener later.
        if (locationListener != null) {
            locationListener.addOnLocationFilteredListener(this);
        }
        if (app.getProtocol() != null) {
            app.getProtocol().addProtocolEventListener(this);
        }
        BackgroundService.addServiceListener(this);
    }

    @Override
    public void onPause() {
       	// The banner is paused before super.onPause, the reverse of the order used in onResume.
       	if ( mBanner != null) mBanner.pause();
        super.onPause();
        // Mirrors addListener, so every source registered on resume is released here.
        removeListener();
    }

    private void removeListener() {
        Log.d(TAG, "TrackingActivity.removeListener()");

        WiatrackApplication.removeServiceListener(this);
        WiatrackLocationListener locationListener = app.getLocationListener();
        if (locationListener != null) {
            locationListener.removeOnLocationFilteredListener(this);
        }
        // The protocol is fetched again here. If it differs from the one registered on resume, the
        // earlier registration stays in place.
        if (app.getProtocol() != null) {
            app.getProtocol().removeProtocolEventListener(this);
        }
        BackgroundService.removeServiceListener(this);
    }


    private void updateServiceButtonText() {
        // Whether a background service object exists is the only "running" test. refreshScreen and
        // startOrStopService use the same test.
        if (app.getBackgroundService() != null) {
            startStopServiceButton.setText(getResources().getText(R.string.stop_service));
        } else {
            startStopServiceButton.setText(getResources().getText(R.string.start_service));
        }
    }


    // --------------------------------------------------------------------
    // Options for this Activity --------------------------------------
    // --------------------------------------------------------------------

    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        populateOptionsMenu(menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Prepares the menu according to predefined menu items (only allows
     * Settings-Menu and Help-menu)
     *
     * @param menu The menu that will be inflated
     */
    protected void populateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.trackingoptions, menu);

        // Both ids must exist in R.menu.trackingoptions or findItem returns null. Help always
        // opens HelpActivity, while settings uses the subclass's class.
        menu.findItem(R.id.help_menu_item).setIntent(new Intent(this, HelpActivity.class));
        menu.findItem(R.id.settings_menu_item).setIntent(new Intent(this, getSettingsActivityClass()));
    }


    /**
     * Rebuilds every status view from the current state of the service and application. It touches
     * views, so it is always reached on the UI thread, either directly from lifecycle code or
     * through the refresh handler.
     */
    public void refreshScreen() {
        updateServiceButtonText();

        /*
         * If service is not running show appropriate text instead of values
         */
        if (app.getBackgroundService() == null) {
            // With no service, fixed placeholder texts replace all values.
            actualPositionValue.setText(getResources().getText(R.string.unknown));
            updatedAt.setText("");
            updatedAtValue.setText("");
            connectionStatusValue.setText(getResources().getText(R.string.notconnected));
            dataSentAt.setText("");
            dataSentAtValue.setText("");
        } else {

            // Long.MIN_VALUE marks "not read". Only a value above zero counts as a completed send,
            // so both the marker and 0 mean nothing has been sent.
            long positionSentAt = Long.MIN_VALUE;
            int connectionStatusInt = WiatrackApplication.STATUS_UNKNOWN;
            if (app.getBackgroundService() != null) {
                // Copies the service's latest location into the field so the code below reads one
                // consistent value.
                recentLocation = app.getBackgroundService().recentLocation;
                positionSentAt = app.getPositionSentAt();
                connectionStatusInt = app.getConnectionStatus();
            }

            // The location stays null until the service has a fix, and "processing" is shown until
            // then.
            if (recentLocation == null) {
                actualPositionValue.setText(getResources().getText(R.string.processing));
            } else {

                // Show a maximum of 10 digits
                MathContext mc = new MathContext(10);
                // Rounds to 10 significant digits first, then setScale keeps 5 decimals half-up.
                // For example, 52.520008123456 becomes 52.52000812 and then 52.52001.
                BigDecimal lat = new BigDecimal(recentLocation.getLatitude(), mc);
                BigDecimal lon = new BigDecimal(recentLocation.getLongitude(), mc);

                // Show 5 digits behind comma
                lat = lat.setScale(5, BigDecimal.ROUND_HALF_UP);
                lon = lon.setScale(5, BigDecimal.ROUND_HALF_UP);

                // BigDecimal.toString keeps trailing zeros at scale 5, so a latitude of 52.5
                // prints as 52.50000.
                actualPositionValue.setText(lat + " / " + lon);
                updatedAt.setText(getResources().getText(R.string.updated_at));

                // Location time is epoch milliseconds. It is formatted with the device's locale
                // date and time formats joined by a space.
                Date date = new Date(recentLocation.getTime());

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.getApplicationContext());
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.getApplicationContext());

                updatedAtValue.setText(dateFormat.format(date) + " " + timeFormat.format(date));
            }

            // A send time above zero means at least one position was sent, so "connected" and the
            // send time are shown.
            if (positionSentAt > 0) {
                connectionStatusValue.setText(getResources().getText(R.string.connected));

                dataSentAt.setText(getResources().getText(R.string.data_sent_at));

                Date date = new Date(positionSentAt);

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.getApplicationContext());
                java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.getApplicationContext());

                dataSentAtValue.setText(dateFormat.format(date) + " " + timeFormat.format(date));
            } else {
                /*
                 * Nothing has been sent yet. This doesnt mean, that there is no
                 * connection.
                 */
                if (recentLocation != null) {
                    // A location exists but nothing has been sent yet, so the state is shown as
                    // connecting rather than disconnected.
                    connectionStatusValue.setText(getResources().getText(R.string.connecting));
                } else {
                    connectionStatusValue.setText(getResources().getText(R.string.notconnected));
                }
                dataSentAt.setText("");
                dataSentAtValue.setText("");

            }

            // Maps the application's status code to text. STATUS_CONNECTED, STATUS_UNKNOWNHOST and
            // STATUS_ERROR have their own strings, and any other value, including STATUS_UNKNOWN,
            // shows "not connected".
            if (connectionStatusInt == WiatrackApplication.STATUS_CONNECTED) {
                connectionStatusValue.setText(getResources().getText(R.string.connected));
            } else if (connectionStatusInt == WiatrackApplication.STATUS_UNKNOWNHOST) {
                connectionStatusValue.setText(getResources().getText(R.string.unknown_host));
            } else if (connectionStatusInt == WiatrackApplication.STATUS_ERROR) {
                connectionStatusValue.setText(getResources().getText(R.string.connection_error));
            } else {
                connectionStatusValue.setText(getResources().getText(R.string.notconnected));
            }
        }


    }

    @Override
    protected void onDestroy() {
       		// The banner is destroyed before the activity is torn down.
       		if ( mBanner != null) mBanner.destroy();
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Listener callbacks post their refresh work through this handler, so refreshScreen runs on
     * the thread that created the handler.
     */
    public Handler getUIRefreshHandler() {
        return uiRefreshHandler;
    }

    /**
     * The decision rests on the same service-present test that sets the button text, so the button
     * label always matches the action.
     */
    protected void startOrStopService() {
        if (app.getBackgroundService() == null) {
            startService();
        } else {
            stopService();
        }
    }

    protected void stopService() {
        // No refresh is done here. The screen changes only through a posted listener callback or
        // the next onResume.
        app.stopService();
    }


    protected void startService() {
        /*
         * Before we start the background service we have to make sure, the gps
         * provider is enabled. Otherwise the user is asked to enable it.
         */
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked, so network location alone does not let tracking start.
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Neither dialog answer starts the service. After enabling GPS in the system settings, the
        // user must press the button again.
        if (!enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.tracking_enablegpsreceiver_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            /* Dialog: Would you like to enable GPS system */
                            Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closes the dialog without starting anything.
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Registers and refreshes right away, so the button switches to "stop" without waiting
            // for a callback.
            app.startService();
            WiatrackApplication.addServiceListener(this);
            refreshScreen();
        }
    }

    // called by the location listener when a new location has been
    // filtered
    @Override
    public void onLocationFiltered(WiaTrackerLocation location) {
        // Posting moves the refresh off the caller's thread onto the handler's thread, where views
        // may be touched.
        getUIRefreshHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshScreen();
            }
        });
    }

    @Override
    public void serviceStarted() {
        // The protocol may not have existed at onResume, so its listener is attached here once the
        // service starts.
        if (app.getProtocol() != null) {
            app.getProtocol().addProtocolEventListener(this);
        }
        getUIRefreshHandler().post(new Runnable() {
            public void run() {
                refreshScreen();
            }
        });
    }

    @Override
    public void serviceStopped() {
        // Detaches from the protocol when the service stops, so the protocol no longer calls back
        // into this activity.
        if (app.getProtocol() != null) {
            app.getProtocol().removeProtocolEventListener(this);
        }
        getUIRefreshHandler().post(new Runnable() {
            public void run() {
                refreshScreen();
            }

        });
    }

    @Override
    public void update(ProtocolEvent evt) {
        // Every protocol event, whatever its content, triggers a full screen refresh.
        getUIRefreshHandler().post(new Runnable() {
            public void run() {
                refreshScreen();
            }
        });
    }

    /**
     * Check if SD-Card is available
     */
    protected void checkSDCardAvailable() {
        // Only MEDIA_MOUNTED counts as available. A card mounted read-only or any other state
        // triggers the warning.
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDPresent) {
            Log.v(TAG, "SD card available");
        } else {
            /* Warn there is no SD card */
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The warning is informational. It can be dismissed and does not stop the user from
            // tracking.
            builder.setMessage(R.string.sdcard_not_available)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null);

            AlertDialog alert = builder.create();
            alert.show();
            Log.e(TAG, "SD card not available");
        }
    }

    /**
     * Needs to be implemented by inheriting class
     */
    public abstract Class<?> getBackgroundServiceClass();

    /**
     * Needs to be implemented by inheriting class
     */
    public abstract Class<?> getSettingsActivityClass();
}
