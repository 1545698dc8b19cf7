package de.braranex.wiatrack.service;

/**
 * This interface defines the contract for any object that is capable of sending
 * a track to a server. Thus, this object triggers processes that transmit
 * data to a server, and returns true or false, depending on the success of the
 * transmission.
 */
public interface TrackSender {
	/**
	 * Returns whether the transmission succeeded.
	 */
	public boolean sendTrack(BackgroundService bs);
}
