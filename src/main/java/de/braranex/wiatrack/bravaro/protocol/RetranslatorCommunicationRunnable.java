/*
 * Keeps a non-blocking TCP channel to the configured server on its own thread and forwards
 * locations taken from a BravaroRetranslatorProtocol, one location per message. Each pass of run
 * reconnects when needed and asks the protocol for pending locations. For each location it writes
 * the message, waits TIME_TO_ANSWER, reads the reply and hands the raw bytes to
 * protocol.parseAnswer. Send and receive failures go to protocol.handleCommunicationError and set
 * the application status to error. The volatile stopFlag, settable from another thread, ends the
 * loop after the current pass, and an interrupt during a sleep ends it at once.
 */
package de.braranex.wiatrack.bravaro.protocol;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.activity.SettingsActivity;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.bravaro.R;
import de.braranex.wiatrack.bravaro.model.BravaroRetranslatorMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Vector;

public class RetranslatorCommunicationRunnable implements Runnable {
	
	public static final int DEFAULT_BUFFER_SIZE = 65535;
	private static final int SOCKET_INIT_OK = 0;
	private static final int SOCKET_INIT_UNKNOWNEXCEPTION = -1;
	private static final int SOCKET_INIT_IOEXCEPTION = -2;
	private static final int SOCKET_INIT_UNRESOLVEDADDRESSEXCEPTION = -4;
	public static final long SLEEPFORMILLIS = 3000 ;
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_ERROR = 3;
	
    private static final String TAG = "RetranslatorCommunicationRunnable";
    SocketChannel socketChannel = null;
   
    public String host = SettingsActivity.DEFAULT_BRAVARO_SERVER_IP;
    public int port = SettingsActivity.DEFAULT_BRAVARO_SERVER_PORT;
    
    int sendEvery = SettingsActivity.DEFAULT_SEND_EVERY;
  
    private static final int TIME_TO_ANSWER = 3000 ; // millisecs 
    
	private volatile boolean stopFlag = false;
	
	private ByteBuffer readBuffer;
		
	BravaroRetranslatorProtocol protocol = null;
	
	WiatrackApplication app = null;

    /**
     * The cast means any Protocol other than a BravaroRetranslatorProtocol fails here with
     * ClassCastException. Host, port and interval are read from shared preferences only once,
     * here.
     */
    public RetranslatorCommunicationRunnable(WiatrackApplication application, Protocol p) {
	app = application;
	protocol = (BravaroRetranslatorProtocol)p;

	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
	
	host = settings.getString("Server", SettingsActivity.DEFAULT_BRAVARO_SERVER_IP);

	try {
	    // Port is stored as a string preference; a non-numeric value falls back to the default
	    // port.
	    port = Integer.parseInt(settings.getString("Port", "" + SettingsActivity.DEFAULT_BRAVARO_SERVER_PORT));
	}
	catch (NumberFormatException e) {
	    port = SettingsActivity.DEFAULT_BRAVARO_SERVER_PORT;
	}

	// One 65535-byte buffer is reused by every read, so a single read takes at most that many
	// bytes of a reply.
	readBuffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
	try {
	    // SendEvery is in seconds: the default "60" makes run sleep 60000 ms between passes.
	    sendEvery = Integer.parseInt(settings.getString("SendEvery", "60"));
	}
	catch (NumberFormatException e) {
	    sendEvery = SettingsActivity.DEFAULT_SEND_EVERY;
	}

    }

    public void run() {
	try {    
	    while (true) {
		// Reconnects when there is no channel, the channel is not connected, or the application
		// status is not STATUS_CONNECTED.
		if (socketChannel == null || !socketChannel.isConnected() || app.getConnectionStatus() != STATUS_CONNECTED) { 
		    // The old channel, if any, is closed before a new one is opened.
		    shutdown();
		    // An unresolvable host will not resolve on retry, so the loop is told to stop after
		    // this pass and the user is shown a toast.
		    if (initializeSocket() == SOCKET_INIT_UNRESOLVEDADDRESSEXCEPTION) {
                this.stopFlag = true;
			new ToastMessageTask().execute(app.getResources().getString(R.string.cant_connect_wrong_address));
			app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		    }
			
		    app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
		    protocol.initialize();
		}

		if (socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()) {
		    BravaroRetranslatorMessage msg = protocol.getLocationMessages();
		    
		    // A null message and an empty location list both count as nothing to send.
		    boolean hasLocationsToSend = (msg != null) && (msg.getLocations().size() > 0);

		    if (hasLocationsToSend) { 

			sendLocations(msg);							
		    }
		} 
		else {
		    // Without a usable channel the protocol is told of the error, and the next pass's
		    // reconnect check opens a new channel.
		    app.writeToLog("Socket was not initalized. It should be better next time :-)");
		    // attempt reinitalization of socket				
		    protocol.handleCommunicationError();
		    app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		}
		// Checked after the send, so a stop request that arrives during a pass still closes the
		// channel before run returns.
		if (stopFlag) {
		    shutdown();
		    return;
		}
		Thread.sleep(sendEvery * 1000);
	    }
	} catch (InterruptedException e) {
        	Log.d(TAG, "InterruptedException: " + e.getMessage());
		    app.writeToLog("InterruptedException: " + e.getMessage());
		}
    }

