package de.braranex.wiatrack.service;

import de.braranex.wiatrack.model.WiaTrackerLocation;

/**
 * Message encoding and state for one server protocol, used by the communication runnables.
 */
public interface Protocol {

	/**
	 * Returns true if the protocol is ready for messaging
	 */
	boolean isReadyForMessaging();
	
	/**
	 *  Returns true if protocol is initialized
	 */
	boolean isInitialized();
	
	/**
	 * Returns true if the socket has timed out and should be reopened
	 */
	boolean isSocketTimeout();
	
	
	/**
	 * Returns bytes to send to the server
	 */
	byte[] getMessageToSend();
		
	/**
	 * Returns bytes result of a fake message to the Cello
	 */
	byte[] getDummyCelloMessage(); 
					
	/**
	 * Returns true if the server must response with a reply to this protocol
	 */
	boolean needsReply();
	
	/**
	 * Returns true if the protocol can send multiple locations once (batch message sending)
	 */
	boolean canSendMultipleLocations();
	
	
	/**
	 * Initializes the protocol 
	 */
	void initialize();
	
	/**
	 * Saves a location
	 */
	void saveLocation (WiaTrackerLocation wiaLocation);
	
	/**
	 * Shuts down protocol
	 */
	void shutdown();
	
	/**
	 * Returns true if protocol can handle incoming messages from server
	 */
	boolean canReceiveMessagesFromServer();
	
	
	/**
	 * Handles incoming message from server
	 */
	void parseAnswer(byte[] received);
	
	/**
	 * Returns true if the protocol may be used for sending text messages
	 */
	boolean supportsTextMessages();
	
	/**
	 * Returns true if there is a new text message to send
	 */
	boolean isHaveNewTextMessageToSend();


	/**
	 * Sets or clears the flag read by isHaveNewTextMessageToSend.
	 */
	void setHaveNewTextMessageToSend(boolean raise);
	
	/**
	 * Called when a message has been sent to the server
	 */
	void handleMessageSent();	

	/**
	 * Called when a communication error has occurred
	 */
	void handleCommunicationError();
	
	
	/**
	 * Adds an event listener to this protocol
	 */
	public void addProtocolEventListener(ProtocolEventListener listener);

	/**
	 * Removes an event listener
	 */
	public void removeProtocolEventListener(ProtocolEventListener listener);
	
}
