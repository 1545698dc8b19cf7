/*
 * Holds the behaviour shared by message list screens: loading messages from the database into the
 * adapter, reacting to protocol events and to service start and stop callbacks, and keeping the
 * start/stop menu item in step with whether the background service exists. onCreate fetches the
 * application, the database helper and the saved filter; onResume registers the fragment as
 * service listener, reloads the list, scrolls to the end and refreshes the menu. Subclasses must
 * set mListView and mMessageAdapter before refreshMessages runs, since it uses both directly.
 * Protocol events arrive through update and are posted to the list view's thread. Static helpers
 * empty the images directory when all messages are cleared.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import de.timroes.android.listview.EnhancedListView;
import de.braranex.wiatrack.bravaro.protocol.BravaroIPSProtocol;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.activity.settings.SettingsActivity;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.adapter.MessageAdapter;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.service.ServiceListener;
import de.braranex.wiatrack.bravaro.db.DBHelper;

import java.io.File;
import java.util.List;

public abstract class MessageListFragmentBase extends Fragment implements
		ProtocolEventListener, ServiceListener {

	/**
	 * Set by subclasses when their view is built; refreshMessages, postRefreshMessages and
	 * scrollListViewToBottom use them.
	 */
	protected EnhancedListView mListView;
	protected MessageAdapter mMessageAdapter;

	protected WiatrackApplication mApp;
	protected MenuItem mStartStopMenuItem;
	protected MenuItem mInsertLocationMenuItem;
	protected DBHelper dbHelper = null;
	/**
	 * Chooses between today's messages and all messages in fetchMessages; it is loaded from and
	 * saved to the default preferences.
	 */
	protected boolean mShowMessagesFromToday = true;

	/**
	 * True from onResume until onDestroy; while it is set, refreshing the list also cancels the
	 * new-message notification.
	 */
	private boolean mRunningOnTop = false;
	NotificationManager notificationMgr;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (WiatrackApplication) getActivity().getApplication();
		dbHelper = mApp.getDbHelper();

		fetchMessageFilter();
		notificationMgr = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Retaining the instance keeps the adapter and the other fields across configuration
		// changes, which the subclass relies on when it reuses its view.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	public void onResume() {
		super.onResume();
		mRunningOnTop = true;
		// The service listener registered here is removed in onDestroy, not in onPause.
		BackgroundService.addServiceListener(this);
		refreshMessages();
		scrollListViewToBottom();
		refreshMenu();
	}

	public void onDestroy() {
		super.onDestroy();
		BackgroundService.removeServiceListener(this);
		mRunningOnTop = false;
	}


	private void fetchMessageFilter() {
		int filter = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getInt(SettingsActivity.PREFERENCES_MESSAGE_LIST_FILTER, SettingsActivity.MESSAGE_LIST_FILTER_TODAY);
		// Any stored value other than the today constant selects all messages; with no stored
		// value the default is today.
		if (filter == SettingsActivity.MESSAGE_LIST_FILTER_TODAY) {
			mShowMessagesFromToday = true;
		} else {
			mShowMessagesFromToday = false;
		}
	}

	protected void startOrStopService() {
		// The presence of the service object stands for running: null starts the service, anything
		// else stops it.
		if (mApp.getBackgroundService() == null) {
			startService();
		} else {
			stopService();
		}
	}

	protected void stopService() {
		mApp.stopService();
	}

	protected void startService() {

		LocationManager locationManager = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		// Starting needs the GPS provider; if it is off, a dialog offers to open the location
		// settings and the service is not started, so start must be pressed again afterwards.
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(R.string.tracking_enablegpsreceiver_msg)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent myIntent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(myIntent);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		} else {
			mApp.startService();

			// The menu is refreshed right away, and serviceStarted refreshes it again when the
			// service reports in.
			refreshMenu();
		}
	}

	@Override
	public void serviceStarted() {
		// Service callbacks pass the known state directly instead of asking the application.
		refreshMenu(true);
	}

	@Override
	public void serviceStopped() {
		refreshMenu(false);
	}


	protected void clearAll() {
		// Deletes every stored message and every entry in the images directory, then reloads the
		// now empty list.
		dbHelper.deleteAll();
		clearImagesDirectory(new File(mApp.getImagesDirName()));
		refreshMessages();
	}

	/**
	 * Clears the contents of specified folder recursively.
	 * 
	 * @param dir
	 *            the dir to clear
	 */
	public static void clearImagesDirectory(File dir) {
		String[] children = dir.list();
		// A null listing, as for a path that is not a directory or cannot be read, leaves nothing
		// to do; the directory itself is kept and each delete result is ignored.
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				File f = new File(dir, children[i]);
				if (f.isDirectory()) {
					deleteDir(f);
				} else {
					f.delete();
				}
			}
		}
	}

	/**
	 * Deletes the folder. Returns false if some error occurred during deleting
	 * a file in it.
	 * 
	 * @param dir
	 *            the file or folder to delete
	 * @return true if everything was deleted
	 */
	public static boolean deleteDir(File dir) {
		// Works depth-first: children are removed before their parent, and the first failed
		// deletion stops the walk, leaving the remaining entries in place.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	public void refreshMessages() {		
		// Clears and refills the adapter from the database with the current filter, then sets the
		// adapter on the list again; a null result leaves the list empty.
		List<Message> messages = fetchMessages();
		mMessageAdapter.clear();
		if (messages != null) {
			for (Message m : messages) {
				mMessageAdapter.add(m);
			}
		}
		mListView.setAdapter(mMessageAdapter);

		if (mRunningOnTop) {
			notificationMgr.cancel(R.string.new_message_notification);
		}
	}

	private List<Message> fetchMessages() {
		return mShowMessagesFromToday ? dbHelper
				.getAllFromToday(false) : dbHelper.getAll(false);
	}

	public void update(ProtocolEvent evt) {
		Object source = evt.getSource();
		// Events without a source are ignored.
		if (source == null)
			return;

		// Incoming text messages always trigger a refresh; outgoing ones only when the source
		// string starts with one of four protocol message prefixes, and other outgoing traffic is
		// ignored.
		if (evt.getType() == ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE) {
			postRefreshMessages();
		} else if (evt.getType() == ProtocolEvent.TYPE_OUTGOING_MESSAGE
				&& source instanceof String) {
			String s = (String) source;
			if (s.startsWith(BravaroIPSProtocol.MSG_TEXTMESSAGE) || s.startsWith(BravaroIPSProtocol.MSG_IMAGE)
					|| s.startsWith(BravaroIPSProtocol.MSG_IMAGEREQUEST) || s.startsWith(BravaroIPSProtocol.MSG_CONFIGURATION))
				postRefreshMessages(); // notify the adapter to update the list,
										// since it could contain message
										// marked now to be sent
		}
	}

	private void postRefreshMessages() {
		// Posting runs the refresh and the scroll on the thread that owns the list view, whichever
		// thread delivered the event.
		mListView.post(new Runnable() {
			public void run() {
				refreshMessages();
				scrollListViewToBottom();
			}
		});
	}

	public void scrollListViewToBottom() {
		int sz = mMessageAdapter.getCount();
		// Selects the last row, e.g. 5 messages select index 4; an empty adapter leaves the
		// selection as it is.
		if (sz > 0) {
			mListView.setSelection(sz - 1);
		}
	}

	protected void saveMessageFilter(boolean todayMessages) {
		// The field is updated before writing, so a refresh right after uses the new filter;
		// commit writes the preference synchronously.
		mShowMessagesFromToday = todayMessages;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int flag = mShowMessagesFromToday ? SettingsActivity.MESSAGE_LIST_FILTER_TODAY : SettingsActivity.MESSAGE_LIST_FILTER_ALL;
		// Stored as today or all, matching fetchMessageFilter.
		settings.edit().putInt(SettingsActivity.PREFERENCES_MESSAGE_LIST_FILTER, flag).commit();
	}

	protected void onClickStartStopButton() {
		mApp.writeToLog("startStopServiceButton.onClick() 0");
		// With no password set the service is toggled at once; otherwise a masked single-line
		// prompt appears, only an exact match toggles the service, and a wrong entry or cancel
		// does nothing.
		if (mApp.getPassword() == null || mApp.getPassword().length() == 0) {
			mApp.writeToLog("startStopServiceButton.onClick() 1");
			startOrStopService();
			mApp.writeToLog("startStopServiceButton.onClick() 2");
		} else {
			mApp.writeToLog("startStopServiceButton.onClick() 3");
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.enter_pass);
			alert.setMessage(R.string.provide_pass);

			// Set an EditText view to get user input
			final EditText input = new EditText(getActivity());
			input.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			input.setSingleLine(true);
			alert.setView(input);

			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							String value = input.getText().toString();
							if (value != null
									&& value.equals(mApp.getPassword())) {
								startOrStopService();
							}
						}
					});

			alert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});
			mApp.writeToLog("startStopServiceButton.onClick() 20");
			alert.show();
			mApp.writeToLog("startStopServiceButton.onClick() 30");
		}
		mApp.writeToLog("startStopServiceButton.onClick() 100");
	}
	
	protected void refreshMenu() {
		BackgroundService bs = mApp.getBackgroundService();
		// The running state is taken from whether the application holds a service object.
		boolean started = bs != null ? true : false;
		refreshMenu(started);
	}

	protected void refreshMenu(boolean serviceStarted) {
		// Does nothing until the options menu has been created and the item has been found.
		if (mStartStopMenuItem != null) {
			if (serviceStarted) {
				mStartStopMenuItem.setIcon(mApp.getPowerOnIcon());
				mStartStopMenuItem.setTitle(R.string.stop_service);
			} else {
				mStartStopMenuItem.setIcon(mApp.getPowerOffIcon());
				mStartStopMenuItem.setTitle(R.string.start_service);
			}
		}

	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs before the menu is shown, so the item reflects the service state each time the menu
		// opens.
		refreshMenu();
	}

	public void onPause() {
		super.onPause();
		// Undoes the registration made in the subclass onResume, so the fragment stays registered
		// with the application only while it is resumed.
		mApp.removeMessageListFragment(this);
	}
}