    /**
     * Locations go out one per message: with five pending, five messages are sent and the thread
     * waits at least 15 s for replies. The first IOException, including a missing reply, abandons
     * the rest of the batch.
     */
    private void sendLocations(BravaroRetranslatorMessage msgParam) throws InterruptedException {
	Vector<WiaTrackerLocation> locationsToSend = msgParam.getLocations();        		

	BravaroRetranslatorMessage msg = new BravaroRetranslatorMessage();
	
	try {
	    for (WiaTrackerLocation point : locationsToSend) {
		msg.addLocation(point);
	     
		app.writeToLog("Sending message: " + msg.toString());
		sendMessage(msg.getBytes());
		
		Thread.sleep(TIME_TO_ANSWER);
		receiveMessage(true);	
		// Clearing lets the same message object carry the next single location.
		msg.clearLocations();
	    } 
	}
	catch (IOException e) {
	    protocol.handleCommunicationError();             
	    app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
	}
    }

    private void receiveMessage(boolean replyNeeded) throws IOException {

	app.writeToLog("Read from input stream...");                       
	readBuffer.clear();

	// In non-blocking mode read returns at once, with 0 if nothing has arrived yet and -1 at end
	// of stream; when replyNeeded is set, either case throws.
	int numRead = socketChannel.read(readBuffer);
	app.writeToLog("Read " + numRead + "bytes");

	if (numRead > 0) {
	    // Only the numRead bytes just received are decoded; the log text is cut at a zero byte, if
	    // any.
	    String readString = new String(readBuffer.array(), 0, numRead);
	    int zeroIndex = readString.indexOf((char) 0);
	    String readStringForLog = zeroIndex == -1 ? readString : readString.substring(0, zeroIndex);
	    app.writeToLog("serverResponse=\"" + readStringForLog + "\"");
	}
	else {
	    if (replyNeeded) {
		app.writeToLog("PROTOCOL ERROR. No server reply received.");
		throw new IOException("PROTOCOL ERROR. No server reply received.");
	    }
	}

	// Process the reply from the server
	if (numRead > 0) {
	    byte[] bytes = new byte[numRead] ;
	    // read leaves the position at numRead, so it is reset to 0 before the same bytes are
	    // copied out for parsing.
	    readBuffer.position(0);
	    readBuffer.get(bytes, 0, numRead);        
	    protocol.parseAnswer(bytes);                
	}
    }

    /**
     * Shows a toast from the communication thread: doInBackground only passes the text through,
     * and onPostExecute runs on the UI thread, where the Toast is created and shown.
     */
    private class  ToastMessageTask extends AsyncTask<String,String,String>{

	String toastMessage;
	@Override protected String doInBackground(String... params){
		toastMessage = params[0];
		return toastMessage;

	}

	@Override protected void onProgressUpdate(String...values){
		super.onProgressUpdate(values);
	}
	@Override protected void onPostExecute(String result){
		Toast toast = Toast.makeText(app, result, Toast.LENGTH_LONG);
		toast.show();
	}



}

    private void sendMessage(byte[] msg) throws IOException {
	app.writeToLog("Writing message to the output stream...");

	ByteBuffer buffer = ByteBuffer.wrap(msg);
	int numOfBytes = 0;
	// A non-blocking write may take only part of the buffer, or none of it, so writing repeats
	// until every byte is out.
	while(buffer.hasRemaining()){
	    numOfBytes += socketChannel.write(buffer);
	}
	app.writeToLog("Written " + numOfBytes + " bytes of " + msg.length);
    }

    /**
     * Closes the channel but keeps the reference in the field; a close error is only logged.
     */
    private void shutdown() {
	try {
	    if(socketChannel != null) {
		socketChannel.close();
	    }
	} 

	catch (IOException e) {
	    app.writeToLog("shutdown IOException:" + e.getMessage());
	}         
    }

    /**
     * Connects in blocking mode through SocketChannel.open, then switches to non-blocking so that
     * reads in receiveMessage do not wait. UnresolvedAddressException is unchecked and is caught
     * on its own so run can tell it apart. On any failure the field keeps its previous channel.
     */
    private int initializeSocket() {
	int initResult = SOCKET_INIT_OK;

	try {
	    socketChannel = SocketChannel.open(new InetSocketAddress(host,port));
	    socketChannel.configureBlocking(false);
	}
	catch (IOException e) {
	    app.writeToLog("initializeSocket() IOException:" + e.getMessage());
	    initResult = SOCKET_INIT_IOEXCEPTION;
	}
	catch (UnresolvedAddressException e){
	    app.writeToLog("initializeSocket() UnresolvedAddressException:" + e.getMessage());
	    initResult = SOCKET_INIT_UNRESOLVEDADDRESSEXCEPTION;
	}
	catch (Exception e) {
	    app.writeToLog("initializeSocket() Exception:" + e.getMessage());
	    initResult = SOCKET_INIT_UNKNOWNEXCEPTION;
	}

	return initResult;
    }

    public boolean isStopFlag() {
	return stopFlag;
    }

    public void setStopFlag(boolean stopFlag) {
	this.stopFlag = stopFlag;
    }
}
