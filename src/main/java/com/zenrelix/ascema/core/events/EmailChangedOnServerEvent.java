package com.zenrelix.ascema.core.events;

/**
 * EventBus event send to the UI to propogate the email we use to register with the server.
 *
 */
public class EmailChangedOnServerEvent {
    
    private final String email; 
    
    /**
     * The email may be null if the server sent none.
     */
    public EmailChangedOnServerEvent(String email) {        
        this.email = email;
    }
    
    public String getEmail() {
        return email;
    }            
}
