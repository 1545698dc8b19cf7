/*
 * Extends the shared background service with two Bravaro-specific hooks: which protocol
 * implementation to run, chosen from the protocol setting, and what to do with protocol events.
 * Only incoming text messages are acted on. They post a notification whose tap opens the messages
 * activity, with an extra asking it to show the message-list fragment.
 */
package de.braranex.wiatrack.bravaro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.bravaro.R;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.protocol.BravaroIPSProtocol;
import de.braranex.wiatrack.bravaro.protocol.BravaroRetranslatorProtocol;

/**
 * Picks the Bravaro protocol for the shared background service and routes incoming text messages to
 * a notification that opens the message list.
 */
public class BravaroBackgroundService extends BackgroundService {
	/**
	 * Extra key read by the messages activity, paired with one of the two fragment values below.
	 */
	public static String OPEN_FRAGMENT = "de.braranex.wiatrack.pro.OpenFragment";
	public static int FRAGMENT_TRACKING = 0;
	public static int FRAGMENT_MESSAGELIST = 1;

	@Override
	protected PendingIntent makeTrackingActivityPendingIntent() {
		return PendingIntent.getActivity(this, 0,
				new Intent(this, ((WiatrackApplication) getApplication()).getTrackingActivityClass()),
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	protected PendingIntent makeMessagesActivityPendingIntent() {
		WiatrackApplication app = (WiatrackApplication) getApplication();
		Intent intent = new Intent(this, app.getMessagesActivityClass());
		intent.putExtra(OPEN_FRAGMENT, FRAGMENT_MESSAGELIST);
		// CLEAR_TOP with SINGLE_TOP brings an existing messages activity forward instead of
		// stacking a new copy on every tap.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP );
		// FLAG_UPDATE_CURRENT keeps a matching pending intent but replaces its extras, so the
		// message-list extra is always current.
		return PendingIntent.getActivity(this, 0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void initializeProtocol() {
		WiatrackApplication app = (WiatrackApplication) getApplication();
		// Only the exact value "1" selects the retranslator protocol. Any other value, null
		// included, falls back to the IPS protocol, and the constant-first equals never throws on
		// null.
		if ("1".equals(protocolSetting)) {
			protocol = new BravaroRetranslatorProtocol(app);
		} else {
			protocol = new BravaroIPSProtocol(app);
		}
	}

	@Override
	public void update(ProtocolEvent evt) {
		if (evt.getType() == ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE) {
			showMessageNotification(R.string.new_message_notification);
		}
	}

	private void showMessageNotification(int stringId) {
		CharSequence text = getText(stringId);
		Notification notification = new Notification(R.drawable.notify_message, text, System.currentTimeMillis());
		// Sound is on when the setting has never been stored.
		if (settings.getBoolean("PlaySoundOnMessageReceive", true)) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		PendingIntent contentIntent = makeMessagesActivityPendingIntent();

		notification.setLatestEventInfo(this, getText(R.string.new_message_notification), text, contentIntent);

		// The string id doubles as the notification id, so a second message replaces the first
		// notification rather than adding another.
		notificationMgr.notify(stringId, notification);
	}
}
