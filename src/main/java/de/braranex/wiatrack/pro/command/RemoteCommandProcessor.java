package de.braranex.wiatrack.pro.command;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.command.CommandParseException;
import de.braranex.wiatrack.command.CommandParser;
import de.braranex.wiatrack.command.GetConfigCommand;
import de.braranex.wiatrack.command.KeyValuePair;
import de.braranex.wiatrack.command.SetConfigCommand;
import de.braranex.wiatrack.command.WiatrackCommand;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.preferences.WiatrackPreference;
import de.braranex.wiatrack.pro.WiatrackApplication;
import de.braranex.wiatrack.pro.activity.CameraActivity;
import de.braranex.wiatrack.pro.activity.settings.ReasonParameterSettingsActivity;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.GPRMCUtil;
import de.braranex.wiatrack.util.location.RecentLocationFetcher;
import de.braranex.wiatrack.util.location.RecentLocationListener;
import de.braranex.wiatrack.bravaro.model.BravaroIPSMessage;
import de.braranex.wiatrack.bravaro.protocol.MessageSender;
import de.braranex.wiatrack.bravaro.protocol.BravaroIPSProtocol;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class RemoteCommandProcessor  implements ProtocolEventListener {

	private WiatrackApplication app;
	
	public RemoteCommandProcessor(WiatrackApplication app) {
		this.app = app;
	}
	
	public void processRemoteCommand(final Context context, final WiatrackCommand cmd) {
		if(WiatrackCommand.CMD_START_SERVICE.equals(cmd.getCommand())) {
			if(!app.isServiceRunning()) {
				app.startService();
			}
		} else if(WiatrackCommand.CMD_STOP_SERVICE.equals(cmd.getCommand())) {
			if(app.isServiceRunning()) {
				app.stopService();
			}
		} else if(WiatrackCommand.CMD_GET_LOCATION.equals(cmd.getCommand())) {
			final WiatrackCommand requestCommand = cmd;
			RecentLocationFetcher fetcher = new RecentLocationFetcher(context);
			fetcher.setRecentLocationListener(new RecentLocationListener() {
				
				@Override
				public void recentLocationFetched(WiaTrackerLocation wiaLocation) {
					// channel 0: reply by SMS, channel 1: reply via server
					if(requestCommand.getCommunicationChannel() == WiatrackCommand.CHANNEL_SMS) {
						final String replyTo = requestCommand.getReplyTo();
						if(replyTo != null && replyTo.length() > 0) {
							final String text = constructMessage(wiaLocation);
							app.writeToLog("Sending SMS to " + replyTo + " with following text: " + text);
							sendSMS(replyTo, text);
						}
					} else if(requestCommand.getCommunicationChannel() == WiatrackCommand.CHANNEL_INTERNET) {
						final BackgroundService service = app.getBackgroundService();
						final BravaroIPSProtocol bravaroProtocol = (BravaroIPSProtocol)app.getProtocol();
						if(service != null && bravaroProtocol != null) {
							wiaLocation.addParameter(new LocationParameter(ReasonParameterSettingsActivity.DEFAULT_REASONPARAMETERNAME, LocationParameter.TYPE_INT, "" + LocationParameter.REASON_POLL_ANSWER));
							bravaroProtocol.setLocationRequested(wiaLocation);
						}
					}
				}
			});
			fetcher.startLocationFetch();
		} else if(cmd.getCommand().startsWith(WiatrackCommand.CMD_GET_CONFIG)) {
			final GetConfigCommand getConfigCommand = (GetConfigCommand)cmd;
			Vector<KeyValuePair> pairs = getConfigCommand.getKeyValuePairs();
			for(KeyValuePair pair : pairs) {
				final String key = pair.getKey();
				if(WiatrackPreference.isPreferenceBoolean(key)) {
					pair.setValue(""+app.getBooleanPreference(key, (Boolean)WiatrackPreference.getDefaultValue(key)));
				} else if(WiatrackPreference.isPreferenceString(key)) {
					pair.setValue("" + app.getStringPreference(key, (String)WiatrackPreference.getDefaultValue(key)));
				}
			}
			final String text = BravaroIPSMessage.constructConfigMessage(app.getRemoteCommandPrefix(), pairs);
			if(getConfigCommand.getCommunicationChannel() == WiatrackCommand.CHANNEL_SMS) {
				final String replyTo = getConfigCommand.getReplyTo();
				if(replyTo != null && replyTo.length() > 0) {
					app.writeToLog("Sending SMS to " + replyTo + " with following text: " + text);
					sendSMS(replyTo, text);
				}
			} else if(getConfigCommand.getCommunicationChannel() == WiatrackCommand.CHANNEL_INTERNET) {
				final BackgroundService service = app.getBackgroundService();
				final BravaroIPSProtocol bravaroProtocol = (BravaroIPSProtocol)app.getProtocol();
				if(service != null && bravaroProtocol != null) {
					final Message msg = new Message(text, text, System.currentTimeMillis(), false, false, false, Message.SENDING_STATUS_NEW);
					MessageSender.releaseMessageForSending(app, msg);
				}
			}
		} else if(cmd.getCommand().startsWith(WiatrackCommand.CMD_SET_CONFIG)) {
			final SetConfigCommand setConfigCommand = (SetConfigCommand)cmd;
			Vector<KeyValuePair> pairs = setConfigCommand.getKeyValuePairs();
			for(KeyValuePair pair : pairs) {
				app.importPreference(pair.getKey(), pair.getValue());
			}
		}
	}
	
	private String constructMessage(WiaTrackerLocation location) {
		String message = null;
		if(location != null) {
			message = app.getPreferences().getString("LocationResponse", SettingsActivity.DEFAULT_LOCATIONRESPONSE);
			message = message.replace("%LAT%", "" + location.getLatitude());
			message = message.replace("%LON%", "" + location.getLongitude());
			message = message.replace("%ALT%", "" + location.getAltitude());
			message = message.replace("%SPEED%", "" + Math.round(location.getSpeed() * 3.6));
			message = message.replace("%HDOP%", "" + location.getAccuracy());
			if(message.contains("%TIME%")) {
				Date date = new Date(location.getTime());
				String time = GPRMCUtil.getDDMMYYString(date) + " " + GPRMCUtil.getHHmmssSSSString(date);
				message = message.replace("%TIME%", "" + time);
			}
			message = message.replace("%COURSE%", "" + location.getBearing());
			message = message.replace("%SAT%", "" + (int)location.getNumberOfSatellites());
		}
		return message;
	}
	
	private void sendSMS(String replyTo, String text) {
		if(replyTo != null && text != null) {
			try {
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(replyTo, null, text, null, null);
		
			} catch( Exception e ) {
				app.writeToLog("Exception during SMS sending: " + e);
			}
		}
	}
	
	@Override
	public void update(ProtocolEvent evt) {
		if(evt.getType() == ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE) {
			final Message msg = (Message)evt.getSource();
			final String text = msg.getMessageText();
			if(text != null && text.toUpperCase(Locale.getDefault()).startsWith(app.getRemoteCommandPrefix())) {
				CommandParser parser = new CommandParser(app.getRemoteCommandPrefix());
				try {
				    WiatrackCommand cmd = parser.parse(text, null);
				    if(cmd != null) {
				        processRemoteCommand(app, cmd);
				    }
				} catch (CommandParseException e) {
				    app.writeToLog("Error during parsing command (" + text + "): " + e.getMessage());
				}
			}
		} else if(evt.getType() == ProtocolEvent.TYPE_INCOMING_IMAGEREQUEST) {
			final Message msg = (Message)evt.getSource();
			final String text = msg.getMessageText();
			if(text != null && text.startsWith(BravaroIPSProtocol.MSG_IMAGEREQUEST)) {
				final boolean photoOnDemandAllowed = app.getPreferences().getBoolean("CameraTakePhotosOnDemand", false);
				if(photoOnDemandAllowed) {
					startCameraActivity();
				}
			}
		}
	}

	private void startCameraActivity() {
		final Intent dialogIntent = new Intent(app, CameraActivity.class);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(dialogIntent);
	}
}
