package com.zenrelix.ascema.core.jobrunner.pauseresume;

import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;

/**
 * Keeps the progress of searches so a paused or interrupted search can resume where it stopped.
 */
public interface ISearchStateManager {

    /**
     * The saved state of the job's search, or a new one when there is none.
     */
    SearchState getState(IEndpointClientFac con, Job job);

    /**
     * The search finished: its state is no longer kept.
     */
    void done(String taskInstanceId);

    /**
     * The search was cancelled: its state is no longer kept.
     */
    void removeCanceled(String taskInstanceId);

    /**
     * Writes every kept state to disk.
     */
    void save();
}
