/*
 * Sends Protocol messages from a loop on the caller's thread, keeping one persistent "cello"
 * socket and opening a short-lived "sanav" socket for each message that starts with the bytes of
 * "\r\nimei=". When the protocol can receive, a ReaderRunnable thread reads replies from the cello
 * socket and passes them to parseAnswer. Failures set the application status to STATUS_ERROR; on
 * its next pass the main loop calls handleCommunicationError, tears down both sockets and the
 * reader, and reconnects. setStopFlag ends both loops. The connection methods are synchronized
 * because the timeout timer thread also closes the cello connection.
 */
package de.braranex.wiatrack.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.util.StringUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationRunnable3 implements Runnable  {

	public static final String TAG = "CommunicationRunnable3";

	// Status constants
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_ERROR = 3;

	public static final int DEFAULT_BUFFER_SIZE = 65535;
	/**
	 * 1000*60*2 = 120000 ms, the two minutes after which the timeout watcher closes the cello
	 * connection.
	 */
	private static final long DEFAULT_SOCKET_TIMEOUT =  1000*60*2;

	private Timer timeoutTimer;

	private Socket celloSocket;
	private DataOutputStream celloOS;
	private DataInputStream celloIS;

	private Socket sanavSocket;
	private DataOutputStream sanavOS;
	
	public String host = "203.0.113.10";
	public int port = 20385;

	private volatile boolean stopFlag = false;
	
	/**
	 * Read by the reader thread and set together with stopFlag in setStopFlag.
	 */
	public volatile boolean stopReaderThread; 
	
	private Thread readerThread;

	Protocol protocol = null;

	WiatrackApplication app = null;

	public CommunicationRunnable3(WiatrackApplication app, Protocol protocolHandler) {
		this.app = app;
		this.protocol = protocolHandler;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.app
				.getApplicationContext());
		this.host = settings.getString("Server", "203.0.113.10");
		final int defaultPort = 20385;
		// A port string that is not a number, such as "abc", falls back to defaultPort with a log
		// line.
		String portString = settings.getString("Port", "" + defaultPort);
		try {
			this.port = Integer.parseInt(portString);
		} catch (NumberFormatException nfe) {
			this.app.writeToLog("Can't parse port: \"" + portString + "\". Setting port to default value:" + defaultPort);
			this.port = defaultPort;
		}
	}
	
	public void run() {
		
		byte[] msg;

		
		// Every pass ends with a getMillisToSleep sleep, whether it succeeded or failed.
		while(!isStopFlag()) {
		
			try {

				//Check connection error
				if(this.app.getConnectionStatus() == WiatrackApplication.STATUS_ERROR) {
					this.protocol.handleCommunicationError();
					// cleanup nulls celloSocket, so the check below reconnects within this same
					// pass.
					cleanup();
				}
				
				//no cello connection yet?
				if((celloSocket == null)) {
					
					/*
					 * Initialize cello connection
					 */
					initializeCelloConnection();
					// Reached only if the connect did not throw; if it threw, celloSocket is
					// already non-null, so a retry waits until the error status causes a cleanup
					// on a later pass.
					this.app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
					
					protocol.initialize();
					
					
					if (this.protocol.canReceiveMessagesFromServer()) {
						// The reader starts only after protocol.initialize, and only for protocols
						// that can receive.
						startReaderRunnable();
					}
				}
				
				/*
				 * Send messages
				 */
				
				msg = this.protocol.getMessageToSend();
				
				if ((msg != null) && (msg.length > 0)) {
				
					if(isSanavMessage(msg)) {
						// Each sanav message gets its own socket to the same host and port; if the
						// send throws, the socket stays open until the next cleanup.
						initializeSanavConnection();
						sendMessage(msg,sanavOS);
						closeSanavConnection();
					}else { // for cello - don't open/close connections
						sendMessage(msg,celloOS);
					}
				
				}
			
			} catch (IOException e) {
				// Only the status is set here; recovery happens at the top of the next pass.
				this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
			} catch(Exception e) {
				// no matter what happens, sleep at the next line and reconnect
				this.app.writeToLog("Exception: " + e.getMessage());
				this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
			}
		
			try {
				// Interrupting this sleep only prints a stack trace, and the loop continues.
				Thread.sleep(this.app.getMillisToSleep());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		//Clean up
		cleanup();
		this.app.setConnectionStatus(STATUS_DISCONNECTED);
		
	}

	private boolean isSanavMessage(byte[] msg) {
		
		byte[] sanav; 
		
		try {
			sanav	= "\r\nimei=".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			sanav	= "\r\nimei=".getBytes();
		}
		
		// True only for messages of at least 8 bytes whose first 7 bytes equal the 7 bytes of
		// "\r\nimei="; a message of exactly those 7 bytes returns false.
		return (
				   (msg == null || msg.length <= 7) ?
						   	  false  
						   :
							  (
									      (msg[0] == sanav[0]) 
									   && (msg[1] == sanav[1])
									   && (msg[2] == sanav[2])
									   && (msg[3] == sanav[3])
									   && (msg[4] == sanav[4])
									   && (msg[5] == sanav[5])
									   && (msg[6] == sanav[6])
								  )
				   );
	}


	private void cleanup(){
		
		if( readerThread != null) {
			// The interrupt only cuts short a sleep in the reader; a read blocked on the socket
			// fails when closeCelloConnection below closes it, which ends the reader through its
			// catch.
			readerThread.interrupt();
		}
		
		readerThread = null;
		closeCelloConnection();
		closeSanavConnection();
	}

	
	private void receiveMessage(boolean firstTime) throws IOException {
			int numRead;
			this.app.writeToLog("Read from input stream...");
			byte[] buf;
			int bytesAvailable;
			
			// available is used only for the mismatch log line; the read below blocks until data
			// arrives or the stream ends (-1).
			bytesAvailable = celloIS.available();
			buf = new byte[DEFAULT_BUFFER_SIZE];

			numRead = celloIS.read( buf, 0, buf.length);
			
			this.app.writeToLog("Read " + numRead + " bytes");
			
			if(numRead != bytesAvailable) {
				this.app.writeToLog("numRead!=bytesAvailable (" + numRead +"!=" + bytesAvailable +") ");
			}
			
			if (numRead > 0) {
				byte[] bytes = new byte[numRead];
				System.arraycopy(buf, 0, bytes, 0, numRead);
				
				String serverResponse = new String(bytes);
				// The logged text stops at the first NUL character, while the hex dump and
				// parseAnswer get all bytes.
				int firstZeroIndex = serverResponse.indexOf(0);
				String serverResponseForLog;
				
				if(firstZeroIndex == -1) 
					serverResponseForLog =  serverResponse;
				else 
					serverResponseForLog = serverResponse.substring(0, firstZeroIndex);
				this.app.writeToLog("serverResponse=\"" + serverResponseForLog + "\"");
				
				String hexServerResponse = StringUtil.getHexString(bytes);
				this.app.writeToLog("serverResponse(hex)=\"" + hexServerResponse + "\"");
				
				this.protocol.parseAnswer(bytes);
				
			} else {
				// An empty result with a reply expected is logged as a protocol error; otherwise
				// only -1 sets STATUS_ERROR, and the main loop then closes the socket.
				if (firstTime) {
					this.app.writeToLog("PROTOCOL ERROR. No server reply received.");

					this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
				} else if(numRead < 0) {
					this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
				}
			}
			
	}


	
	
	private void sendMessage(byte[] msg,DataOutputStream os) throws IOException {

		// The hex text is built before writing, so the log line shows the bytes on both success
		// and failure.
		String msgAsString =  StringUtil.getHexString(msg);
		
		try {
			os.write(msg);
			os.flush();
		}catch(IOException e) {
			this.app.writeToLog("Error during sending: " + msgAsString);
			// Rethrown so run sets STATUS_ERROR; handleMessageSent runs only after a successful
			// write and flush.
			throw e;
		}
		
		this.app.writeToLog("Message sent: " + msgAsString);
		
		this.protocol.handleMessageSent();
	}



	
	private synchronized void closeCelloConnection() {
		try {
			if (celloOS != null)
				celloOS.close();
			if (celloIS != null)
				celloIS.close();
			if (celloSocket != null)
				celloSocket.close();
			this.app.writeToLog("Cello connection closed normally.");
			
		} catch (IOException e) {
			this.app.writeToLog("shutdown IOException:" + e.getMessage());
			
		} finally {
			// The fields are nulled even when a close throws, so run reconnects on its next pass.
			celloOS = null;
			celloIS = null;
			celloSocket = null;
		}
		
	}

	private synchronized void closeSanavConnection() {
		
		try {
			if (sanavOS != null)
				sanavOS.close();
			if (sanavSocket != null)
				sanavSocket.close();
			this.app.writeToLog("Sanav connection closed normally.");
			
		} catch (IOException e) {
			this.app.writeToLog("shutdown IOException:" + e.getMessage());
			
		} finally {
			sanavOS = null;
			sanavSocket = null;
		}
	}
	

	private synchronized void initializeCelloConnection() throws IOException {
		
			celloSocket = new Socket();
			// This connect has no timeout and blocks until it succeeds or fails.
			celloSocket.connect(new InetSocketAddress(this.host, this.port));
			celloOS = new DataOutputStream(celloSocket.getOutputStream());
			celloIS = new DataInputStream(celloSocket.getInputStream());
			this.app.writeToLog("Cello connection initialized");
	}
	
	private synchronized void initializeSanavConnection() throws IOException {
		
		sanavSocket = new Socket();
		sanavSocket.connect(new InetSocketAddress(this.host, this.port));
		sanavOS = new DataOutputStream(sanavSocket.getOutputStream());
		this.app.writeToLog("Sanav connection initialized");
}

	public boolean isStopFlag() {
		return stopFlag;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
		// Also stops the reader, which exits after its current read and sleep.
		this.stopReaderThread = stopFlag;
	}
	
    public  void startTimeoutWatcher() {

    	
    	// A daemon timer with a single one-shot task: unless cancelled, it closes the cello
    	// connection after DEFAULT_SOCKET_TIMEOUT.
    	this.timeoutTimer = new Timer(true);
    	
    	this.timeoutTimer .schedule(new TimerTask() {
			
			@Override
			public void run() {
				closeCelloConnection();
			}
		}, 	DEFAULT_SOCKET_TIMEOUT);
    	
    }
    
    public  void cancelTimeoutWatcher () {
    	
    	// startTimeoutWatcher must have run first; before that timeoutTimer is null.
    	this.timeoutTimer.cancel();
    }
    
    public void startReaderRunnable () {
    	
    	// Each call creates a new thread; cleanup drops the reference after interrupting it.
    	readerThread =  new Thread( new ReaderRunnable());
    	readerThread.start();
    	
    	
    }
    
    public class ReaderRunnable implements Runnable {
    	public void run() {
    		 try {
    	    		while(!stopReaderThread) {
    	    			// needsReply is passed as firstTime, so an empty read while a reply is
    	    			// expected is logged as a protocol error.
    	    			receiveMessage(protocol.needsReply());
    	    			
    	    			try {
    						Thread.sleep(app.getMillisToSleep());
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    	    		}
    	    		
    	    	} catch(IOException ioe) {
    	    		// Any failure ends this reader thread; run starts a new one only after its
    	    		// next reconnect.
    	    		CommunicationRunnable3.this.app.writeToLog("IOException during read: " + ioe.getMessage());
    	    		CommunicationRunnable3.this.app.setConnectionStatus(STATUS_ERROR);
    	    	}catch(Exception e) {
    	    		CommunicationRunnable3.this.app.writeToLog("Exception during read: " + e + " " + e.getMessage());
    	    		CommunicationRunnable3.this.app.setConnectionStatus(STATUS_ERROR);
    	    	}
    	    }
    }

}
