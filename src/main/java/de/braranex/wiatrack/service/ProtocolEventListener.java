/*
 * Callback whose update method receives each ProtocolEvent an implementer subscribes to.
 */
package de.braranex.wiatrack.service;

public interface ProtocolEventListener {
	public void update(ProtocolEvent e);
}
