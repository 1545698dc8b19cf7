package de.braranex.wiatrack.bravaro.protocol;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.model.BravaroRetranslatorMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Bravaro Retranslator protocol implementation.
 */
public class BravaroRetranslatorProtocol implements Protocol {

	/**
	 * Message in which data is packed.
	 * 
	 */
	public static final String MSG_DATA = "#D#";
	/**
	 * Message in which shortened data is packed.
	 * 
	 */
	public static final String MSG_SHORTDATA = "#SD#";
	/**
	 * Message in which blackbox data is packed.
	 * 
	 */
	public static final String MSG_BLACKBOX = "#B#";
	/**
	 * Message in which a text message is packed.
	 * 
	 */
	public static final String MSG_TEXTMESSAGE = "#M#";
	/**
	 * The ACK message sent by server if a message was received.
	 */
	public static final String MSG_ACK = "ACK";
	/**
	 * The ping message to keep the socket alive.
	 */
	public static final String MSG_PING = "#P#";

	public static final int STATUS_NONE = 0;

	public static final int STATUS_LOGGEDIN = 1;

	public static final int WAITINGFORREPLY_TIMEOUT = 20000;

	private List<ProtocolEventListener> protocolEventListener = new ArrayList<ProtocolEventListener>();

	private boolean initialized = false;

	WiatrackApplication app = null;

	String waitingFor = null;

	long lastMessageSentAt = 0;

	String unitID = null;

	int sendEvery = SettingsActivity.DEFAULT_SEND_EVERY;

	/**
	 * 4 minutes plus 30 seconds in milliseconds: 240000 + 30000 = 270000.
	 */
	int protocolTimeout = 60 * 4 * 1000 + 30 * 1000;

	/**
	 * Byte offset in the helper file up to which locations have already been read into a message.
	 */
	long currentPos = 0;

	/**
	 * Offset to rewind to when a read or send fails; it stays 0 until reset() sets it to 0 again.
	 */
	private long beforePos = 0;

	public static final String HELPER_FILE_NAME = "trace.txt";

	FileOutputStream fos;

	public FileInputStream in;

	public BufferedReader br;

	public FileChannel fc;

	private WiaTrackerLocation recentLocation;

	private RetranslatorCommunicationRunnable communicationRunnable = null;

	long textMessageId;

	public BravaroRetranslatorProtocol(WiatrackApplication app) {
		super();
		this.app = app;
		this.init();
	}

