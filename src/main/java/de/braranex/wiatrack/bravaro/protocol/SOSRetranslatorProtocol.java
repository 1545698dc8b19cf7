/*
 * Sends an SOS alarm in the retranslator message format. The constructor registers for location
 * updates, reads the unit ID and starts a CommunicationRunnable on a new thread, with this object
 * as its protocol. Each getMessageToSend builds one alarm message holding the latest known fix,
 * logs it in hex and notifies listeners of the outgoing text. Server answers, trace saving and
 * text messaging are not handled. initialize marks the protocol ready and notifies listeners;
 * shutdown removes the location listener and asks the runnable to stop.
 */
package de.braranex.wiatrack.bravaro.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.CommunicationRunnable;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.StringUtil;
import de.braranex.wiatrack.util.location.RecentLocationFetcher;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.model.BravaroRetranslatorMessage;

import java.util.ArrayList;
import java.util.List;

public class SOSRetranslatorProtocol implements Protocol, LocationListener {
	public static final double DEFAULT_LATITUDE = 0;
	public static final double DEFAULT_LONGITUDE = 0;
	private String unitID;
    private Location recentLocation;     
    private LocationManager locationManager;
    private boolean initialized = false; 
    private List<ProtocolEventListener> protocolEventListeners = new ArrayList<ProtocolEventListener>();
    private CommunicationRunnable communicationRunnable = null;
	private String bestProvider;
    
    WiatrackApplication app;

    /**
     * Registration order makes network the bestProvider when GPS and network are both enabled.
     * init runs last, so the started thread finds bestProvider and unitID, both read by
     * getMessageToSend, already set.
     */
    public SOSRetranslatorProtocol(WiatrackApplication application) {
		app = application;
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);			
		initPreferences();
		
		// Request updates from GPS and network providers, falling back to the best available provider
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0 , 0, this);
			bestProvider = LocationManager.GPS_PROVIDER;
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0 , 0, this);
			bestProvider = LocationManager.NETWORK_PROVIDER;
		}
		if (bestProvider == null){
			Criteria criteria = new Criteria();
			bestProvider = locationManager.getBestProvider(criteria, false);
			locationManager.requestLocationUpdates(bestProvider, 0 , 0, this);
		}	
		init();
     }
    
    private void init() {
	// The runnable receives this protocol and runs on its own thread; shutdown later reaches it
	// through setStopFlag.
	communicationRunnable = new CommunicationRunnable(app, this);
	Thread communicationThread = new Thread(communicationRunnable);
	communicationThread.start();
    }

    private void initPreferences() {
		SharedPreferences settings = 
		    PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
		// The unit ID comes from the "Id" preference and is read only once, at construction.
		unitID = settings.getString("Id", ""); 
    }

	public void onLocationChanged(Location location) {
		recentLocation = location;				
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Sets the flag read by isInitialized and tells listeners with a TYPE_INITIALIZED event that
	 * carries no data.
	 */
	public void initialize() {
		initialized = true;
		notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_INITIALIZED, null));
	}

	public byte[] getMessageToSend() {		
		if (recentLocation == null){
			recentLocation = locationManager.getLastKnownLocation(bestProvider);
		}
		// The 0,0 fallback is stored in recentLocation itself, so later calls reuse it until a
		// location update replaces it.
		if (recentLocation == null){
			recentLocation = new Location(LocationManager.GPS_PROVIDER);
					
			recentLocation.setLatitude(DEFAULT_LATITUDE);
			recentLocation.setLongitude(DEFAULT_LONGITUDE);
		}		    
			 			
		BravaroRetranslatorMessage msg = new BravaroRetranslatorMessage();
		// This is static, so it changes the identifier for every BravaroRetranslatorMessage
		// instance, not just this one.
		BravaroRetranslatorMessage.setIdentifier(unitID); // this will set it for all messages sent 
		msg.addLocation(new WiaTrackerLocation(recentLocation, RecentLocationFetcher.fetchNumberOfSatellites(recentLocation)));
		// Every message built by this protocol has the alarm flag set.
		msg.setAlarm(true);
		notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, msg.toString()));
		// Serialized once: the same bytes are logged in hex and returned.
		byte[] bytes = msg.getBytes();
		String hexString = StringUtil.getHexString(bytes);
		app.writeToLog("Sending (hex)=\"" + hexString + "\"");
		
		return bytes;
	}

	public void parseAnswer(byte[] readBytes) {
		// Needed by interface, but no action upon parsing an answer
		
	}

	public void saveLocation(WiaTrackerLocation recentLocation) {
		// Do not save trace locations for SOS protocol
	}

	public void handleCommunicationError() {
	}

	public void handleMessageSent() {
		// No need to process after message sent		
	}

	/**
	 * Stops location updates, then asks the communication runnable to stop through its stop flag.
	 */
	public void shutdown() {
		locationManager.removeUpdates(this);
		communicationRunnable.setStopFlag(true);		
	}

	public boolean supportsTextMessages() {
		return false;
	}

	public boolean isReadyForMessaging() {		
		return false;
	}

	public boolean isHaveNewTextMessageToSend() {		
		return false;
	}

	public void setHaveNewTextMessageToSend(boolean haveMessagesToSend) {
		// Not supported				
	}

	public boolean isSocketTimeout() {		
		return false;
	}

	public void addProtocolEventListener(ProtocolEventListener listener) {
		protocolEventListeners.add(listener);		
	}

	public void removeProtocolEventListener(ProtocolEventListener listener) {
		protocolEventListeners.remove(listener);		
	}

	public byte[] getDummyCelloMessage() {
		return new byte[0];
	}

	/**
	 * These flags tell callers that this protocol sends one location at a time, expects no reply
	 * and receives no server messages.
	 */
	public boolean canSendMultipleLocations() {
		return false;
	}

	public boolean needsReply() {
		return false;
	}

	public boolean canReceiveMessagesFromServer() {
		return false;
	}
	
	/**
	 * Null entries are skipped, and each listener is called directly on the caller's thread, in
	 * registration order.
	 */
	public void notifyListeners(ProtocolEvent event) {    
		for (ProtocolEventListener temp : protocolEventListeners) {
			if (temp != null) {
				temp.update(event);
			}      
		}
    }	
}
