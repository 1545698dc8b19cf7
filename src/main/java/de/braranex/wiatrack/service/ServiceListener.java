/*
 * Callback pair telling an implementer when a service starts and stops.
 */
package de.braranex.wiatrack.service;

public interface ServiceListener {

	public void serviceStarted();
	public void serviceStopped();
}
