package com.zenrelix.ascema.core.events;

// client would like to get jira security schemes -- we fetch and pass back to UI
public class GetJiraSecuritySchemesEvent {


    
    /**
     * Carries no data; its type alone is the request.
     */
    public GetJiraSecuritySchemesEvent() {        
    }
   
}
