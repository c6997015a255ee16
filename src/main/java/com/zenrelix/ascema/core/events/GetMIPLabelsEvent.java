package com.zenrelix.ascema.core.events;

// client would like to get the MIP labels -- we fetch and pass back to UI
public class GetMIPLabelsEvent {


    
    /**
     * Carries no data; its type alone is the request.
     */
    public GetMIPLabelsEvent() {        
    }

   

   
}
