/*
 * Shows stored messages as a list, either only today's or all of them, read through the
 * application's DBHelper. The menu switches between the two sets. Certain protocol events post a
 * reload to the list view. Every reload goes through refreshMessages, which replaces the adapter's
 * whole content.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import de.braranex.wiatrack.bravaro.protocol.BravaroIPSProtocol;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.adapter.MessageAdapter;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.bravaro.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class CopyOfMessageListFragment extends ListFragment implements ProtocolEventListener {

	protected DBHelper dbHelper = null;
	private MessageAdapter mMessageAdapter;

	WiatrackApplication mApp;
	/**
	 * When true, fetchMessages asks only for today's messages; the today/all menu items flip it,
	 * and it survives configuration changes because the instance is retained.
	 */
	private boolean mShowMessagesFromToday = true;

	public CopyOfMessageListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (WiatrackApplication)getActivity().getApplication();
		dbHelper = mApp.getDbHelper();
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// stack messages from bottom
		getListView().setStackFromBottom(true);
		// Together with stacking from the bottom, the list opens at the newest entries and scrolls
		// to the end whenever items are added.
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		if (mMessageAdapter == null) {
		}
		refreshMessages();
	}

	public void refreshMessages() {
		// Reloads everything instead of appending: the adapter is emptied, then filled from a
		// fresh query, and a null result leaves it empty.
		ArrayList<Message> messages = (ArrayList<Message>) fetchMessages();
		mMessageAdapter.clear();
		if (messages != null) {
			for (Message m : messages) {
				mMessageAdapter.add(m);
			}
		}
		setListAdapter(mMessageAdapter);
	}

	private List<Message> fetchMessages() {
		// Both queries get the same false argument, so the two modes differ only in the date
		// filter.
		return mShowMessagesFromToday ? dbHelper.getAllFromToday(false) : dbHelper.getAll(false);
	}

	@Override
	public void update(ProtocolEvent evt) {
		Object o = evt.getSource();
		// Events without a source are ignored. Incoming text messages always reload. Outgoing ones
		// reload only when the source is a String starting with one of the four protocol prefixes.
		if (o != null) {
			if (evt.getType() == ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE) {
				postRefreshMessages();
			} else if (evt.getType() == ProtocolEvent.TYPE_OUTGOING_MESSAGE) {
				if (o instanceof String) {
					String s = (String) o;
					if (s.startsWith(BravaroIPSProtocol.MSG_TEXTMESSAGE) || s.startsWith(BravaroIPSProtocol.MSG_IMAGE)
							|| s.startsWith(BravaroIPSProtocol.MSG_IMAGEREQUEST) || s.startsWith(BravaroIPSProtocol.MSG_CONFIGURATION)) {
						postRefreshMessages();
					}
				}
			}
		}
	}

	private void postRefreshMessages() {
		// View.post runs the refresh on the UI thread, whatever thread delivered the event.
		getListView().post(new Runnable() {
			
			@Override
			public void run() {
				refreshMessages();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.messages, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		if (item.getItemId() == R.id.all) {
			mShowMessagesFromToday = false;
			item.setChecked(true);
			refreshMessages();
		} else if (item.getItemId() == R.id.today) {
			mShowMessagesFromToday = true;
			item.setChecked(true);
			refreshMessages();
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

}
