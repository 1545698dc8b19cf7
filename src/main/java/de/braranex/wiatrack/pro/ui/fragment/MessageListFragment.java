/*
 * Builds the message list screen: a list whose rows can be swiped away with undo, a text field
 * with a send button, and an options menu for starting or stopping the service, filtering, photos,
 * clearing and inserting the current location. A swiped row is deleted from the database and the
 * adapter at once, and the undo action puts it back in both at the same position. Sending builds a
 * new message from the typed text, and only when the sender accepts it is the list reloaded and
 * the field emptied. The list, adapter, database helper and application fields come from the base
 * class, whose onCreate must run first.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.timroes.android.listview.EnhancedListView;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.pro.ui.adapter.MessageAdapter;
import de.braranex.wiatrack.pro.util.PhotoHelper;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.bravaro.protocol.MessageSender;

public class MessageListFragment extends MessageListFragmentBase {

	private View mView = null;
	private EditText messageEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment retains its instance, so a reused mView may still be attached to the old
		// parent; it is detached first so it can be returned and added to a new container.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null)
				parent.removeView(mView);
		}
		try {
			// If inflation fails, the previous mView is reused; on the very first call there is
			// none, and the error is passed on.
			mView = inflater.inflate(R.layout.fragment_messagelist, container,
					false);
		} catch (InflateException e) {
			// view is already there, keep the existing one
			if (mView == null)
				throw e;
		}

		
		// The list and its listeners are bound again on every call, even when an older view is
		// reused.
		mListView = (EnhancedListView) mView.findViewById(R.id.list);
		
		// The adapter is kept across view recreations, so the rows shown before are kept until the
		// next refresh.
		mListView.setAdapter(initializeMessageAdapter());
		
		mListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
			@Override
			public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
				// The item is captured before removal so the undo closure can put the same object
				// back; the database delete runs first, then the adapter removal.
				final Message item = mMessageAdapter.getItem(position);
				dbHelper.delete(item.getId());
				mMessageAdapter.remove(item);
				return new EnhancedListView.Undoable() {
					@Override
					public void undo() {
						// Undo restores the row in the database and at its old index, e.g. a row
						// swiped from position 3 comes back at position 3.
						dbHelper.insert(item);
						mMessageAdapter.insert(item, position);
					}
				};
			}
		});
		
		// A single popup offers undo for the latest dismissal, and rows can be swiped away in
		// either direction.
		mListView.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
		mListView.enableSwipeToDismiss();
		mListView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);

	
		View sendButton = mView.findViewById(R.id.SendButton);
		messageEditText = (EditText) (mView
				.findViewById(R.id.EditText_NewMessage));
		// The click handler reads the field kept in messageEditText, the same field insertLocation
		// writes into.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSendButtonClick(messageEditText);
			}
		});
		
		return mView;
	}


	/**
	 * Creates the adapter once and returns the same instance on later calls.
	 */
	protected MessageAdapter initializeMessageAdapter() {
		if (mMessageAdapter == null) {
			mMessageAdapter = new MessageAdapter(this, R.layout.listelement_message);
		}
		return mMessageAdapter;
	}

	
	protected void onSendButtonClick(EditText messageEditText) {
		String text = messageEditText.getText().toString();
		// Only an empty field is refused; text made only of spaces is still passed on.
		if (text == null || text.length() == 0)
			return; // do not send empty message
		
		// The same text fills both text arguments, the timestamp is the current time, and the
		// status starts as new.
		Message msg = new Message(text, text, System.currentTimeMillis(), false, false, false, Message.SENDING_STATUS_NEW);

		// If the sender refuses the message, the typed text stays in the field and the list is not
		// reloaded.
		if (MessageSender.releaseMessageForSending(getActivity(), msg)) {
			refreshMessages();
			messageEditText.setText("");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.messages, menu);

		mStartStopMenuItem = menu.findItem(R.id.startstop);

		mInsertLocationMenuItem = menu.findItem(R.id.insert_location_item);

		MenuItem menuItem;

		// The checked filter item mirrors the filter loaded from preferences in the base onCreate;
		// a missing item is skipped.
		if (mShowMessagesFromToday) {
			menuItem = menu.findItem(R.id.today);
		} else {
			menuItem = menu.findItem(R.id.all);
		}

		if (menuItem != null)
			menuItem.setChecked(true);
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Each item handled here returns true; unknown ids go to the base implementation.
		if (item.getItemId() == R.id.startstop) {
			onClickStartStopButton();
		} else if (item.getItemId() == R.id.all) {
			// The filter is saved before refreshing, since refreshMessages reads
			// mShowMessagesFromToday to choose the query.
			saveMessageFilter(false);
			item.setChecked(true);
			refreshMessages();

		} else if (item.getItemId() == R.id.today) {
			saveMessageFilter(true);
			item.setChecked(true);
			refreshMessages();
		} else if (item.getItemId() == R.id.take_photo) {
			// Taking a photo needs a running service and a protocol that reports it is ready for
			// messaging; otherwise a dialog says messaging is not possible.
			BackgroundService s = mApp.getBackgroundService();
			Protocol p = mApp.getProtocol();
			if (s != null && p != null && p.isReadyForMessaging()) {
				PhotoHelper.takePhoto(getActivity(), this, mApp);
			} else {
				MessageSender.showMessagingNotPossibleDialog(getActivity());
			}
		} else if (item.getItemId() == R.id.clear) {
			clearAll();
			refreshMessages();
		} else if (item.getItemId() == R.id.insert_location_item) {
			insertLocation();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	/**
	 * Registers with the application on each resume; the base onPause removes it again.
	 */
	public void onResume() {
		super.onResume();
		mApp.addMessageListFragment(this);
	}
	
	private void insertLocation() {
		BackgroundService service = mApp.getBackgroundService();
		Protocol p = mApp.getProtocol();
		// Without a service, a protocol or a recent location, only an alert is shown and the text
		// is left as it is.
		if (service == null || p == null || service.recentLocation == null) {
			new AlertDialog.Builder(getActivity()).setIcon(
					android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.actual_location_not_available_title)
					.setMessage(R.string.actual_location_not_available_text)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else {
			// The coordinates are inserted at the start of the cursor or selection, each followed
			// by a semicolon, e.g. latitude 52.5 and longitude 13.4 give "52.5;13.4;".
			int cursorPosition = messageEditText
					.getSelectionStart();
			String text = service.recentLocation.getLatitude() + ";"
					+ service.recentLocation.getLongitude() + ";";
			messageEditText.getText().insert(cursorPosition,
					text);
		}

	}
}
