/*
 * Event asking for a job to pause, with the forQuiet argument stored as the quiet-time flag.
 */
package com.zenrelix.ascema.core.events;

public class PauseJobEvent {
    
    private final String jobId;
    private final boolean forQuietTime;

    public PauseJobEvent(String jobId, boolean forQuiet) {
        this.jobId = jobId;
        this.forQuietTime = forQuiet;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isForQuietTime() {
        return forQuietTime;
    }
    
    

    

}
