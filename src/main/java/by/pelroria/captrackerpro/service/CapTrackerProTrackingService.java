/*
 * Extends the base tracking service without changes, giving this app its own service class.
 */
package by.pelroria.captrackerpro.service;

import de.braranex.wiatrack.pro.service.WiatrackProTrackingService;

public class CapTrackerProTrackingService extends
		WiatrackProTrackingService {

}
