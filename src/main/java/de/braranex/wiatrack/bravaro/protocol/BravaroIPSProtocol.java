package de.braranex.wiatrack.bravaro.protocol;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.Message;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.CommunicationRunnable;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.StringUtil;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.model.BravaroIPSMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Protocol implementation for the Bravaro IPS protocol.
 */
public class BravaroIPSProtocol implements Protocol {

	public static final String MSG_LOGIN = "#L#";
	public static final String MSG_LOGIN_RE = "#AL#";
	public static final String MSG_DATA = "#D#";
	public static final String MSG_DATA_RE = "#AD#";
	public static final String MSG_BLACKBOX = "#B#";
	public static final String MSG_BLACKBOX_RE = "#AB#";
	public static final String MSG_PING = "#P#";
	public static final String MSG_PING_RE = "#AP#";
	public static final String MSG_CONFIGURATION = "#UC#";
	public static final String MSG_SHORTDATA = "#SD#";
	public static final String MSG_SHORTDATA_RE = "#ASD#";
	public static final String MSG_TEXTMESSAGE = "#M#";
	public static final String MSG_TEXTMESSAGE_RE = "#AM#";
	public static final String MSG_IMAGE = "#I#";
	public static final String MSG_IMAGE_RE = "#AI#";
	public static final String MSG_IMAGEREQUEST = "#QI#";

	public static final String ACTION_LOGIN_REJECTED = "de.braranex.wiatrack.bravaro.ACTION_LOGIN_REJECTED";
	public static final String LOGIN_REJECTION_CAUSE = "LOGIN_REJECTION_CAUSE";

	public static final int LOGINREJECTION_WRONGPASSWORD = 1;
	public static final int LOGINREJECTION_BUDGETEXCEEDED = 2;

	public static final int COMMUNICATION_ERROR = 0;
	public static final int COMMUNICATION_SENT_SUCCESS = 1;
	public static final int COMMUNICATION_ACK_RECEIVED = 2;
	public static final int COMMUNICATION_NACK_RECEIVED = 3;

	public static final int STATUS_NONE = 0;
	public static final int STATUS_LOGGEDIN = 1;

	public static final int MAX_LOCATIONS_PER_BLACKBOX = 15;

	private final CopyOnWriteArrayList<ProtocolEventListener> protocolEventListener = new CopyOnWriteArrayList<ProtocolEventListener>();
	private static final String TAG = "BravaroIPSProtocol";
	private boolean initialized = false;
	// the type of the message last handed over for sending
	protected String pendingMessage = null;
	private boolean haveMoreLocationsToSend = false;

	protected WiatrackApplication app = null;

	public static final String HELPER_FILE_NAME = "trace.txt";
	public static final String LASTKNOWNLOCATION_FILE_NAME = "lastknownlocation.txt";

	// waiting time for Ack after sending a location data
	public static final int WAITINGFORREPLY_TIMEOUT = 300000; // 5 min

	private String currentImageDate;
	private String currentImageTime;

	// indicates if we are already logged in to the
	// Bravaro server
	protected boolean loggedIn = false;

	// the reply expected to a sent login, ping or location message
	protected String waitingForDataReply = null;

	// indicates that a text or image message is sent but we
	// are waiting for the reply
	protected String waitingForTextOrImageReply = null;
	
	// set while an image is being sent in chunks
	private boolean sendingImage=false;
	private boolean sendNextImageChunk=false;
	
	
	public static final int IMAGE_CHUNK_SIZE_50K=50*1024;
	public static final int IMAGE_CHUNK_SIZE_45K=45*1024;
	public static final int IMAGE_CHUNK_SIZE_40K=40*1024;
	public static final int IMAGE_CHUNK_SIZE_35K=35*1024;
	public static final int IMAGE_CHUNK_SIZE_30K=30*1024;
	public static final int IMAGE_CHUNK_SIZE_25K=25*1024;
	public static final int IMAGE_CHUNK_SIZE_23K=23*1024;
	public static final int IMAGE_CHUNK_SIZE_21K=21*1024;
	public static final int IMAGE_CHUNK_SIZE_20K=20*1024;
	public static final int IMAGE_CHUNK_SIZE_18K=18*1024;
	public static final int IMAGE_CHUNK_SIZE_15K=15*1024;
	public static final int IMAGE_CHUNK_SIZE_13K=13*1024;
	public static final int IMAGE_CHUNK_SIZE_10K=10*1024;
	public static final int IMAGE_CHUNK_SIZE_5K=5*1024;
	public static final int IMAGE_CHUNK_SIZE_1K=1*1024;
	public static final int IMAGE_CHUNK_SIZE_512=1*512;
	public static final int IMAGE_CHUNK_SIZE_256=1*256;
	public static final int IMAGE_CHUNK_SIZE_128=1*128;
	public static final int IMAGE_CHUNK_SIZE_100K=100*1024;
	public static final int IMAGE_CHUNK_SIZE_250K=250*1024;
	public static final int IMAGE_CHUNK_SIZE_500K=500*1024;


	
	public static final int DEFAULT_IMAGE_CHUNK_SIZE=IMAGE_CHUNK_SIZE_50K;
	private int chunkSize=DEFAULT_IMAGE_CHUNK_SIZE;

	// the time the last message was sent to the bravaro server
	private long lastMessageSentAt = 0;

	// the time the last location message was sent to the bravaro server
	private long lastLocationMessageSentAt = 0;

	// the time the last text message was sent to the bravaro server
	private long lastTextMessageSentAt = 0;

	protected String unitID = null;
	protected String unitPassword = null;
	int sendEvery = SettingsActivity.DEFAULT_SEND_EVERY;

	public static final int DEFAULT_PROTOCOL_TIMEOUT = (int) (4.5 * 60 * 1000); // 4.5 min

	public static final int NOTSET = -1;

	int protocolTimeout = DEFAULT_PROTOCOL_TIMEOUT;

