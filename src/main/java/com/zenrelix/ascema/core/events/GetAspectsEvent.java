package com.zenrelix.ascema.core.events;

// client would like to get classification aspects -- we fetch and pass back to UI
public class GetAspectsEvent {


    
    /**
     * Carries no data; its type alone is the request.
     */
    public GetAspectsEvent() {        
    }

   

   
}
