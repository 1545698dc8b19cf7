/*
 * Logs GPS engine events and keeps the satellite count from the latest satellite status report. On
 * every event, onGpsStatusChanged fetches the current GpsStatus from the LocationManager. It logs
 * start, stop and first-fix events and resets the count to zero on stop. Satellite status events
 * only update the count and return before the log call, so they are never logged.
 */
package de.braranex.wiatrack.service;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import de.braranex.wiatrack.WiatrackApplication;

import java.util.Iterator;

public class WiatrackGPSStatusListener implements GpsStatus.Listener {

	private int numberOfSatellites;
	WiatrackApplication app = null;
	LocationManager mgr = null;
	
	public WiatrackGPSStatusListener(WiatrackApplication app, LocationManager mgr) {
		this.app = app;
		this.mgr = mgr;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Fetched for every event, though only the satellite and first-fix branches use it.
		GpsStatus gpsStatus = mgr.getGpsStatus(null); 
		String logText = null;
	    
	    switch( event )
	        {
	        case GpsStatus.GPS_EVENT_STARTED:
	        	logText = "onGpsStatusChanged(): GPS started";
	        	break;
	        	
	        case GpsStatus.GPS_EVENT_STOPPED:
	        	numberOfSatellites = 0;
	        	logText = "onGpsStatusChanged(): GPS stopped";
	        	break;
	        	
	        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	        	// Counts every satellite in the report, not only those used in the fix; for
	        	// example, 9 listed with 5 used in the fix stores 9.
	        	int numOfSatellites = 0;
	        	Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
	    	    Iterator<GpsSatellite> satI = satellites.iterator();
	    	    String s;
	    	    
	    	    while (satI.hasNext()) {
	    	    	++numOfSatellites;
	    	      	GpsSatellite satellite = satI.next();
	    	      	s = 	"onGpsStatusChanged(): PRN=" + satellite.getPrn() +
	    	      			",usedInFix=" + satellite.usedInFix() +
	    	      			",SignalNoiseRatio=" + satellite.getSnr() +
	    	      			",Azimuth=" + satellite.getAzimuth() +
	    	      			",Elevation=" +	satellite.getElevation();	
	    	    }
	    	    this.numberOfSatellites = numOfSatellites;
	    	    
	    	    s = "onGpsStatusChanged(): GPS_EVENT_SATELLITE_STATUS numOfSatellites=" + numberOfSatellites;
	    	    
	    	    // satellite status updates are not written to the log
	    	    return;
	    	    
	        case GpsStatus.GPS_EVENT_FIRST_FIX:
	        	logText = "onGpsStatusChanged(): time to first fix in ms = " + gpsStatus.getTimeToFirstFix();
	        	break;
	        }
	    
	    // For an event code not handled above, logText stays null, and this concatenation turns it
	    // into the logged text "null".
	    logText = "" + logText;
	    app.writeToLog(logText);

	}
	
	public int getNumberOfSatellites() {
		// Reflects the last satellite status report, or 0 after a stop event, until
		// setNumberOfSatellites overrides it.
		return numberOfSatellites;
	}

	public void setNumberOfSatellites(int numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}
	
}