	// the number of bytes in the locations file that were sent
	long currentPos = 0;
	// the number of bytes in the locations file before sending this location
	// message
	private long beforePos = 0;

	FileOutputStream fos;

	public FileInputStream in;

	public BufferedReader br;

	public FileChannel fc;

	private CommunicationRunnable communicationRunnable = null;

	private long textMessageId = NOTSET;

	private int numOfNewTextMessagesToSend = 0;

	private boolean useDBForLocations = true;

	private int currentChunkNo = -1;

	private int currentNumberOfChunks = -1;

	private boolean mResendLastLocation = false;

	// the last location read from the files
	private WiaTrackerLocation recentLocation;

	WiaTrackerLocation locationRequested;

	protected BravaroIPSMessage locationsWaitingForAck;

	private int numOfLocationsSent;

	ArrayList<Integer> mUrgentMessagesStack;

	public BravaroIPSProtocol(WiatrackApplication aApp) {
		app = aApp;
		app.writeToLog("BravaroIPS constructor");
		init();
	}

	public void init() {

		// read preferences
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(app.getApplicationContext());
		try {
			sendEvery = Integer.parseInt(settings.getString("SendEvery", "60"));
		} catch (NumberFormatException nfe) {
			// set to default value
			sendEvery = SettingsActivity.DEFAULT_SEND_EVERY;
		}
		unitID = settings.getString("Id", "");
		unitPassword = settings.getString("UnitPassword", "");
		if (unitPassword.length() == 0) {
			unitPassword = SettingsActivity.DEFAULT_UNITPASSWORD;
		}
		
		this.mResendLastLocation = settings.getBoolean("ResendRecentLocation", false);

		openFiles();
		deleteOldSentLocations(settings);
		this.numOfNewTextMessagesToSend = app.getDbHelper()
				.getNumOfSendingFromToday();

		// a reset stops the thread that an earlier init started
		if (this.communicationRunnable != null) {
			this.communicationRunnable.setStopFlag(true);
		}
		this.communicationRunnable = new CommunicationRunnable(this.app, this);
		Thread communicationThread = new Thread(communicationRunnable);
		communicationThread.start();
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public void initialize() {
		loggedIn = false;
		initialized = true;
		notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_INITIALIZED, null));
	}

	public void openFiles() {
		if (fos == null) {
			try {
				fos = openHelperFile();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		try {
			if (in == null) {
				in = openHelperInput(HELPER_FILE_NAME);
				br = new BufferedReader(new InputStreamReader(in));
				fc = in.getChannel();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		init();
		resetAllInternalFlagsAndCounters();
	}

	public byte[] getMessageToSend() {

		byte[] bytes = null;
		String retVal = null;
		long now = System.currentTimeMillis();

		if (!loggedIn) {
			if (MSG_LOGIN_RE.equals(waitingForDataReply)) {
				this.app.writeToLog("Not logged in. Waiting for server reply to login packet.");
				resetIfTimeoutReached(now);
				return bytes;
			}
			retVal = getLoginMessage();
			pendingMessage = MSG_LOGIN;
		} else {

			if (waitingForTextOrImageReply == null) {
				if (sendNextImageChunk) {
					pendingMessage = MSG_IMAGE;
					Message currentImage = app.getDbHelper()
							.get(textMessageId);

					bytes = getImageNextChunk(currentImage);
					return bytes;

				} else if (this.numOfNewTextMessagesToSend > 0) {
					Message txtMessage = app.getDbHelper()
							.getFirstUnsent();
					if (txtMessage != null) {
						if (!txtMessage.isPureText()) {// this is an image
							pendingMessage = MSG_IMAGE;
							textMessageId = txtMessage.getId();
							currentChunkNo = -1;
							sendNextImageChunk = true;
							bytes = getImageNextChunk(txtMessage);
							return bytes;
						} else {// this is a pure txt message
							retVal = getTextMessage(txtMessage);
							pendingMessage = MSG_TEXTMESSAGE;
						}
					}

				}
				
				// a requested location waits while a text message is on its way
				if (retVal == null && locationRequested != null) {
					retVal = BravaroIPSMessage.getDataBlockForLocation(locationRequested);
					locationRequested = null;
				}
				
				} else { // waitingForTextOrImageReply is not null

				if ((now - this.lastTextMessageSentAt) > WAITINGFORREPLY_TIMEOUT) {
					this.app.writeToLog("WAITINGFORREPLY_TIMEOUT reached.");
					if (this.sendingImage) {
						decrementChunkNo();
					}
					waitingForTextOrImageReply = null;
				}

			}

			if (retVal == null) {

				if (waitingForDataReply == null) {

					if (haveMoreLocationsToSend
							|| (now - lastLocationMessageSentAt > sendEvery * 1000L)) {
						retVal = getLocationMessages();
					} else if ((now - lastMessageSentAt) > protocolTimeout) {
						retVal = getPingMessage();
					}

				} else {
					// nothing new is sent till the pending reply arrives
					// or its timeout is reached
					resetIfTimeoutReached(now);

				}
			}
		}
		if (retVal == null) {
			this.app.writeToLog("Nothing to send.");
		} else {
			notifyListeners(new ProtocolEvent(
					ProtocolEvent.TYPE_OUTGOING_MESSAGE, retVal));
			bytes = retVal.getBytes();
			if (!loggedIn) {
				// the login message carries the unit password
				this.app.writeToLog("Sending login message");
			} else {
				final String hexString = StringUtil.getHexString(bytes);
				this.app.writeToLog("Sending (hex)=\"" + hexString + "\"");
			}
		}
		return bytes;
	}

	private void resetIfTimeoutReached(long now) {
		if ((lastMessageSentAt != 0)
				&& ((now - lastMessageSentAt) > WAITINGFORREPLY_TIMEOUT)) {
			this.app.writeToLog("WAITINGFORREPLY_TIMEOUT reached. Reset waitingForDataReply");
			waitingForDataReply = null;

			if ((lastLocationMessageSentAt != 0)
					&& (now - this.lastLocationMessageSentAt > WAITINGFORREPLY_TIMEOUT)) {
				this.app.writeToLog("WAITINGFORREPLY_TIMEOUT reached. Reset lastLocationMessageSentAt");
				this.app.writeToLog("Reply for location data not received. Reset current file position "
						+ this.currentPos + " to " + this.beforePos);
				this.currentPos = this.beforePos;
			}
		}
	}

	private byte[] getImageNextChunk(Message txtMessage) {
		if (currentChunkNo == -1) {
			currentChunkNo = 0;
		} else {
			currentChunkNo++;
		}
		Uri imageUri = txtMessage.getImage();
		ContentResolver cr = this.app.getContentResolver();
		byte[] fullImage = null;
		try {
			fullImage = fetchImageAsByteArray(txtMessage, cr);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "Can't send image:" + imageUri
					+ ". FileNotFoundException:"
					+ e.getMessage());
			dropUnreadableImage();
			return null;
		} catch (IOException e) {
			Log.d(TAG, "Can't send image:" + imageUri + ". IOException:"
					+ e.getMessage());
			dropUnreadableImage();
			return null;
		}

		int len = Math
				.min(fullImage.length - currentChunkNo * chunkSize, chunkSize);
		currentNumberOfChunks = (int) Math.ceil((double) fullImage.length / chunkSize) - 1;

		StringBuffer prefix = new StringBuffer();
		prefix.append(MSG_IMAGE);
		prefix.append(len + "");
		prefix.append(";");
		prefix.append(currentChunkNo + "");
		prefix.append(";");
		prefix.append(currentNumberOfChunks + "");
		prefix.append(";");
		prefix.append(fetchCurrentImageDateUTC(txtMessage.getDate()) + "");
		prefix.append(";");
		prefix.append(fetchCurrentImageTimeUTC(txtMessage.getDate()) + "");
		prefix.append(";");
		prefix.append(fetchCurrentImageName() + "");
		prefix.append("\r\n");

		byte[] prefixBytes = null;
		try {
			prefixBytes = prefix.toString().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			prefixBytes = prefix.toString().getBytes();
		}

		byte[] bs = new byte[prefixBytes.length + len];
		System.arraycopy(prefixBytes, 0, bs, 0, prefixBytes.length);
		int startPos = currentChunkNo * chunkSize;
		System.arraycopy(fullImage, startPos, bs, prefixBytes.length, len);

		
		if(fullImage.length == (currentChunkNo*chunkSize+len)){
			this.sendNextImageChunk=false;
		}
		
		this.sendingImage=true;
		waitingForTextOrImageReply = MSG_IMAGE_RE;
		textMessageId = txtMessage.getId();

		Log.d(TAG, "Sending chunk "+currentChunkNo+" of "+(currentNumberOfChunks+1)+" (chunk size = "+this.chunkSize+" )");
		this.app.writeToLog("Sending " + prefix.toString()
				+ ". Bytes sent from " + startPos + " to "
				+ (startPos + len - 1));
		this.app.writeToLog("Sending "+StringUtil.getHexString(bs));
		
		System.gc();
		return bs;
	}

	private byte[] fetchImageAsByteArray(
			Message txtMessage, ContentResolver cr)
			throws FileNotFoundException, IOException {
		InputStream in = cr.openInputStream(txtMessage.getImage());

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false; // Disable Dithering mode
		opts.inPurgeable = true; // Tell to gc that whether it needs free memory,
									// the Bitmap can be cleared
		opts.inInputShareable = true;
		opts.inTempStorage = new byte[32 * 1024];

		Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		if (bitmap == null) {
			throw new IOException("Can't decode image");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		return bos.toByteArray();
	}

	/**
	 * An image that can't be read is handled like one the server refused, and leaves the queue so
	 * that locations and other messages go on.
	 */
	private void dropUnreadableImage() {
		updateTextMessage(COMMUNICATION_NACK_RECEIVED);
		textMessageId = NOTSET;
		resetImageFlags();
		setHaveNewTextMessageToSend(false);
	}

	private String fetchCurrentImageName() {
		return "Picture_" + this.currentImageDate + "_"
				+ this.currentImageTime;
	}

	private String fetchCurrentImageDateUTC(long dateMillis) {
		if (currentImageDate == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.UK);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			currentImageDate = sdf.format(dateMillis);
		}
		return currentImageDate;
	}

	private String fetchCurrentImageTimeUTC(long dateMillis) {
		if (currentImageTime == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.UK);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			currentImageTime = sdf.format(dateMillis);
		}
		return currentImageTime;
	}

	private String getTextMessage(
			Message txtMessage) {
		StringBuffer message = new StringBuffer();
		message.append(MSG_TEXTMESSAGE);
		message.append(txtMessage.getMessageText());
		message.append("\r\n");
		waitingForTextOrImageReply = MSG_TEXTMESSAGE_RE;
		textMessageId = txtMessage.getId();

		return message.toString();
	}

	private String getPingMessage() {
		StringBuffer message = new StringBuffer();
		message.append(BravaroIPSProtocol.MSG_PING);
		message.append("\r\n");
		waitingForDataReply = BravaroIPSProtocol.MSG_PING_RE;

		return message.toString();
	}

	private String getLocationMessages() {

		final long timestamp = System.currentTimeMillis();
		this.app.writeToLog("(" + timestamp
				+ ")Creating new BravaroIPSMessage...");
		locationsWaitingForAck = new BravaroIPSMessage();
		this.app.writeToLog("(" + timestamp + ")Created.");
		BravaroIPSMessage.setIdentifier(unitID);
		this.app.writeToLog("(" + timestamp + ")Identifier set.");

		this.app.writeToLog("(" + timestamp + ") current position: " + currentPos);
		this.app.writeToLog("(" + timestamp + ") before position: " + beforePos);

		
		if (useDBForLocations) {
			// fetch up to MAX_LOCATIONS_PER_BLACKBOX unsent locations from the database
			fetchLocationsFromDB();

		} else {
			fetchLocationsFromFile(timestamp);
		}

		if (locationsWaitingForAck.getLocationsSize() == 0) {			
			if(recentLocation == null || !mResendLastLocation){
				return null;
			}
			
			
			this.app.writeToLog("No new locations received. Sending the old one with new timestamp.");
					
			this.resetRecentPositionBeforeSend(recentLocation);
			locationsWaitingForAck.addLocation(recentLocation);						
					
		}

		// Construct Packet
		String dataBlockForFirstLocation= null;
		if (locationsWaitingForAck.getLocationsSize() == 1) {	
			
			final WiaTrackerLocation l = locationsWaitingForAck.getLocations()
					.elementAt(0);
			if(l.isSimpleDataFormatEnough()){
				this.waitingForDataReply = BravaroIPSProtocol.MSG_SHORTDATA_RE;
				this.pendingMessage = BravaroIPSProtocol.MSG_SHORTDATA;
			}else{
				this.waitingForDataReply = BravaroIPSProtocol.MSG_DATA_RE;
				this.pendingMessage = BravaroIPSProtocol.MSG_DATA;
			}

			dataBlockForFirstLocation = locationsWaitingForAck
					.getDataBlockForFirstLocation();
			
		} else {
			this.waitingForDataReply = BravaroIPSProtocol.MSG_BLACKBOX_RE
					+ this.locationsWaitingForAck.getLocationsSize();
			this.numOfLocationsSent = locationsWaitingForAck
					.getLocationsSize();

			this.pendingMessage = BravaroIPSProtocol.MSG_BLACKBOX;
				
			dataBlockForFirstLocation = locationsWaitingForAck
					.getBlackboxForAllLocationsAsString();
		}
		
		return dataBlockForFirstLocation;
	}

	protected void resetRecentPositionBeforeSend(
			WiaTrackerLocation location) {
		location.setTime(System.currentTimeMillis());
		location.setParameters(null);
		
	}

	private void fetchLocationsFromFile(final long timestamp) {
		try {
			Vector<WiaTrackerLocation> notSentLocations = new Vector<WiaTrackerLocation>();
			String line = null;
			fc.position(currentPos);
			WiaTrackerLocation l = null;
			while ((line = br.readLine()) != null) {
				l = WiaTrackerLocation.parse(line);
				notSentLocations.add(l);
				this.recentLocation = l;
				currentPos = fc.position();

				this.app.writeToLog("(" + timestamp
						+ ")Position increased: " + currentPos);

			}

			locationsWaitingForAck.addAll(notSentLocations);

		} catch (IOException e) {
			// reading failed: go back to the position before this message
			currentPos = beforePos;
		}
	}

	private void fetchLocationsFromDB() {
		List<WiaTrackerLocation> locations;
		Vector<WiaTrackerLocation> notSentLocations = new Vector<WiaTrackerLocation>();
		if (app.getDbHelper().countUnsentLocations() > MAX_LOCATIONS_PER_BLACKBOX) {
			this.haveMoreLocationsToSend = true;
			locations = app.getDbHelper().getUnsentLocations(
					MAX_LOCATIONS_PER_BLACKBOX + "");
		} else {
			this.haveMoreLocationsToSend = false;
			locations = app.getDbHelper().getAllUnsentLocations();
		}

		for (WiaTrackerLocation l : locations) {

			notSentLocations.add(l);
			this.recentLocation = l;
			this.app.writeToLog("Added location: (" + l.getTime() + ") "
					+ l.getLatitude() + " / " + l.getLongitude());

		}

		locationsWaitingForAck.addAll(notSentLocations);
		this.app.writeToLog("Added "
				+ notSentLocations.size()
				+ " locations. All locations contained in messagesToSend is now "
				+ locationsWaitingForAck.getLocationsSize());
	}

	protected String getLoginMessage() {
		StringBuffer message = new StringBuffer();
		message.append(BravaroIPSProtocol.MSG_LOGIN);
		message.append(unitID);
		message.append(";");
		message.append(unitPassword);
		message.append("\r\n");
		waitingForDataReply = BravaroIPSProtocol.MSG_LOGIN_RE;

		return message.toString();
	}

	public void parseAnswer(byte[] readBytes) {
		if (readBytes == null) {
			return;
		}

		String readString = null;
		try {
			readString = new String(readBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (readString != null) {
			notifyListeners(new ProtocolEvent(
					ProtocolEvent.TYPE_INCOMING_MESSAGE, readString));
			boolean aborted = false;
			this.app.writeToLog("Parsing answer: " + readString);
			int indexOfNullChar = readString.indexOf('\u0000');

			if (indexOfNullChar > 0) {
				readString = readString.substring(0, indexOfNullChar);
			}

			final String[] splitted = readString.split("\r\n");
			String nextChunk = null;
			for (int i = 0; i < splitted.length; i++) {
				nextChunk=null;
				if (i + 1 < splitted.length) {
					nextChunk = splitted[i + 1];
				}
				aborted = parseChunk(splitted[i], nextChunk, readString);
				if (aborted) {
					return;
				}
			}
		}
	}

	private boolean parseChunk(String string, String nextChunk, String full) {

		if (string.startsWith(BravaroIPSProtocol.MSG_LOGIN_RE)) {
			if (BravaroIPSProtocol.MSG_LOGIN_RE.equals(waitingForDataReply)) {
				if (parseLoginReply(string) == true) {
					waitingForDataReply = null;
					setLoggedIn(true);
				}
			}
		} else if (string.startsWith(BravaroIPSProtocol.MSG_PING_RE)) {
			if (BravaroIPSProtocol.MSG_PING_RE.equals(waitingForDataReply)) {
				parsePingReply(string);
			}
		} else if (string.startsWith(BravaroIPSProtocol.MSG_SHORTDATA_RE)) {
			if (BravaroIPSProtocol.MSG_SHORTDATA_RE.equals(waitingForDataReply)) {
				boolean ok = parseDataReply(string);
				if (ok) {
					this.beforePos = currentPos;
				}
			}
		} else if (string.startsWith(BravaroIPSProtocol.MSG_DATA_RE)) {
			if (BravaroIPSProtocol.MSG_DATA_RE.equals(waitingForDataReply)) {
				boolean ok = parseDataReply(string);
				if (ok) {
					this.beforePos = currentPos;
				}
			}
		} else if (string.startsWith(BravaroIPSProtocol.MSG_BLACKBOX_RE)) {
			if (waitingForDataReply != null
					&& waitingForDataReply
							.startsWith(BravaroIPSProtocol.MSG_BLACKBOX_RE)) {
				boolean ok = parseBlackboxReply(string);
				if (ok) {
					this.beforePos = currentPos;
				}
			}
		} else if (string.startsWith(BravaroIPSProtocol.MSG_TEXTMESSAGE_RE)) {
			if (BravaroIPSProtocol.MSG_TEXTMESSAGE_RE
					.equals(waitingForTextOrImageReply)) {
				parseTextMessageReply(string);
			}
		} else if (string.startsWith(BravaroIPSProtocol.MSG_IMAGE_RE)) {
			if (BravaroIPSProtocol.MSG_IMAGE_RE
					.equals(waitingForTextOrImageReply)) {
				parseImageReply(string);
			}
		} else if (string.startsWith(BravaroIPSProtocol.MSG_CONFIGURATION)) {
			return parseConfigurationFile(string, full);
		} else if (string.startsWith(BravaroIPSProtocol.MSG_TEXTMESSAGE)) {
			parseTextMessage(string);
		} else if (string.startsWith(BravaroIPSProtocol.MSG_IMAGEREQUEST)) {
			notifyAboutImageRequest(string);
		} else {
			parseCustomMessage(string);
			Log.d(TAG, "Reply not recognized:" + string);
		}
		return false;
	}

	private void notifyAboutImageRequest(String text) {
		String subj="";
		Message msg = new Message(subj, subj+text,System.currentTimeMillis(), false,false,true,Message.SENDING_STATUS_NOT_SET);
		msg.setStopMessage(false);
	final ProtocolEvent evt=	new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_IMAGEREQUEST, msg);
		notifyListeners(evt);
	}

	private boolean parseConfigurationFile(String string, String nextChunk) {
		boolean result=false;
		if (string != null && string.startsWith(BravaroIPSProtocol.MSG_CONFIGURATION)) {
			this.app.writeToLog("Configuration file received: " +string);
			final String payload = nextChunk;
			this.app.writeToLog("Configuration file payload: " +payload);
			final boolean remoteControlAllowed = this.app.getPreferences().getBoolean("RemoteControl", false);
			if(remoteControlAllowed){
				Properties props = BravaroIPSMessageParser.readConfigProperties(payload,this.app);
				if(props!=null){
					final boolean configChanged = this.app.importPropertiesToPreferences(props);
					if(configChanged){
						this.app.showConfigChangedNotification();
					}
				}
			}else{
				this.app.showRemoteConfigNotAllowedNotification();
			}
			
			result=true;
		} else {
			this.app.writeToLog("Configuration file could not be parsed = " +string);
		}
		
		return result;
	}

	private boolean parseTextMessage(String string) {
		boolean result=false;
		if (string != null && string.startsWith(BravaroIPSProtocol.MSG_TEXTMESSAGE)) {
			final String payload = string.substring(MSG_TEXTMESSAGE.length());
			this.app.writeToLog("Text message received. Payload: " +payload);
			Log.d(this.getClass().getSimpleName(), "Text message received. Payload: " +payload);
			Message msg = BravaroIPSMessageParser.parseTextMessage(payload);
			app.getDbHelper().insert(msg);
				
			ProtocolEvent evt = new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE, msg);
			notifyListeners(evt);
			result=true;
		} else {
			Log.d(this.getClass().getSimpleName(), "Text message could not be parsed = " +string);
			this.app.writeToLog("Text message could not be parsed = " +string);
		}
		
		return result;
	}

	private boolean parseCustomMessage(String string) {
		boolean result=false;
		if (string != null && string.length()>0) {
			final String payload = string;
			this.app.writeToLog("Custom message received. Payload: " +payload);
			
			Message msg = BravaroIPSMessageParser.parseTextMessage(payload);
			app.getDbHelper().insert(msg);
				
			ProtocolEvent evt = new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_TEXTMESSAGE, msg);
			notifyListeners(evt);
			result=true;
		} else {
			Log.d(this.getClass().getSimpleName(), "Custom message could not be parsed = " +string);
			this.app.writeToLog("Custom message could not be parsed = " +string);
		}
		
		return result;
	}
	
	private boolean parseTextMessageReply(String string) {
		boolean result=false;
		if ((BravaroIPSProtocol.MSG_TEXTMESSAGE_RE + 1).equals(string)) {
			updateTextMessage(COMMUNICATION_ACK_RECEIVED);
			if (this.numOfNewTextMessagesToSend > 0) {
				this.numOfNewTextMessagesToSend--;
			}
			waitingForTextOrImageReply = null;
			this.app.writeToLog("The text message has been sent successfully");
			Log.d(this.getClass().getSimpleName(),"The text message has been sent successful.");
			result=true;
		} else {
			updateTextMessage(COMMUNICATION_NACK_RECEIVED);
			this.app.writeToLog("Text message rejected. Server reply ="
					+ string);
			waitingForTextOrImageReply = null;
		}
		
		return result;
	}

	private boolean parseImageReply(String string) {
		boolean result=false;
		if ((BravaroIPSProtocol.MSG_IMAGE_RE + "1").equals(string)) {	
			updateTextMessage(COMMUNICATION_ACK_RECEIVED);
			app.writeToLog("Server confirmed the receiving of the image. textMessageId="+textMessageId);
			textMessageId=NOTSET;
			waitingForTextOrImageReply = null; 
			app.writeToLog("resetting image flags(parseImageReply1)");
			this.chunkSize=DEFAULT_IMAGE_CHUNK_SIZE;
			resetImageFlags();	
			
			result=true;
			app.writeToLog("Image successfully received. Server reply ="
					+ string);
		} else if ((BravaroIPSProtocol.MSG_IMAGE_RE + "0").equals(string) ){		
				updateTextMessage(COMMUNICATION_NACK_RECEIVED);
				textMessageId=NOTSET;
				waitingForTextOrImageReply = null;
				app.writeToLog("resetting image flags(parseImageReply2)");
				resetImageFlags();							
			
			app.writeToLog("Image rejected. Server reply ="
					+ string);
		}
		
		else if (string.matches(BravaroIPSProtocol.MSG_IMAGE_RE + "(\\d*);1")) {
			waitingForTextOrImageReply = null;
			Pattern pattern = Pattern.compile(BravaroIPSProtocol.MSG_IMAGE_RE
					+ "(\\d*);1");
			Matcher matcher = pattern.matcher(string);
			int chunkNo;
			if (matcher.matches() && matcher.groupCount() == 1) {
				chunkNo = Integer.parseInt(matcher.group(1));
				if (chunkNo == this.currentNumberOfChunks) {
					waitingForTextOrImageReply=MSG_IMAGE_RE;
				}
			}

			result=true;
			app.writeToLog("Image chunk received successfully. Server reply ="
					+ string);
		} else if (string.matches(BravaroIPSProtocol.MSG_IMAGE_RE + "(\\d*);0")) {
			waitingForTextOrImageReply = null;
			Pattern pattern = Pattern.compile(BravaroIPSProtocol.MSG_IMAGE_RE
					+ "(\\d*);0");
			Matcher matcher = pattern.matcher(string);
			int chunkNo;
			if (matcher.matches() && matcher.groupCount() == 1) {
				chunkNo = Integer.parseInt(matcher.group(1));
				this.currentChunkNo = chunkNo - 1;
				if (this.currentChunkNo < -1) {
					this.currentChunkNo = -1;
				}
				waitingForTextOrImageReply = null;
			}

			app.writeToLog("Image chunk rejected. Server reply ="
					+ string);
		}
		else {
			app.writeToLog("Can't parse server reply. Server reply ="
					+ string);
		}
		
		return result;
	}

	private boolean parseBlackboxReply(String string) {
		boolean result=false;
		if ((BravaroIPSProtocol.MSG_BLACKBOX_RE + this.numOfLocationsSent)
				.equals(string)) {
			
			app.writeToLog(numOfLocationsSent
					+ " locations sent successfully");
			Log.d(this.getClass().getSimpleName(), "Data sent successful.");
			
			if(waitingForDataReply.equals(string)){
				this.markLocationsAsSent();
				waitingForDataReply=null;
			}
			
			result=true;

		} else {
			
			app.writeToLog("Data rejected. Server reply =" + string);
			waitingForDataReply=null;
			//result is false
		}
		
		return result;
	}

	private boolean parseDataReply(String string) {
		boolean result=false;
		if (BravaroIPSProtocol.MSG_SHORTDATA_RE.concat("1").equals(string)
				||BravaroIPSProtocol.MSG_DATA_RE.concat("1").equals(string)) {
			
			if((waitingForDataReply+"1").equals(string)){
				this.markLocationsAsSent();
				waitingForDataReply=null;
			}
			this.app.writeToLog("ONE location sent successfully");
			Log.d(this.getClass().getSimpleName(), "Data sent successful.");
			
			result=true;
		} else {
			this.app.writeToLog("Data rejected0. Server reply ="
					+ string);
			waitingForDataReply = null;
		}
		
		return result;
	}


	private boolean parseLoginReply(String string) {
		
		boolean result=false;
		string=string.toUpperCase(Locale.getDefault());
		final String positiveLoginReply = BravaroIPSProtocol.MSG_LOGIN_RE + 1;
		final String negativeLoginReply = BravaroIPSProtocol.MSG_LOGIN_RE + 0;
		if (string.startsWith(positiveLoginReply)) {
			this.app.writeToLog("Login successful.");
			Log.d(this.getClass().getSimpleName(), "Login successful.");
			
			// check how many days are left
			if(string.length()==positiveLoginReply.length()+1){
				int daysRemaining=9;
				try{
					daysRemaining=Integer.parseInt(string.substring(positiveLoginReply.length()));
				}catch(NumberFormatException ex){
					//cannot parse. set 9.
				}
				this.app.writeToLog("Days remaining:"+(daysRemaining>9?daysRemaining:" 9 or more"));
			}
			
			result=true;
		} else{
			if (string.startsWith(negativeLoginReply)) {
				this.app.writeToLog("Login rejected. Server reply =" + string);
				Log.d(this.getClass().getSimpleName(), "Login rejected. Server reply ="
						+ string);
				
				// check what was reason code
				if(string.length()==positiveLoginReply.length()+1){
					int cause=LOGINREJECTION_WRONGPASSWORD;
					try{
						cause=Integer.parseInt(string.substring(positiveLoginReply.length()));
					}catch(NumberFormatException ex){
						//cannot parse. keep wrong password.
					}
					// send broadcast to notify user in UI about rejection cause to login attempt
					sendBroadcast(cause);
					
					app.stopService();
					
					app.writeToLog("Rejection cause: wrong password");
				}
				
				
			} else{
				
				this.app.writeToLog("Login rejected. Server reply =" + string);
				Log.d(this.getClass().getSimpleName(), "Login rejected. Server reply ="
						+ string);
			}
			//result is false
		}
		
		return result;
	}

	public void sendBroadcast(int cause){
		Intent i = new Intent(ACTION_LOGIN_REJECTED);
		i.putExtra(LOGIN_REJECTION_CAUSE, cause);
		app.sendBroadcast(i);
	}
	  

	private boolean parsePingReply(String string) {
		boolean result=false;
		if (BravaroIPSProtocol.MSG_PING_RE.equals(string)) {
			waitingForDataReply = null;
			this.app.writeToLog("Ping successful");
			Log.d(this.getClass().getSimpleName(), "Ping successful.");
			result=true;
		} else {
			this.app.writeToLog("Ping rejected. Server reply ="
					+ string);
			Log.d(this.getClass().getSimpleName(), "Ping rejected. Server reply ="
					+ string);
			// result is false
		}
		
		return result;
	}

	private FileInputStream openHelperInput(String helperFileName)
			throws FileNotFoundException {
		String fullWiaTrackDirPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + this.app.getServiceFilesDirectory();
		File wiaTrackDir = new File(fullWiaTrackDirPath);
		if (!wiaTrackDir.exists() || !wiaTrackDir.isDirectory()) {
			wiaTrackDir.mkdirs();
		}
		return new FileInputStream(new File(fullWiaTrackDirPath
				+ "/" + HELPER_FILE_NAME));
	}

	private FileOutputStream openHelperFile() throws FileNotFoundException {
		return openFile(HELPER_FILE_NAME, false);
	}

	private FileOutputStream openFile(String fileName, boolean append)
			throws FileNotFoundException {
		String fullWiaTrackDirPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + this.app.getServiceFilesDirectory();
		File wiaTrackDir = new File(fullWiaTrackDirPath);
		if (!wiaTrackDir.exists() || !wiaTrackDir.isDirectory()) {
			wiaTrackDir.mkdirs();
		}
		return new FileOutputStream(new File(fullWiaTrackDirPath
				+ "/" + fileName), false);
	}

	public void saveLocation(WiaTrackerLocation w) {
		try {
			// stored first, so a helper file that can't be written loses no location
			if (useDBForLocations) {
				app.getDbHelper().insertLocation(w);
			}
			writeToHelperFile(w);

			this.app.writeToLog("saveLocation() =" + w.toLogString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void writeToHelperFile(WiaTrackerLocation w)
			throws FileNotFoundException, IOException {

		if (fos == null) {
			fos = this.openHelperFile();
		}
		fos.write(w.toString().getBytes());
		fos.flush();
	}

	public void shutdown() {
		saveLastKnownLocation();
		loggedIn = false;
		this.communicationRunnable.setStopFlag(true);
		try {
			if (fos != null) {
				fos.close();
			}
			if (br != null) {
				// closes the input stream and its channel too
				br.close();
			}
		} catch (IOException e) {
			this.app.writeToLog("Can't close helper file: " + e.getMessage());
		}
	}

	private void saveLastKnownLocation() {
		if (this.recentLocation != null) {
			try {
				FileOutputStream os = openFile(LASTKNOWNLOCATION_FILE_NAME,
						false);
				if (os != null) {
					os.write(this.recentLocation.toString().getBytes());
					os.flush();
					os.close();
				}
			} catch (IOException e) {
				this.app.writeToLog(e.getMessage());
			}
		}
	}

	private void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	private boolean isLoggedIn() {

		return loggedIn;
	}

	public void handleCommunicationError() {
		this.app.writeToLog("Handle communication error #");
		
		if(this.sendingImage){
			if(this.currentChunkNo==0){
				decreaseChunkSize();
			}
			decrementChunkNo();
		}else{
			app.writeToLog("resetting image flags(handleCommunicationError) #");
			resetImageFlags();
		}
		
		resetAllInternalFlagsAndCounters();
		updateTextMessage(COMMUNICATION_ERROR);
		
		if(this.currentPos!=this.beforePos){
			this.app.writeToLog("Handle communication error. Reset current file position "+this.currentPos+" to "+this.beforePos);
			this.currentPos=this.beforePos;
		}

	}

	private void decrementChunkNo() {
		this.currentChunkNo--;
		if (this.currentChunkNo <= -1) {
			this.currentChunkNo = -1;
		}
	}

	private void decreaseChunkSize() {
		int[] sizes={DEFAULT_IMAGE_CHUNK_SIZE,IMAGE_CHUNK_SIZE_40K,
				IMAGE_CHUNK_SIZE_30K,IMAGE_CHUNK_SIZE_25K, IMAGE_CHUNK_SIZE_20K,IMAGE_CHUNK_SIZE_18K,
				IMAGE_CHUNK_SIZE_15K, IMAGE_CHUNK_SIZE_13K, IMAGE_CHUNK_SIZE_10K,IMAGE_CHUNK_SIZE_5K};
		for(int i=0;i<sizes.length; i++){
			if(this.chunkSize==sizes[i]){
				int nextIdx=i+1;
				if(nextIdx!=sizes.length){
					this.chunkSize=sizes[nextIdx];
				}
				break;
			}
		}

		app.writeToLog("Decreased chunk size to "+this.chunkSize+" bytes #");
	}

	public void addProtocolEventListener(ProtocolEventListener listener) {
		if (!protocolEventListener.contains(listener)) {
			protocolEventListener.add(listener);
		}
	}

	public void removeProtocolEventListener(ProtocolEventListener listener) {
		protocolEventListener.remove(listener);
	}

	public void notifyListeners(ProtocolEvent event) {
		for (ProtocolEventListener temp : protocolEventListener) {
			temp.update(event);
		}
	}

	public void setHaveNewTextMessageToSend(boolean haveNewTextMessageToSend) {
		if (haveNewTextMessageToSend) {
			this.numOfNewTextMessagesToSend++;
		} else {
			if (this.numOfNewTextMessagesToSend > 0) {
				this.numOfNewTextMessagesToSend--;
			}
		}
	}

	@Override
	public boolean isHaveNewTextMessageToSend() {
		
		return this.numOfNewTextMessagesToSend>0;
	}

	@Override
	public boolean canSendMultipleLocations() {
		return true;
	}

	@Override
	public boolean needsReply() {
		return false;
	}

	@Override
	public boolean canReceiveMessagesFromServer() {
		return true;
	}

	@Override
	public void handleMessageSent() {
		long now = System.currentTimeMillis();
		this.lastMessageSentAt = now;

		if (BravaroIPSProtocol.MSG_BLACKBOX.equals(this.pendingMessage)
				|| BravaroIPSProtocol.MSG_DATA.equals(this.pendingMessage)
				|| BravaroIPSProtocol.MSG_SHORTDATA.equals(this.pendingMessage)) {
			this.lastLocationMessageSentAt = now;
			
			app.setPositionSentAt(now);

		} else if (BravaroIPSProtocol.MSG_TEXTMESSAGE
				.equals(this.pendingMessage)
				|| BravaroIPSProtocol.MSG_IMAGE
						.equals(this.pendingMessage)) {
			this.lastTextMessageSentAt = now;
			
			updateTextMessage(COMMUNICATION_SENT_SUCCESS);
		}

		this.pendingMessage = null;
	}

	private void updateTextMessage(int status) {
		if (textMessageId != NOTSET) {
			Message msg = app.getDbHelper().get(
					textMessageId);
			if (msg == null) {
				this.app.writeToLog("Can't update message. Message with id "
						+ textMessageId + " not found.");
			} else {
				if (msg.isPureText()) {
					if (status == COMMUNICATION_SENT_SUCCESS) {
						msg.setSendingStatus(Message.SENDING_STATUS_SENT);
					} else if (status == COMMUNICATION_ERROR) {
						msg.setSendingStatus(Message.SENDING_STATUS_NEW);
					} else if (status == COMMUNICATION_NACK_RECEIVED) {
						msg.setSendingStatus(Message.SENDING_STATUS_NEW);
					} else if (status == COMMUNICATION_ACK_RECEIVED) {
						msg.setSendingStatus(Message.SENDING_STATUS_SENT);
						msg.setSent(true);
					}
				} else {// this is an image/location
					if (status == COMMUNICATION_SENT_SUCCESS) {
						if(this.sendNextImageChunk){
							msg.setSendingStatus(Message.SENDING_STATUS_SENDING);
						}else{
							msg.setSendingStatus(Message.SENDING_STATUS_SENT);
						}
					} else if (status == COMMUNICATION_ERROR) {
						msg.setSendingStatus(Message.SENDING_STATUS_NEW);
					} else if (status == COMMUNICATION_NACK_RECEIVED) {
						msg.setSendingStatus(Message.SENDING_STATUS_NEW);
					} else if (status == COMMUNICATION_ACK_RECEIVED) {
						msg.setSendingStatus(Message.SENDING_STATUS_ACK_RECEIVED);
						msg.setSent(true);
					}
				}
				app.getDbHelper().update(msg);
			}
		}
	}

	private void markLocationsAsSent() {
		if (useDBForLocations && locationsWaitingForAck != null) {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyyMMdd HH:mm:ss", Locale.US);
			for (WiaTrackerLocation l : locationsWaitingForAck
					.getLocations()) {
				l.setSent(true);
				app.getDbHelper().updateLocation(l);
				this.app.writeToLog("Location really sent: ("
						+ formatter.format(new Date(l.getTime())) + ") " + l);
			}
			locationsWaitingForAck = null;
		}
	}

	@Override
	public boolean supportsTextMessages() {
		return true;
	}

	@Override
	public boolean isReadyForMessaging() {
		return isLoggedIn();
	}

	private void deleteOldLocations_old(SharedPreferences settings) {
		if (useDBForLocations) {
			boolean sendOldLocations = settings.getBoolean("SendOldLocations",
					true);
			if (sendOldLocations) {
				app.getDbHelper().deleteSentLocationsBeforeTimestamp(
						System.currentTimeMillis());
			} else {
				app.getDbHelper().deleteAllLocations();
			}
		}
	}

	private void deleteOldSentLocations(SharedPreferences settings) {
		if (useDBForLocations) {
			int deleteOldLocations = 3;
			try {
				deleteOldLocations = Integer.parseInt(settings.getString(
						"DeleteLocationsAutomatically", deleteOldLocations
								+ ""));
			} catch (NumberFormatException e) {
				// keep the default value
			}
			if (deleteOldLocations > 0) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				switch (deleteOldLocations) {
				case 1:// delete a day older than current
					cal.add(Calendar.DATE, -1);
					break;
				case 2:// delete a week older than current
					cal.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				case 3:// delete a month older than current
					cal.add(Calendar.MONTH, -1);
					break;
				default:// delete all sent locations before tomorrow
					cal.add(Calendar.DATE, 1);
					break;
				}

				int deleted = app.getDbHelper()
						.deleteSentLocationsBeforeTimestamp(
								cal.getTimeInMillis());

				Log.d(TAG, "Deleted " + deleted + " sent locations older than "
						+ cal.getTime());

			}
		}
	}

	@Override
	public byte[] getDummyCelloMessage() {
		return null;
	}

	private void resetAllInternalFlagsAndCounters() {

		this.currentPos = 0;
		this.beforePos = 0;

		this.waitingForDataReply = null;
		this.waitingForTextOrImageReply = null;
		this.pendingMessage = null;
		this.lastTextMessageSentAt = 0;
		this.lastLocationMessageSentAt = 0;

		Message txtMessage = app.getDbHelper().getFirstUnsent();
		if (txtMessage != null) {
			this.numOfNewTextMessagesToSend = 1;
		} else {
			this.numOfNewTextMessagesToSend = 0;
		}
	}

	private void resetImageFlags() {
		app.writeToLog("Reset image flags");
		this.sendingImage = false;
		this.sendNextImageChunk = false;
		this.currentChunkNo = -1;
		this.currentNumberOfChunks = -1;
		this.currentImageDate = null;
		this.currentImageTime = null;
	}

	@Override
	public boolean isSocketTimeout() {
		return false;
	}

	public WiaTrackerLocation getLocationRequested() {
		return locationRequested;
	}

	public void setLocationRequested(WiaTrackerLocation locationRequested) {
		this.locationRequested = locationRequested;
	}

	
}
