/*
 * Handles incoming SMS broadcasts and runs remote commands sent by text. The parts of a message
 * are joined into one body, and a body starting with the application's remote command prefix is
 * parsed into a command. A parse failure leaves no command. A command runs only when remote
 * control is enabled in the preferences and the sender's number fully matches the AllowedNumbers
 * regular expression. The parser and command processor are created on first use and reused by this
 * receiver object.
 */
package de.braranex.wiatrack.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import de.braranex.wiatrack.command.CommandParser;
import de.braranex.wiatrack.command.WiatrackCommand;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.command.RemoteCommandProcessor;

import java.util.Locale;

public class SMSReceiver extends BroadcastReceiver {
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String TAG = "smsfwd";
	RemoteCommandProcessor cmdProcessor;
	CommandParser parser;
	/**
	 * Collects the sender and text of each received part across all broadcasts this object
	 * handles; it is only ever appended to.
	 */
	String smsLog = "";
	String SMS_MIME_TYPE = "vnd.android-dir/mms-sms";
	WiatrackApplication app = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (app == null && context != null)
			app = (WiatrackApplication) context.getApplicationContext();
		Intent defineIntent = new Intent(android.content.Intent.ACTION_MAIN);
		defineIntent.setType(SMS_MIME_TYPE);
		Log.i(TAG, "Intent received: " + intent.getAction());

		SharedPreferences prefs = app.getPreferences();

		if (intent.getAction().equals(SMS_RECEIVED)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// place all incoming message from text message body to own variable for later use
				Object[] pdus = (Object[]) bundle.get("pdus");
				final SmsMessage[] messages = new SmsMessage[pdus.length];
				String smsFrom = "";
				// the parts of a long message are joined into one text
				String body = "";
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					// smsFrom ends up holding the address of the last part.
					smsFrom = messages[i].getOriginatingAddress();
					smsLog += "SMS from" + smsFrom;
					smsLog += ":";
					smsLog += messages[i].getMessageBody().toString();
					smsLog += "\n";
					body += messages[i].getMessageBody();
				}

				Log.i(TAG, "Message received: " + body);

				WiatrackCommand cmd = null;
				Locale loc = Locale.getDefault();
				// Only the prefix check ignores case; keys and values of SET CONFIG keep theirs.
				if(body != null)
					body = body.trim();
				// Example: with a prefix of "abc", a body of "  ABC status " is trimmed and
				// upper-cased to "ABC STATUS", so it passes the prefix test.
				if (messages.length > -1 && body != null && body.toUpperCase(loc).startsWith(app.getRemoteCommandPrefix().toUpperCase(Locale.getDefault()))) {
					try {
						// The parser is built with the prefix in force at first use and is then
						// reused, so a later prefix change does not reach it.
						if(parser == null)
							parser = new CommandParser(app.getRemoteCommandPrefix());
						cmd = parser.parse(body, smsFrom);
					} catch (Exception e) {
						// an unparsable command is ignored
					}
				}
				if (cmd != null) {
					// with no allowed numbers set, no sender is allowed
					String allowedNumbersRegEx = prefs.getString("AllowedNumbers", "");
					boolean remoteControlEnabled = prefs.getBoolean("RemoteControl", false);
					boolean smsFromMatches = false;
					try {
						// String.matches requires the whole number to match. An invalid pattern
						// throws; the exception is logged and the sender stays unmatched.
						smsFromMatches = smsFrom.matches(allowedNumbersRegEx);
					}catch (Exception e) {
						app.writeToLog("smsFrom doesn't match " + allowedNumbersRegEx + ", exception: " + e);
					}
					// Both conditions must hold; otherwise the parsed command is dropped without
					// any reply.
					if (remoteControlEnabled && smsFromMatches) {
						if (cmdProcessor == null)
							cmdProcessor = new RemoteCommandProcessor(app);
						cmdProcessor.processRemoteCommand(context, cmd);
					}
				}
			}

		}
	}
}
