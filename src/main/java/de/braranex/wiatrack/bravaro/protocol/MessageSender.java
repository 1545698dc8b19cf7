package de.braranex.wiatrack.bravaro.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.bravaro.R;
import de.braranex.wiatrack.service.Protocol;

/**
 * Hands a composed message to the running protocol: it is stored as unsent and the protocol is
 * told that there is a new message, which it sends on its next turn.
 */
public class MessageSender {

	/**
	 * @return false, after saying so in a dialog when called from a screen, if no protocol is
	 *         ready for messaging
	 */
	public static boolean releaseMessageForSending(Context context, Message msg) {
		WiatrackApplication app = (WiatrackApplication) context.getApplicationContext();
		Protocol protocol = app.getProtocol();
		if (protocol == null || !protocol.isReadyForMessaging()) {
			if (context instanceof Activity) {
				showMessagingNotPossibleDialog((Activity) context);
			}
			return false;
		}
		msg.setSent(false);
		msg.setSendingStatus(Message.SENDING_STATUS_NEW);
		app.getDbHelper().insert(msg);
		protocol.setHaveNewTextMessageToSend(true);
		return true;
	}

	public static void showMessagingNotPossibleDialog(Activity activity) {
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.messaging_not_possible).setMessage(R.string.messaging_not_possible_text)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
