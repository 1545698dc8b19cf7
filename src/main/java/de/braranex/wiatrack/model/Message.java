package de.braranex.wiatrack.model;

import android.net.Uri;

/**
 * One chat message, holding either text or an image with its thumbnail.
 */
public class Message {
	private String subject;
	private String messageText;
	private long date;
	private boolean read;
	private long id;
	private boolean incoming;
	private boolean sent;
	private double latitude;
	private double longitude;
	private boolean stopMessage;
	private Uri image = null;
	private Uri thumbnail = null;
    /**
     * Sending status runs from NEW (0) to ACK_RECEIVED (3). NOT_SET (-1) marks a message where no
     * status was given.
     */
    public static final int SENDING_STATUS_NOT_SET = -1;
    public static final int SENDING_STATUS_NEW = 0;
    public static final int SENDING_STATUS_SENDING = 1;
    public static final int SENDING_STATUS_SENT = 2;
    public static final int SENDING_STATUS_ACK_RECEIVED = 3;
	private boolean hidden = false;
	private int sendingStatus = SENDING_STATUS_NOT_SET;
	
    public Message() {}
	public Message(String subject, String messageText, long date, boolean read, boolean sent, boolean incoming, int sendingStatus) {
		this.subject = subject;
		this.messageText = messageText;
		this.date = date;
		this.setSent(sent);
		this.setRead(read);
		this.setIncoming(incoming);
		this.setSendingStatus(sendingStatus);
	}
	
	/**
	 * Image constructor; subject and text stay null, so containsImage() decides how to show it.
	 */
	public Message(Uri imageURI, Uri thumbnailURI, long date, boolean read, boolean sent, boolean incoming, int sendingStatus) {
		this.image = imageURI;
		this.thumbnail = thumbnailURI;
		this.date = date;
		this.setSent(sent);
		this.setRead(read);
		this.setIncoming(incoming);
		this.setSendingStatus(sendingStatus);
	}
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getMessageText() {
		return messageText;
	}
	
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	
	public long getDate() {
		return this.date;
	}
	
	public void setDate(long date) {
		this.date = date;
	}
	
	public void setRead(boolean read) {
		this.read = read;
	}
	
	public boolean isRead() {
		return read;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public boolean isIncoming() {
		return incoming;
	}
	
	/**
	 * Column order is the order used for database queries. Entries must stay matched with the
	 * fields when reordering or adding columns.
	 */
	public static String[] getDBColumns(){
		return new String[] { "_id", "subject", "messageText", "date",
				"read", "sent", "incoming", "stop",
				"latitude", "longitude", "image", "thumbnail", "hidden", "sendStatus"};
	}
	public void setSent(boolean sent) {
		this.sent = sent;
	}
	public boolean isSent() {
		return sent;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public boolean isStopMessage() {
		return stopMessage;
	}
	public void setStopMessage(boolean stopMessage) {
		this.stopMessage = stopMessage;
	}
	public Uri getImage() {
		return image;
	}
	public void setImage(Uri image) {
		this.image = image;
	}
	public boolean containsImage(){
		if (this.image == null)
			return false;
		return true;
	}
	/**
	 * An image message counts as not pure text even when text is also set.
	 */
	public boolean isPureText(){
		return !containsImage();
	}
	public Uri getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(Uri thumbnail) {
		this.thumbnail = thumbnail;
	}
	public int getSendingStatus() {
		return sendingStatus;
	}
	public void setSendingStatus(int sendingStatus) {
		this.sendingStatus = sendingStatus;
	}
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
