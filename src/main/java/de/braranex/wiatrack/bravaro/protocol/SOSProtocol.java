/*
 * Sends an SOS alarm through the inherited Bravaro IPS protocol, using location updates and one
 * SOS parameter from preferences. getMessageToSend drives the login order. With no login and no
 * pending login reply it returns the login message and marks it pending; while waiting for that
 * reply it returns null; after login it builds the SOS data block. The location falls back from
 * the latest update to the provider's last known fix, then to a saved file if enabled, then to 0,0
 * flagged as default. Text messaging is switched off, and shutdown stops updates before the
 * inherited shutdown.
 */
package de.braranex.wiatrack.bravaro.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import de.braranex.wiatrack.activity.SOSButtonSettingsActivity;
import de.braranex.wiatrack.model.LocationParameter;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.service.ProtocolEvent;
import de.braranex.wiatrack.service.ProtocolEventListener;
import de.braranex.wiatrack.util.StringUtil;
import de.braranex.wiatrack.util.location.RecentLocationFetcher;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.model.BravaroIPSMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class SOSProtocol extends BravaroIPSProtocol implements LocationListener {
    public static final double DEFAULT_LATITUDE = 0;
    public static final double DEFAULT_LONGITUDE = 0;

    private String sosParameterName = "SOS";
    private int sosParameterType = SOSButtonSettingsActivity.DEFAULT_SOSPARAMETERTYPE;
    private String sosParameterValue = "1";	

    private boolean bUseSavedLastKnownLocation = false;
    private Location recentLocation;
    private LocationManager locationManager;
    private String bestProvider;

    /**
     * GPS is registered first and network second, so with both enabled bestProvider ends as
     * network while both keep delivering updates. With neither enabled, getBestProvider with empty
     * criteria and enabledOnly false may pick a provider that is not enabled.
     */
    public SOSProtocol(WiatrackApplication app) {
	super(app);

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
	if (bestProvider == null) {
	    Criteria criteria = new Criteria();
	    bestProvider = locationManager.getBestProvider(criteria, false);
	    locationManager.requestLocationUpdates(bestProvider, 0 , 0, this);
	}
    }

    private void initPreferences() {
	    SharedPreferences settings = 
		PreferenceManager.getDefaultSharedPreferences(app);				
	    // With no preferences set, the parameter is named "SOS" with type 1 and value "1".
	    sosParameterName = settings.getString("SOSParameterName", "SOS");
	    try {
		sosParameterType = Integer.parseInt(settings.getString("SOSParameterType", "1"));
	    } catch (NumberFormatException e) {
		// a non-numeric value falls back to the default type
		sosParameterType = SOSButtonSettingsActivity.DEFAULT_SOSPARAMETERTYPE;
	    }
	    sosParameterValue = settings.getString("SOSParameterValue", "1");
	    bUseSavedLastKnownLocation = settings.getBoolean("UseSavedLastKnownPositon", 
		    app.getDefaultUseSavedLastKnownPosition());
    }
	
    public byte[] getMessageToSend() {
	String retVal = null;
	if (loggedIn || MSG_LOGIN_RE.equals(waitingForDataReply)) {
	    if (!MSG_LOGIN_RE.equals(waitingForDataReply)) {
		if (recentLocation == null) {
		    // A fix, once found, is kept for later calls and replaced only by onLocationChanged.
		    recentLocation = locationManager.getLastKnownLocation(bestProvider);
		}
		if (recentLocation == null) {
		    if (bUseSavedLastKnownLocation) {
			try {
			    // The first line of the saved file is parsed as a location and stamped with the
			    // current time. A missing file raises FileNotFoundException, an IOException, so it
			    // is only logged.
			    FileInputStream in = openHelperInput(LASTKNOWNLOCATION_FILE_NAME);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String line = br.readLine();
			    recentLocation = WiaTrackerLocation.parse(line);
			    recentLocation.setTime(System.currentTimeMillis());
			    app.writeToLog("Using saved last known location: " + recentLocation.toString());

			    br.close();
			    in.close();
			}
			catch(IOException ioex) {
			    app.writeToLog("Can't fetch last known location from file: " + ioex.getMessage());
			} 
		    }
		}
		boolean isDefaultLocation = false;
		Location location = recentLocation;
		// With no fix from any source, 0,0 is sent and the location is flagged as default.
		if (location == null) {
		    location = new Location(LocationManager.GPS_PROVIDER);

		    location.setLatitude(DEFAULT_LATITUDE);
		    location.setLongitude(DEFAULT_LONGITUDE);
		    isDefaultLocation = true;
		}
		Hashtable<String, LocationParameter> params = new Hashtable<String, LocationParameter>();
		// The Hashtable is keyed by the parameter name, so the location carries exactly this one
		// parameter.
		params.put(sosParameterName, new LocationParameter(sosParameterName, sosParameterType, sosParameterValue));
		WiaTrackerLocation wl = new WiaTrackerLocation(location, 
			RecentLocationFetcher.fetchNumberOfSatellites(location), params);
		wl.setDefaultLocation(isDefaultLocation);		
		retVal = BravaroIPSMessage.getDataBlockForLocation(wl);
	    }
	} else { // Not logged in yet and not waiting for reply to #AL#
	    retVal = getLoginMessage();
	    pendingMessage = MSG_LOGIN;
	}		
	byte[] bytes = null;
	if (retVal == null) {
	    app.writeToLog("Nothing to send.");			
	} else {
	    app.writeToLog("Sending SOS: " + retVal);
	    notifyListeners(new ProtocolEvent(ProtocolEvent.TYPE_OUTGOING_MESSAGE, retVal)); 
	    // getBytes uses the platform default charset; the hex form logged next shows the exact
	    // bytes returned.
	    bytes = retVal.getBytes();
	    String hexString = StringUtil.getHexString(bytes);
	    app.writeToLog("Sending (hex)=\"" + hexString + "\"");			
	}

	return bytes;
    }

    /**
     * Builds the path from external storage and the application's service files directory,
     * creating the directory if absent. The file itself is not created, so opening fails when it
     * does not exist.
     */
    private FileInputStream openHelperInput(String helperFileName) throws FileNotFoundException {
	String fullWiaTrackDirPath = 
	    Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getServiceFilesDirectory();
	File wiaTrackDir = new File(fullWiaTrackDirPath);
	if (!wiaTrackDir.exists()  || !wiaTrackDir.isDirectory()) {
	    wiaTrackDir.mkdirs();
	}
	return new FileInputStream(new File(fullWiaTrackDirPath + "/"+ helperFileName));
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
    }	
	
    /**
     * Clears pendingMessage, which getMessageToSend sets to MSG_LOGIN when it builds the login
     * message.
     */
    public void handleMessageSent(){			
	pendingMessage = null;
    }

    public void shutdown() {
	 locationManager.removeUpdates(this);
	 super.shutdown();
    }

    public void saveLocation(WiaTrackerLocation recentLocation) {
	// Do not save trace locations for SOS protocol		
    }

    /**
     * This override registers nothing, so listeners passed here are not added.
     */
    public void addProtocolEventListener(ProtocolEventListener listener) {
    }


    /**
     * Every update replaces the cached fix that getMessageToSend reads.
     */
    public void onLocationChanged(Location location) {
	recentLocation = location;			
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


	
}
