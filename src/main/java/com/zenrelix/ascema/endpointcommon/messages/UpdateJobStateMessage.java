/*
 * Reports that a task instance has reached a new JobState, optionally with progress, a reason and
 * an ActionResult. Jackson builds it through the annotated constructor; deviceId goes to the base
 * with the fixed UPDATE_JOB_STATE type and every other value lands in a final field. Only progress
 * is exposed as optional; reason and actionResult are returned as stored and may be null.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.io.Serializable;
import java.util.Optional;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class UpdateJobStateMessage extends MessageBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String taskInstanceId;
    private final JobState state;
    private final Progress progress;
    private final String reason;
    private final ActionResult actionResult;

    /**
     * The result is read from the all-lowercase "actionresult" key, unlike the camel-case names of
     * the other properties, so senders must use that exact spelling.
     */
    @JsonCreator
    public UpdateJobStateMessage(@JsonProperty("taskInstanceId") String taskInstanceId,
                                 @JsonProperty("state") JobState state,
                                 @JsonProperty("deviceId") String deviceId,
                                 @JsonProperty("progress") Progress progress,
                                 @JsonProperty("reason") String reason,
                                 @JsonProperty("actionresult") ActionResult actionResult){
        super(deviceId, MessageType.UPDATE_JOB_STATE);
        this.taskInstanceId = taskInstanceId;
        this.state = state;
        this.progress = progress;
        this.reason = reason;
        this.actionResult = actionResult;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public JobState getState() {
        return state;
    }

    /**
     * Empty when no progress was sent, otherwise the stored value; the same as
     * Optional.ofNullable(progress).
     */
    public Optional<Progress> getProgress() {
        if (progress == null)
            return Optional.empty();
        else
            return Optional.of(progress);
    }

    public String getReason() {
        return reason;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }
}
