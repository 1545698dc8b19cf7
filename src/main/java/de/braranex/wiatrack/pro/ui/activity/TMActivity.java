/*
 * Tabbed main screen with tracking, messages and map fragments that also gates starting and
 * stopping the tracking service. A tab to open can arrive in the OPEN_FRAGMENT extra of the
 * launching or a later intent; onNewIntent stores it, and onResume applies it once. The start/stop
 * button goes through an optional password dialog to startOrStopService. That method defers to the
 * tracking fragment when it exists, and otherwise uses this activity's own startService, which
 * requires GPS, or stopService. Photo results are routed to the messages fragment.
 */
package de.braranex.wiatrack.pro.ui.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.fragment.MapFragment;
import de.braranex.wiatrack.pro.ui.fragment.MessageListFragment;
import de.braranex.wiatrack.pro.ui.fragment.TrackingFragment;
import de.braranex.wiatrack.pro.util.PhotoHelper;
import de.braranex.wiatrack.bravaro.service.BravaroBackgroundService;

public class TMActivity extends de.braranex.wiatrack.ui.activity.TMActivity {
	private WiatrackApplication mApp;		
    private NotificationManager mNotificationMgr;
    /**
     * -1 means no pending tab switch; any other value is the tab index to select on the next
     * resume.
     */
    private int mFragmentNo = -1;
    protected FragmentTabHost mTabHost;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tm);
		
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        
		addTabs();
		
		// Index 2 is the third tab added, the map, which is shown unless an intent asks for
		// another tab.
		mTabHost.setCurrentTab(2);

		mApp = ((WiatrackApplication)getApplication());		
        mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);                        	
        
        // A notification that starts this screen names its tab the same way as a new intent does.
        onNewIntent(getIntent());
	}

	/**
	 * The order of the addTab calls fixes tab indices 0, 1 and 2, which setCurrentTab and
	 * OPEN_FRAGMENT values refer to. The tags are used again in findFragmentByTag.
	 */
	protected void addTabs() {
		mTabHost.addTab
		(mTabHost.newTabSpec("tracking").setIndicator(getResources().getString(R.string.trackingscreen)), 
				TrackingFragment.class, null);
		mTabHost.addTab
		(mTabHost.newTabSpec("messages").setIndicator(getResources().getString(R.string.messages)), 
				MessageListFragment.class, null);
		mTabHost.addTab
		(mTabHost.newTabSpec("map").setIndicator(getResources().getString(R.string.map)), 
				MapFragment.class, null);	
	}
	
    @Override
    public void onNewIntent(Intent data) {
    	//by NewIntent we know what fragment we should open
    	Bundle dataBundle = data.getExtras();
    	// An intent without extras, or extras without the key, leaves any pending tab unchanged.
    	if (dataBundle != null) {
	    	if (dataBundle.containsKey(BravaroBackgroundService.OPEN_FRAGMENT)) {
	    		// The value is used directly as a tab index, so the service's fragment constants
	    		// must match the order in addTabs.
	    		mFragmentNo = data.getIntExtra(BravaroBackgroundService.OPEN_FRAGMENT, BravaroBackgroundService.FRAGMENT_TRACKING);
	    	}
    	}
    }	
	
    @Override
    protected void onResume() {
        super.onResume();
        
    	if (mFragmentNo != -1)
    	{
    		mTabHost.setCurrentTab(mFragmentNo);
    		// The reset stops a later return to this screen from switching tabs again.
    		mFragmentNo = -1;
    	}
    	
        // Remove notification (if present)
        mNotificationMgr.cancel(R.string.new_message_notification);
    }    
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case PhotoHelper.TAKE_PICTURE: {
                // This can be null while the messages tab hasn't been created; PhotoHelper
                // receives the fragment as is.
                MessageListFragment messageListFragment =
                        (MessageListFragment)getSupportFragmentManager().findFragmentByTag("messages");
                PhotoHelper.onPhotoTaken(resultCode, this, messageListFragment, mApp);
            }
        }
    }
    
    @Override
    public void startOrStopService() 
    {
    	// The tracking tab gates start and stop by licence and trial before they reach this
    	// activity's startService and stopService.
    	TrackingFragment tracking = (TrackingFragment) getSupportFragmentManager().findFragmentByTag("tracking");
    	// A null background service from the application counts as stopped, so this branch starts
    	// tracking and the other stops it.
    	if (mApp.getBackgroundService() == null)
    	{
    		// When no tracking fragment is found, this activity's own startService is used.
    		if (tracking != null)
    		{
    			tracking.startService();
    		}
    		else
    		{
    			startService();
    		}
    	}
    	else
    	{
    		if (tracking != null)
    		{
    			tracking.stopService();
    		}
    		else
    		{
    			stopService();
    		}
    	} 	
    }
    
    @Override
    public void stopService()
    {
		// Unlike startService, there is no GPS check; stopping goes straight to the application.
		mApp.stopService();
    }
    
    @Override
    public void startService()
    {
    	LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Tracking starts only when the GPS provider is on. Otherwise the user is offered the
		// location settings and must press the button again afterwards, since nothing starts the
		// service on return.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))	{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.tracking_enablegpsreceiver_msg)
			.setCancelable(false)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				          @Override
				          public void onClick(DialogInterface dialog, int id){
				           Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
				           startActivity(myIntent);
				          }
			   })
				   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
				          @Override
				          public void onClick(DialogInterface dialog, int id){
				           dialog.cancel();				          }
			   });
			AlertDialog alert = builder.create();
			alert.show();

		}
		else
		{
			mApp.startService();    			
		}
    }   
    
    @Override
    public void onClickStartStopButton()
    {
        mApp.writeToLog("startStopServiceButton.onClick() 0");

    	
    	// An empty or null password skips the dialog. Otherwise the toggle runs only when the
    	// typed text equals the stored password exactly, and a wrong entry just closes the dialog.
    	if (mApp.getPassword() == null || mApp.getPassword().length() == 0) { // password == null
                                                                        // heißt keine
                                                                        // Passwortabfrage
            mApp.writeToLog("startStopServiceButton.onClick() 1");    	
            startOrStopService();
            mApp.writeToLog("startStopServiceButton.onClick() 2");
        } else {
            mApp.writeToLog("startStopServiceButton.onClick() 3");
            AlertDialog.Builder alert = new AlertDialog.Builder(TMActivity.this);
            alert.setTitle(R.string.enter_pass);
            alert.setMessage(R.string.provide_pass);

            // Set an EditText view to get user input
            final EditText input = new EditText(TMActivity.this);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            input.setSingleLine(true);
            alert.setView(input);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    
                    if (value != null && value.equals(mApp.getPassword())) {
                    	startOrStopService();
                    }
                    
                }
            });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            // alert.show() returns at once and the toggle happens later in the OK handler, so the
            // "30" and "100" log messages are written before any password is checked.
            mApp.writeToLog("startStopServiceButton.onClick() 20");
            alert.show();
            mApp.writeToLog("startStopServiceButton.onClick() 30");
        }
    	mApp.writeToLog("startStopServiceButton.onClick() 100");
    }
    
}
