package de.braranex.wiatrack.bravaro.util;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.protocol.SOSRetranslatorProtocol;

/**
 * Sends SOS through the retranslator protocol instead of the default SOS protocol.
 */
public class SOSRetranslatorSender extends SOSSender {
    //Stores the "active" sos protocol
    private SOSRetranslatorProtocol sosProtocol = null;

    //Setup the sender
    public SOSRetranslatorSender(WiatrackApplication app) { super(app); }

    //We need to start the protocol, so override startSending()
    @Override
    public void startSending(){
        // This field hides the base-class field, so the base field stays null here.
        sosProtocol = new SOSRetranslatorProtocol(app);
    }

    //Stop the currently used protocol
    @Override
    public void stopSending() {
        // Needs startSending to have run first, or the field is null.
        sosProtocol.shutdown();
    }
}
