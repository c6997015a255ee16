package com.zenrelix.ascema.core.jobrunner;

/**
 * Reasons a job can be stopped.
 *
 */
public enum StopReason {

    CANCEL,
    PAUSE,
    /**
     * Used when the cloud or server connection drops; the job is marked unavailable, not paused.
     */
    LOST_CONNECTION,
    /**
     * Paused because it is now outside allowable quiet time.
     */
    QUIET_TIME
}
