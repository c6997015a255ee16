package com.zenrelix.ascema.core.events;

// client would like to get bitucket reposotories -- we fetch and pass back to UI
public class GetBitbucketReposEvent {


    
    /**
     * Carries no data; its type alone is the request.
     */
    public GetBitbucketReposEvent() {        
    }

   

   
}
