package com.zenrelix.ascema.core.events;

// client would like to get the cloud users -- we fetch and pass back to UI
public class GetCloudUsersEvent {


    
    /**
     * Carries no data; its type alone is the request.
     */
    public GetCloudUsersEvent() {        
    }

   

   
}
