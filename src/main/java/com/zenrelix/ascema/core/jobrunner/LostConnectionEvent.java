package com.zenrelix.ascema.core.jobrunner;

/**
 * Posted when a job has lost its connection to the cloud.
 *
 */
public class LostConnectionEvent {

    private final String reason;
    private final String jobId;

    /**
     * Argument order is job id, then reason, the reverse of the field order.
     */
    public LostConnectionEvent(String jobId, String reason) {
        this.reason = reason;
        this.jobId = jobId;
    }

    public String getReason() {
        return reason;
    }

    public String getJobId() {
        return jobId;
    }
}
