package de.braranex.wiatrack.bravaro.util;

import de.braranex.wiatrack.service.Protocol;
import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.protocol.SOSProtocol;

/**
 * Default SOS sender; creating the protocol starts sending.
 */
public class SOSSender {
    //Stores the "active" sos protocol
    protected Protocol sosProtocol = null;
    protected WiatrackApplication app;

    //Setup the sender
    public SOSSender(WiatrackApplication app) {
        this.app = app;
    }

    //Initialize default protocol and starts sending
    public void startSending(){
        // Each call replaces the stored protocol without shutting down any earlier one.
        sosProtocol = new SOSProtocol(app);
    }

    //Stop the currently used protocol
    public void stopSending() {
        // Needs startSending to have run first, or the field is null.
        sosProtocol.shutdown();
    }
}
