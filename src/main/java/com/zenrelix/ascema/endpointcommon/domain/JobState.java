/*
 * Lifecycle states of a job, with predicates that group them for callers.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public enum JobState 
{
    NOT_STARTED,
    RUNNING, 
    CANCELLED,
    DONE, 
    FAILED,
    NOT_AVAILABLE,
    PAUSED,
    RESUMING, 
    LOST_CLOUD_CONNECTION,
    PAUSED_QUIET_TIME;
    
    public boolean ranToCompletion() 
    {
        return this.equals( JobState.DONE );
    }

    /**
     * The terminal states are DONE, FAILED and CANCELLED. NOT_AVAILABLE, PAUSED and every other
     * state count as not finished.
     */
    public boolean isFinished() 
    {
        return this.equals( JobState.DONE ) ||
               this.equals( JobState.FAILED ) ||
               this.equals( JobState.CANCELLED );
    }

    /**
     * Adds NOT_AVAILABLE to the terminal set. For example, FAILED and NOT_AVAILABLE give true,
     * while RUNNING and PAUSED give false.
     */
    public boolean isFinishedOrUnavailable() 
    {
        return isFinished() || this.equals( NOT_AVAILABLE );
    }

    public boolean isUnavailable() 
    {
        return this.equals( NOT_AVAILABLE );
    }

    public boolean isRunning() 
    {
        return this.equals( JobState.RUNNING );
    }
    
    /**
     * Both PAUSED and PAUSED_QUIET_TIME count as paused; RESUMING does not.
     */
    public boolean isPaused() 
    {
        return this.equals( JobState.PAUSED ) ||
               this.equals( JobState.PAUSED_QUIET_TIME );
    }

    public boolean isNotStarted() 
    {
        return this.equals( JobState.NOT_STARTED );
    }    
    
    public boolean isCancelled() 
    {
        return this.equals( JobState.CANCELLED ); 
    }

    public boolean isCloudConnectionLost() 
    {
        return this.equals( JobState.LOST_CLOUD_CONNECTION );
    }    

    public boolean isFailed() 
    {
        return this.equals( JobState.FAILED );
    }    
}
