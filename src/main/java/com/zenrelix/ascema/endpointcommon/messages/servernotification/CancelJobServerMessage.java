/*
 * Server notification of type CANCEL_JOB naming the job instance to cancel by instanceId; the
 * typed constructor sets it, while Jackson uses the no-argument constructor and fills instanceId
 * from the JSON.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class CancelJobServerMessage extends ServerNotificationBase {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String instanceId;

    /**
     * Leaves type and messageId null until deserialization sets them.
     */
    public CancelJobServerMessage(){}

    public CancelJobServerMessage(String instanceId){
        super(NotificationType.CANCEL_JOB);
        this.instanceId = instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
