/*
 * Keeps a non-blocking TCP channel to the server set in shared preferences and drives a Protocol
 * over it on a timer thread. Each tick of communicationLoop first checks the stop flag. It then
 * reconnects and re-initializes the protocol when the channel is missing or disconnected, when the
 * app status is not STATUS_CONNECTED, or when the protocol reports a socket timeout. Finally it
 * sends the protocol's next message plus an optional dummy message and reads one reply. Errors go
 * to the protocol through handleCommunicationError and to the application as STATUS_ERROR, which
 * forces a reconnect on the next tick.
 */
package de.braranex.wiatrack.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.util.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationRunnable implements Runnable {

	private static final String TAG = "CommunicationThread";

	// Status constants
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECTED = 2;
	public static final int STATUS_ERROR = 3;

	public static final int DEFAULT_BUFFER_SIZE = 65535;

	/**
	 * Milliseconds to wait after sending when the protocol needs a reply, because the non-blocking
	 * read below does not wait for data.
	 */
	private static final int TIME_TO_ANSWER = 2000;


	SocketChannel socketChannel = null;
	public String host = "203.0.113.10";
	public int port = 20385;

	/**
	 * Volatile because it is set from another thread and read on the timer thread; the loop acts
	 * on it at its next tick.
	 */
	private volatile boolean stopFlag = false;

	Protocol protocol = null;

	WiatrackApplication app = null;

	private Timer loopTimer;
	private TimerTask looperTask;


	public CommunicationRunnable(WiatrackApplication app, Protocol protocolHandler) {
		this.app = app;
		this.protocol = protocolHandler;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.app
				.getApplicationContext());
		this.host = settings.getString("Server", this.app.getDefaultServer());
		final int defaultPort = this.app.getDefaultPort();
		// The port is stored as a string, so a value such as "abc" fails to parse and falls back
		// to the application's default port with a log line.
		String portString = settings.getString("Port", "" + defaultPort);
		try {
			this.port = Integer.parseInt(portString);
		} catch (NumberFormatException nfe) {
			this.app.writeToLog("Can't parse port: \"" + portString + "\". Setting port to default value:" + defaultPort);
			this.port = defaultPort;
		}
	}

	public void run() {
		loopTimer = new Timer();
		looperTask = new TimerTask() {

			public void run() {
				communicationLoop();
			}
		};

		// run returns right after scheduling; the Timer runs communicationLoop on its own thread,
		// first at once and then getMillisToSleep ms after each run ends, so ticks never overlap.
		loopTimer.schedule(looperTask, 0, this.app.getMillisToSleep());
	}

	private void communicationLoop() {
		boolean haveMessageToSend;
		
		try {
			
			/**
			 * 1. Shut down the  service
			 */
			if(this.stopFlag) {
				// Closing the channel and cancelling the timer ends the schedule; this tick then
				// returns normally.
				shutdown();
				if(this.loopTimer != null) this.loopTimer .cancel();
				return;
			}else {
				// Always true here, so every connected tick asks the protocol for a message; below
				// it is replaced by whether a non-empty message came back.
				haveMessageToSend = true; // ask the protocol for a message to send
			}
			
			/**
			 * 2. Try to connect
			 */
			boolean timeOut = protocol.isSocketTimeout();
			
			// Any one of these conditions triggers a full reconnect, and protocol.initialize runs
			// after the attempt whether or not the connect succeeded.
			if ((this.socketChannel == null) || !this.socketChannel.isConnected() || (this.app.getConnectionStatus() != STATUS_CONNECTED) ||  timeOut ) {
				// The old channel, if any, is closed before a new one is opened.
				shutdown();
				initializeSocket();
				protocol.initialize();
			}

			/**
			 * 3. Send messages
			 */
			if ((this.socketChannel != null) && this.socketChannel.isConnected() &&  this.socketChannel.isOpen()) {
				byte[] msg = (haveMessageToSend)?this.protocol.getMessageToSend():null;
				haveMessageToSend = ((msg != null) && (msg.length > 0));

				if ( haveMessageToSend ) { // if there is any message to send
					sendMessage(msg);
					byte[] dummy = this.protocol.getDummyCelloMessage();
					if (dummy != null) {
						sendMessage(dummy);
					}
					
					// sleep if there is necessary to get a reply from the server
					if (this.protocol.needsReply()) {
						// Blocks the timer thread for 2000 ms, which also delays the next tick.
						Thread.sleep(TIME_TO_ANSWER);
					}
				}
				
				/**
				 * 4. read answers
				 */
				
				if(this.protocol.canReceiveMessagesFromServer()) {
					// firstTime is true only when a message went out and a reply is expected; then
					// a read of 0 bytes counts as a protocol error and closes the channel.
					receiveMessage(haveMessageToSend && this.protocol.needsReply());
				}
				
			} else { // if not connected and some tries to send message
				// Reached when the connect attempt in this tick failed or the channel is not
				// usable.
				this.app.writeToLog("Socket was not initalized. It should be better next time :-)");
				protocol.handleCommunicationError();
				this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
			}
		} catch (Exception e) {
			// Any exception ends only this tick, and the timer keeps scheduling new ones.
			Log.d(TAG, "InterruptedException: " + e.getMessage());
			this.app.writeToLog("InterruptedException: " + e.getMessage());
		}
	}

	private void receiveMessage(boolean firstTime) {
		int numRead;
		this.app.writeToLog("Read from input stream...");
		// A fresh 65535-byte buffer is used on each call; one read takes at most that many bytes,
		// and anything beyond that waits for a later read.
		ByteBuffer buf = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
		((Buffer) buf).clear();

		try {

			// Non-blocking read: 0 when no data is waiting, -1 when the server has closed the
			// stream.
			numRead = socketChannel.read(buf);
			this.app.writeToLog("Read " + numRead + " bytes");
			
			if (numRead > 0) {
				byte[] bytes = new byte[numRead];
				System.arraycopy(buf.array(), 0, bytes, 0, numRead);

				String serverResponse = new String(bytes);
				// The logged text stops at the first NUL character, so "OK\0\0" logs as "OK",
				// while the hex dump and the parser get every byte.
				int firstZeroIndex = serverResponse.indexOf(0);
				String serverResponseForLog;

				if (firstZeroIndex == -1)
					serverResponseForLog = serverResponse;
				else
					serverResponseForLog = serverResponse.substring(0, firstZeroIndex);
				this.app.writeToLog("serverResponse=\"" + serverResponseForLog + "\"");

				String hexServerResponse = StringUtil.getHexString(bytes);
				this.app.writeToLog("serverResponse(hex)=\"" + hexServerResponse + "\"");
				
			} else if ( ( firstTime || numRead<0) ) {
				this.app.writeToLog("PROTOCOL ERROR. No server reply received. socketChannel.socket():"	+ socketChannel.socket());
				this.protocol.handleCommunicationError();
				this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
				// shutdown sets socketChannel to null, so the next tick reconnects.
				shutdown();
				return;
			}
			
			if (numRead > 0) {
				byte[] bytes = new byte[numRead];
				((Buffer) buf).position(0);
				buf.get(bytes, 0, numRead);
				this.protocol.parseAnswer(bytes);
			}
		} catch (IOException e) {
			this.app.writeToLog("receiveMessage() IOException: " + e.getMessage());
			this.protocol.handleCommunicationError();
			this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		}
	}

	private void sendMessage(byte[] msg) {
		int numOfBytes = 0;
		this.app.writeToLog("Writing message to the output stream...");
		ByteBuffer outBuf = ByteBuffer.wrap(msg);

		try {
			// A non-blocking write may take only part of the buffer, so this loops until nothing
			// remains and sums the parts in numOfBytes.
			while (outBuf.hasRemaining()) {
				numOfBytes += socketChannel.write(outBuf);
			}
			this.app.writeToLog("Written " + numOfBytes + " bytes of " + msg.length);
			this.protocol.handleMessageSent();
		} catch (IOException e) {
			this.app.writeToLog("sendMessage() IOException:" + e.getMessage());
			this.protocol.handleCommunicationError();
			this.app.setConnectionStatus(WiatrackApplication.STATUS_ERROR);
		}
	}

	private void shutdown() {
		try {
			if (this.socketChannel != null) {
				this.socketChannel.close();
				this.socketChannel = null;
			}
		} catch (IOException e) {
			this.app.writeToLog("shutdown IOException:" + e.getMessage());
		}
	}

	private void initializeSocket() {
		try {
			this.app.writeToLog("CommunicationRunnable.initializeSocket() 1");
			InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);
			this.app.writeToLog("CommunicationRunnable.initializeSocket() 2");
			socketChannel = SocketChannel.open();
			this.app.writeToLog("CommunicationRunnable.initializeSocket() 3");
			// Connects in blocking mode with a 10000 ms timeout, then switches to non-blocking so
			// later reads and writes return at once.
			socketChannel.socket().connect(socketAddress, 10000);
			this.app.writeToLog("CommunicationRunnable.initializeSocket() 4");
			socketChannel.configureBlocking(false);
			this.app.writeToLog("CommunicationRunnable.initializeSocket() 5");
			// Reached only if every step succeeded; a failure just logs, and the loop's else
			// branch reports the error.
			this.app.setConnectionStatus(WiatrackApplication.STATUS_CONNECTED);
			this.app.writeToLog("CommunicationRunnable.initializeSocket() 6");
		} catch (IOException e) {
			this.app.writeToLog("initializeSocket() IOException:" + e.getMessage());
			
		}
	}

	public boolean isStopFlag() {
		return stopFlag;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}
}
