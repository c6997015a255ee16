/*
 * Event carrying only the id of the job to cancel.
 */
package com.zenrelix.ascema.core.events;

public class CancelJobEvent {
    
    private final String jobId;

    public CancelJobEvent(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

}