	/**
	 * Initializes internal variables and starts the communication thread.
	 * 
	 */
	public void init() {
		SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		try {
			// The preference is stored as a string, so a non-numeric value falls back to 60.
			sendEvery = Integer.parseInt(settings.getString("SendEvery", "60"));
		} catch(NumberFormatException e) {
			// UI validation failed, use default value
			sendEvery = SettingsActivity.DEFAULT_SEND_EVERY;
		}
		unitID = settings.getString("Id", "");

		openFiles();

		// Long.MIN_VALUE marks that no position has been sent since this init.
		app.setPositionSentAt(Long.MIN_VALUE);
		// Every call to init(), including through reset(), starts a new communication thread and
		// stops the one before.
		if (communicationRunnable != null) {
			communicationRunnable.setStopFlag(true);
		}
		communicationRunnable = new RetranslatorCommunicationRunnable(app, this);
		Thread communicationThread = new Thread(communicationRunnable);
		communicationThread.start();

	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void initialize() {
		initialized = true;
	}

	
	/**
	 * Opens each stream only when it is still null, so repeated calls keep the existing handles; a
	 * missing file leaves the field null.
	 */
	public void openFiles(){
		if (fos == null) {
			try {
				fos = openHelperFile();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (in == null) {
			try {
				in = openHelperInput(HELPER_FILE_NAME);
				br = new BufferedReader(new InputStreamReader(in));
				fc = in.getChannel();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets the tracking protocol by reinitializing it and rewinding the file positions.
	 */
	public void reset() {
		// init() runs before the offsets are cleared, so the new thread may briefly see the old
		// offsets.
		init();
		currentPos = 0;
		beforePos = 0;
	}

	@Override
	public byte[] getMessageToSend() {
		return null;
	}

	/**
	 * Retrieves a specific message containing one or more locations ready to be sent to the bravaro
	 * retranslator protocol.
	 *
	 * @return a message to hand over to the communication runnable
	 */
	public BravaroRetranslatorMessage getLocationMessages() {
		BravaroRetranslatorMessage myMsg = null;
		long beginTime = System.currentTimeMillis();
		app.writeToLog("(" + beginTime + ")Creating new BravaroRetranslatorMessage...");
		myMsg = new BravaroRetranslatorMessage();
		app.writeToLog("(" + beginTime + ")Created.");

		BravaroRetranslatorMessage.setIdentifier(unitID);
		app.writeToLog("(" + beginTime + ")Identifier set.");

		app.writeToLog("(" + beginTime + ") current position: " + currentPos);
		app.writeToLog("(" + beginTime + ") before position: " + beforePos);
		Vector<WiaTrackerLocation> newLocations = new Vector<WiaTrackerLocation>();
		WiaTrackerLocation l;
		try {
			// Streams that could not be opened before are opened now.
			openFiles();
			// Moves the channel and starts a new reader there, so no line buffered earlier is
			// read again.
			fc.position(currentPos);
			br = new BufferedReader(new InputStreamReader(in));
			while (true) {
				String s = br.readLine();
				if (s == null) {
					break;
				}
				// The offset counts the bytes of the lines handed out, each with its newline.
				currentPos += s.getBytes().length + 1;
				try {
					l = WiaTrackerLocation.parse(s);
				} catch (NumberFormatException e) {
					app.writeToLog("Skipping unreadable location: " + s);
					continue;
				}
				newLocations.add(l);
				recentLocation = l;
				app.writeToLog("(" + beginTime + ")Position increased: " + currentPos);
			}
			myMsg.addAll(newLocations);
		} catch (Exception e){
			//set the new current position to the last know position
			app.writeToLog("Can't read locations: " + e);
			currentPos = beforePos;
			return null;
		}
		
		if (myMsg.getLocationsSize() == 0){
			/// nothing new. push the recentLocation		
			if (recentLocation == null){
				return null;
			}
			// This changes the stored recentLocation itself, so later resends carry the newer time
			// too.
			recentLocation.setTime(System.currentTimeMillis());
			myMsg.addLocation(recentLocation);
		}
		
		// Set before listeners are notified, so parseAnswer can tell that a reply is expected.
		this.waitingFor = MSG_ACK;
		this.notifyListener(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, myMsg));
		
		return myMsg;
	}

		
	@Override
	public void parseAnswer(byte[] readBytes) {

		if (readBytes == null) {
			return;
		}
		// A first byte of 0x11 counts as the acknowledgement; an empty array throws an index
		// exception here.
		if (readBytes[0] == 0x11) {
			this.waitingFor = null;
			app.setPositionSentAt(System.currentTimeMillis());
			app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
			// Second parameter is not possible to fill from this system
			this.notifyListener(new ProtocolEvent(ProtocolEvent.TYPE_INCOMING_MESSAGE, null));
			app.writeToLog("ACK received.");
			Log.d(this.getClass().getSimpleName(), "ACK received");
		} else {
			// Reference comparison; it matches only because waitingFor is assigned from this same
			// constant.
			if (waitingFor == MSG_ACK) {
				app.writeToLog("No ACK received.");
				Log.d(this.getClass().getSimpleName(), "No ACK received");
			}
		}
		

	}

	@Override
	public boolean canSendMultipleLocations() {
		return true;
	}
	
	@Override
	public boolean needsReply() {
		return true;
	}

	/**
	 * The helperFileName parameter is not used; the path is always built from HELPER_FILE_NAME.
	 */
	private  FileInputStream openHelperInput(String helperFileName) throws FileNotFoundException {
		String fullWiaTrackDirPath =
			Environment.getExternalStorageDirectory().getAbsolutePath() +
					"/" + app.getServiceFilesDirectory();
		File wiaTrackDir = new File(fullWiaTrackDirPath);
		if (!(wiaTrackDir.exists() && wiaTrackDir.isDirectory())) {
			wiaTrackDir.mkdirs();

		}

		File helperInFile = new File(fullWiaTrackDirPath + "/" + HELPER_FILE_NAME);
		return new FileInputStream(helperInFile);
	}
	
	
	private FileOutputStream openHelperFile() throws FileNotFoundException {
		String fullWiaTrackDirPath =
			Environment.getExternalStorageDirectory().getAbsolutePath() +
					"/" + app.getServiceFilesDirectory();
		File wiaTrackDir = new File(fullWiaTrackDirPath);
		if (!(wiaTrackDir.exists() && wiaTrackDir.isDirectory())) {
			wiaTrackDir.mkdirs();

		}

		File helperFile = new File(fullWiaTrackDirPath + "/" + HELPER_FILE_NAME);
		// With append set to false, opening the file truncates trace.txt, which also resets what
		// the reader will see.
		return new FileOutputStream(helperFile, false); 
	}

	@Override
	public void saveLocation(WiaTrackerLocation l) {
		try {
			app.writeToLog("saveLocation =" + l.toLogString());
			writeToHelperFile(l);
			app.writeToLog("saved location = " + l.toLogString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			String s = "IOException during writing to helper file :" + e.getMessage();
			Log.e(this.getClass().getSimpleName(), s, e);
			app.writeToLog(s);
			e.printStackTrace();
		}
	}

	void writeToHelperFile(WiaTrackerLocation l) throws FileNotFoundException, IOException {
		if (fos == null) {
			fos = openHelperFile();	
		}
		fos.write(
			l.toString().getBytes());
		// Flushed after each write so the reader side sees the new line right away.
		fos.flush();
	}

	/**
	 * Stops the communication thread.
	 * 
	 */
	@Override
	public void shutdown() {
		communicationRunnable.setStopFlag(true);
		try {
			if (fos != null) {
				fos.close();
			}
			if (br != null) {
				// closes the input stream and its channel too
				br.close();
			}
		} catch (IOException e) {
			app.writeToLog("Can't close helper file: " + e.getMessage());
		}
	}

	
	@Override
	public void handleCommunicationError() {
		// reset position pointer by the last sent location.
		if (this.currentPos != this.beforePos) {
			app.writeToLog("Handle communication error. Reset current file position " + this.currentPos + " to " + this.beforePos);
			this.currentPos = this.beforePos;
		}
	}

	@Override
	public void addProtocolEventListener(ProtocolEventListener protocolEventListener) {
		this.protocolEventListener.add(protocolEventListener);
	}

	@Override
	public void removeProtocolEventListener(ProtocolEventListener protocolEventListener) {
		this.protocolEventListener.remove(protocolEventListener);
	}

	@Override
	public void handleMessageSent() {
		return;
	}

	protected void notifyListener(ProtocolEvent evt) {
		Log.d("Wiatrack", "BravaroRetranslatorProtocol.notifyListener()");
		// Iterates the list without locking; adding or removing a listener during notification
		// throws ConcurrentModificationException.
		for (ProtocolEventListener temp : this.protocolEventListener) {
			if (temp != null) {
				// forward protocol event received by my parent
				temp.update(evt);
			}
		}

	}

	@Override
	public boolean supportsTextMessages() {
		return false;
	}

	@Override
	public void setHaveNewTextMessageToSend(boolean val) {
		// Do nothing
	}


	@Override
	public boolean isHaveNewTextMessageToSend() {
		return false;
	}

	@Override
	public boolean isReadyForMessaging() {
		return true;
	}

	@Override
	public boolean canReceiveMessagesFromServer() {
		return true;
	}

	@Override
	public byte[] getDummyCelloMessage() {
		// not needed for this protocol
		return null;
	}

	@Override
	public boolean isSocketTimeout() {
		return false;
	}

}
