/*
 * Holds a single ServerUIDetails reference, set once and read through getUidetails.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;

/**
 * Send to the UI with sync state.
 *
 */
public class ServerUIEvent {
    
    private final ServerUIDetails uidetails;
    
    public ServerUIEvent(ServerUIDetails uidetails) {        
        this.uidetails = uidetails;
    }

    public ServerUIDetails getUidetails() {
        return uidetails;
    }      
    
    
}
