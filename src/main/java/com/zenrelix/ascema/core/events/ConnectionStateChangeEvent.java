/*
 * Event for the UI carrying one ConnectionState value, which is fixed when the event is
 * constructed.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.core.serverconnection.ConnectionState;

/**
 *Send to UI
 */
public class ConnectionStateChangeEvent {

    private final ConnectionState state;
            
    public ConnectionStateChangeEvent(ConnectionState state) {
        this.state = state;
    }

    public ConnectionState getState() {
        return state;
    }
    
    
    
    
   
   
    
    
}
