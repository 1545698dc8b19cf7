/*
 * Adapts the base IPS protocol so that a stored position is sent again with a fresh timestamp.
 * When the listener reports status only on a switch, the position also loses its status parameter
 * before the resend.
 */
package de.braranex.wiatrack.pro.protocol;

import de.braranex.wiatrack.WiatrackApplication;
import de.braranex.wiatrack.model.WiaTrackerLocation;
import de.braranex.wiatrack.pro.service.WiatrackProLocationListener;
import de.braranex.wiatrack.service.BackgroundService;
import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.bravaro.protocol.BravaroIPSProtocol;

public class BravaroIPSProtocolPro extends BravaroIPSProtocol implements Protocol{

	public BravaroIPSProtocolPro(WiatrackApplication app) {
		// The cast requires the given application to also be the bravaro application type; any
		// other type throws ClassCastException here.
		super((de.braranex.wiatrack.bravaro.WiatrackApplication) app);
	}


    @Override
    protected void resetRecentPositionBeforeSend(WiaTrackerLocation recentLocation) {
        // The resent position takes the current wall-clock time instead of its original fix time.
        recentLocation.setTime(System.currentTimeMillis());
        // status parameter is only sent when the status switched, so drop it from the resent position
        BackgroundService bkgService = app.getBackgroundService();
        if(bkgService != null){
            // The cast assumes the service's listener is the pro listener.
            WiatrackProLocationListener locListener = (WiatrackProLocationListener)bkgService.getLocationListener();
            if(locListener != null){
                if(locListener.sendStatusParameterOnSwitchOnly){
                    recentLocation.removeParameter(locListener.getStatusParameterName());
                }
            }
        }
    }

}
