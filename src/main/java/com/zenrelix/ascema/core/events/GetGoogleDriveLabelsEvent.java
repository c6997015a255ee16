package com.zenrelix.ascema.core.events;

// client would like to get the google labels -- we fetch and pass back to UI
public class GetGoogleDriveLabelsEvent {


    
    /**
     * Carries no data; its type alone is the request.
     */
    public GetGoogleDriveLabelsEvent() {        
    }

   

   
}
