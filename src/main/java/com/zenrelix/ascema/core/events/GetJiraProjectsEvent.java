package com.zenrelix.ascema.core.events;

// client would like to get jira projects -- we fetch and pass back to UI
public class GetJiraProjectsEvent {


    
    /**
     * Carries no data; its type alone is the request.
     */
    public GetJiraProjectsEvent() {        
    }

   

   
}
