/*
 * Event pairing a job list with server UI details; both references are kept as given and returned
 * by their getters.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;

import java.util.List;

/**
 * Send to the UI with up to date job status.
 *
 */
public class JobsAvailableEvent {
    
    private final List<Job> jobs; 
    private final ServerUIDetails uidetails;
    
    public JobsAvailableEvent(List<Job> jobs, ServerUIDetails uidetails) {        
        this.jobs = jobs;
        this.uidetails = uidetails;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public ServerUIDetails getUidetails() {
        return uidetails;
    }            
    
    
}
