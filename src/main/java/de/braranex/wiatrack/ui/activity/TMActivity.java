package de.braranex.wiatrack.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * minimal "parent" activity declaring the methods for starting and stopping
 * the tracking service
 */
public abstract class TMActivity extends FragmentActivity {
	
	/**
	 * Subclasses provide the service control used by the UI; TrackingFragment forwards its
	 * start/stop click here.
	 */
	public abstract void startService();
	public abstract void stopService();
	public abstract void startOrStopService();
	
	public abstract void onClickStartStopButton();

}
