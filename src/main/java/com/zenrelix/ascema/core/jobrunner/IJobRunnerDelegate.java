package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.JobState;

/**
 * Delegate to start and stop the Cloud, Search etc.
 *
 */
public interface IJobRunnerDelegate {

    /**
     * Stops the job for the given reason; message carries detail such as why a connection was
     * lost.
     */
    public void stopJob(StopReason reason, String message);

    public JobState getState();

    /**
     * Notify that the job has started.
     */
    public void notifyStart();
    
}
