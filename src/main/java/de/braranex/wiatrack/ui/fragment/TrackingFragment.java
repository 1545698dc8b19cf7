/*
 * Shows the latest tracked position, the time it was taken, when data was last sent and the
 * connection state, and refreshes these labels from listener callbacks. onResume registers the
 * fragment with the background service, the application's location listener and its protocol, and
 * onPause removes it again, so updates arrive only while the screen is visible. Every callback
 * posts a refresh through the shared handler instead of touching views directly. The views must be
 * bound in onViewCreated before any refresh runs. Subclasses supply the background service and
 * settings activity classes.
 */
package de.braranex.wiatrack.ui.fragment;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.braranex.wiatrack.R;
import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.OnLocationFilteredListener;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.service.WiatrackLocationListener;
import de.braranex.wiatrack.ui.activity.TMActivity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.util.Date;

/**
 * Main "Tracking" screen - showing the current position and the connection
 * state
 */
public abstract class TrackingFragment extends Fragment implements OnLocationFilteredListener, ServiceListener, ProtocolEventListener {

	private static final String TAG = "TrackingActivity";
	
	static boolean started = false;

	/**
	 * Cached copy of the background service's latest location, taken in refreshScreen; null means
	 * no fix has arrived yet, which shows the processing text.
	 */
	Location recentLocation = null;

	// GUI fields

	private TextView actualPositionValue = null;

	private TextView updatedAt = null;

	private TextView updatedAtValue = null;

	private TextView dataSentAt = null;

	private TextView dataSentAtValue = null;

	private TextView connectionStatusValue = null;

	long posLastChangedAt = Long.MIN_VALUE;
	long posLastSentAt = Long.MIN_VALUE;

	/**
	 * Created with the fragment, so it posts to the looper of the thread that built the fragment;
	 * all callbacks refresh the labels through it, and setUIRefreshHandler can replace it.
	 */
	private Handler uiRefreshHandler = new Handler();

	protected WiatrackApplication app = null;

	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for the whole fragment lifetime because listener registration and every refresh
		// read the service, protocol and status from the application.
		app = (WiatrackApplication) this.getActivity().getApplication();
		
