/*
 * Shows a text field and a send button; on send, it wraps non-empty text in a Message stamped with
 * the current time and hands it to MessageSender. Only when MessageSender accepts the message does
 * it call the reloadMessages hook and clear the input, so rejected text stays for another try.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.pro.lib.R;
import de.braranex.wiatrack.bravaro.protocol.MessageSender;

public class SendMessageFragment extends Fragment {
	protected WiatrackApplication app = null;

	private EditText messageEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (WiatrackApplication) getActivity().getApplication();
		// The retained instance keeps the app reference across configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sendmessage, container,
				false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initializeFields(view);
	}

	private void initializeFields(View view) {
		ImageButton sendBtn = (ImageButton) view.findViewById(R.id.SendButton);
		messageEditText = (EditText) view
				.findViewById(R.id.EditText_NewMessage);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSendButtonClick(messageEditText);
			}
		});
	}

	protected void onSendButtonClick(EditText messageEditText) {
		String message = messageEditText.getText().toString();
		if (message == null || message.length() == 0)
			return;
		// The same text is passed for both string arguments of the Message.
		Message msg = new Message(message, message, System.currentTimeMillis(),
				false, false, false, Message.SENDING_STATUS_NEW);
		// On a false return the input is left as it is and no reload happens.
		if (MessageSender.releaseMessageForSending(getActivity(), msg)) {
			reloadMessages();
			messageEditText.setText("");
		}
	}

	public void reloadMessages() {
		// Hook for subclasses
	};
}
