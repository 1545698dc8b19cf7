package de.braranex.wiatrack.service;

/**
 * An event a protocol hands to its listeners: what happened, and the message text or
 * {@link de.braranex.wiatrack.model.Message} it concerns, which may be null.
 */
public class ProtocolEvent {

	public static final int TYPE_INITIALIZED = 0;
	public static final int TYPE_OUTGOING_MESSAGE = 1;
	public static final int TYPE_INCOMING_MESSAGE = 2;
	public static final int TYPE_INCOMING_TEXTMESSAGE = 3;
	public static final int TYPE_INCOMING_IMAGEREQUEST = 4;

	private final int type;
	private final Object source;

	public ProtocolEvent(int type, Object source) {
		this.type = type;
		this.source = source;
	}

	public int getType() {
		return type;
	}

	public Object getSource() {
		return source;
	}
}