		// A retained instance survives configuration changes, so the handler and cached location
		// persist while the views are rebound on each onViewCreated.
		this.setRetainInstance(true);

		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.track, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs here rather than in onCreate because getView is only non-null once onCreateView has
		// returned the inflated layout.
		this.initializeFields();
	}

	

	private void initializeFields() {

		this.actualPositionValue = (TextView) this.getView().findViewById(R.id.ActualPositionValue);

		this.updatedAt = (TextView) this.getView().findViewById(R.id.UpdatedAtText);
		this.updatedAtValue = (TextView) this.getView().findViewById(R.id.UpdatedAtValue);

		this.connectionStatusValue = (TextView) this.getView().findViewById(R.id.ConnectionStatusValue);
		this.dataSentAt = (TextView) this.getView().findViewById(R.id.DataSentAtText);
		this.dataSentAtValue = (TextView) this.getView().findViewById(R.id.DataSentAtValue);

		this.checkSDCardAvailable();

		this.app.writeToLog("TrackingActivity.onCreate() 100");
		
	}

	/**
	 * Register the listeners and refresh all labels
	 * */
	@Override
	public void onResume() {
		super.onResume();

		// called on every resume in order to see, if there are services whose live
		// data could be shown
		this.addListener();

		// Refreshing right after registering makes the labels match the current state even if no
		// callback arrives.
		this.refreshScreen();
		
	}

	private void addListener() {

		BackgroundService.addServiceListener(this);
		WiatrackLocationListener listener = this.app.getLocationListener();
		if (listener != null) {
			listener.addOnLocationFilteredListener(this);
		}
		if (this.app.getProtocol() != null) {
			this.app.getProtocol().addProtocolEventListener(this);
		}


	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors addListener so no callback posts a refresh against views of a paused screen.
		this.removeListener();
	}

	private void removeListener() {
		BackgroundService.removeServiceListener(this);

		WiatrackLocationListener listener = this.app.getLocationListener();
		if (listener != null) {
			listener.removeOnLocationFilteredListener(this);
		}
		if (this.app.getProtocol() != null) {
			this.app.getProtocol().removeProtocolEventListener(this);
		}
	}

	/*
	 * refresh screen; the service counts as active if the application holds a
	 * background service
	 */
	public void refreshScreen() {
		
		// Whether the application currently holds a background service alone decides which branch
		// of refreshScreen(boolean) runs.
		refreshScreen(this.app.getBackgroundService() != null);
		
	}
	
    /** Show actual values for all labels. */
	public void refreshScreen(boolean serviceActive) {
		
		Log.d("refreshScreen", "1");
		
		// With no service, every label is cleared and the status reads not connected.
		if (!serviceActive) {

			this.actualPositionValue.setText("");
			this.updatedAt.setText("");
			this.updatedAtValue.setText("");
			this.connectionStatusValue.setText(this.getResources().getText(R.string.notconnected));
			this.dataSentAt.setText("");
			this.dataSentAtValue.setText("");

		} else {

			// get Location provided by the background service

			long positionSentAt = Long.MIN_VALUE;
			int connectionStatusInt = WiatrackApplication.STATUS_UNKNOWN;

			// Checked again because serviceStarted calls this with true without looking at the
			// service; if it is null the defaults leave the position empty and the status unknown.
			if (this.app.getBackgroundService() != null) {
				this.recentLocation = this.app.getBackgroundService().recentLocation;
				positionSentAt = this.app.getPositionSentAt();
				connectionStatusInt = this.app.getConnectionStatus();
			}

			if (this.recentLocation == null) {
				// no position yet
				this.actualPositionValue.setText(this.getResources().getText(R.string.processing));
				this.updatedAt.setText("");
				this.updatedAtValue.setText("");

			} else {
				// The double is first rounded to 10 significant digits, then to 5 decimals
				// half-up; for example 48.137256 becomes 48.13726.
				MathContext mc = new MathContext(10);

				BigDecimal latcontext = new BigDecimal(recentLocation.getLatitude(), mc);
				BigDecimal loncontext = new BigDecimal(recentLocation.getLongitude(), mc);

				BigDecimal latRounded = latcontext.setScale(5, BigDecimal.ROUND_HALF_UP);
				BigDecimal lonRounded = loncontext.setScale(5, BigDecimal.ROUND_HALF_UP);

				// Location speed is in metres per second; times 3.6 gives km/h, so 10 m/s shows as
				// 36.
				double speedDouble = recentLocation.getSpeed() * 3.6;
				long speed = Math.round(speedDouble); // round to whole km/h

				this.actualPositionValue.setText(latRounded + " / " + lonRounded + " ; " + speed + " "
						+ this.getResources().getText(R.string.kmh));

				this.updatedAt.setText("");

				Date d = new Date(recentLocation.getTime());
				DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(this.getActivity().getApplicationContext());
				DateFormat timeFormat = android.text.format.DateFormat
						.getTimeFormat(this.getActivity().getApplicationContext());

				this.updatedAtValue.setText(dateFormat.format(d) + " " + timeFormat.format(d));
			}

			// positionSentAt keeps Long.MIN_VALUE when nothing was sent, so only a positive time
			// counts as a send and fills the sent-at labels.
			if (positionSentAt > 0) {
				this.connectionStatusValue.setText(this.getResources().getText(R.string.connected));
				this.dataSentAt.setText(this.getResources().getText(R.string.data_sent_at));
				Date d = new Date(positionSentAt);
				DateFormat timeFormat = android.text.format.DateFormat
						.getTimeFormat(this.getActivity().getApplicationContext());
				this.dataSentAtValue.setText(timeFormat.format(d));
			} else {
				if (recentLocation != null) {
					// a position is available but has not been sent yet
					this.connectionStatusValue.setText(this.getResources().getText(R.string.connecting));
				} else {
					this.connectionStatusValue.setText(this.getResources().getText(R.string.notconnected));
				}
				this.dataSentAt.setText("");
				this.dataSentAtValue.setText("");
			}
			
			// This block sets the status label again, so the final status text depends only on
			// connectionStatusInt, while the block above still decides the sent-at labels.
			if (connectionStatusInt == WiatrackApplication.STATUS_CONNECTED) {
				this.connectionStatusValue.setText(this.getResources().getText(R.string.connected));
			} else if (connectionStatusInt == WiatrackApplication.STATUS_UNKNOWNHOST) {
				this.connectionStatusValue.setText(this.getResources().getText(R.string.unknown_host));
			} else if (connectionStatusInt == WiatrackApplication.STATUS_ERROR) {
				this.connectionStatusValue.setText(this.getResources().getText(R.string.connection_error));
			} else {
				this.connectionStatusValue.setText(this.getResources().getText(R.string.notconnected));
			}
		} 
	}

	public abstract Class<?> getBackgroundServiceClass();
	public abstract Class<?> getSettingsActivityClass();

	public Handler getUIRefreshHandler() {
		return uiRefreshHandler;
	}

	public void setUIRefreshHandler(Handler handler) {
		this.uiRefreshHandler = handler;
	}

	// implement interface OnLocationFilteredListener
	@Override
	public void onLocationFiltered(WiaTrackerLocation location) {
		// Location callbacks only trigger a full refresh; the passed location is not used, since
		// refreshScreen reads the service's recent location itself.
		Handler h = this.getUIRefreshHandler();
		h.post(new Runnable() {
			public void run() {
				refreshScreen();
			}
		});
	}

	@Override
	public void serviceStarted() {
		
		{
			// start listening to protocol
			if (this.app.getProtocol() != null) {
				// addListener skips the protocol when it is null, so registration happens here
				// once a service has started.
				this.app.getProtocol().addProtocolEventListener(this);
			}

		}
		
		{
			Handler h = this.getUIRefreshHandler();
			h.post(new Runnable() {
				public void run() {
					// Passing true forces the active branch even before the application reports
					// the service, relying on the null check inside.
					refreshScreen(true);
				}
			});
		}
		
	}

	@Override
	public void serviceStopped() {

		if (this.app.getProtocol() != null) {
			// Unregistering here stops protocol events from refreshing a screen whose service is
			// gone.
			this.app.getProtocol().removeProtocolEventListener(this);
		}

		Handler h = this.getUIRefreshHandler();

		h.post(new Runnable() {
			public void run() {
				// Passing false clears all labels at once instead of asking the application
				// whether a service remains.
				refreshScreen(false);
			}
		});
	}

	@Override
	public void update(ProtocolEvent evt) {
		// Any protocol event, whatever its content, just triggers a full refresh on the handler's
		// thread.
		Handler h = this.getUIRefreshHandler();
		h.post(new Runnable() {
			public void run() {
				refreshScreen();
			}
		});

	}

	/**
	 * Checks if SD card is available and shows a dialog if it is not.
	 */
	protected void checkSDCardAvailable() {
		// Only the mounted state counts as available; any other storage state shows a cancelable
		// dialog and logs an error.
		boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!isSDPresent) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage(R.string.sdcard_not_available).setCancelable(true)
					.setPositiveButton(android.R.string.ok, null);
			AlertDialog alert = builder.create();
			alert.show();
			Log.e(TAG, "SD card not available");
		}
	}

	/**
	 * Delegates to the hosting activity; a host that is not a TMActivity makes this cast throw
	 * ClassCastException.
	 */
	protected void onClickStartStopButton() {
		 ((TMActivity)this.getActivity()).onClickStartStopButton();
		
	}

}
