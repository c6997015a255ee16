/*
 * Server notification of type PAUSE_JOB naming a job instance and whether the pause is for quiet
 * time. The typed constructor sets both along with the type and a fresh message id; after the
 * no-argument constructor, Jackson fills instanceId and forQuietTime from the JSON, and a missing
 * flag stays false.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class PauseJobServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String instanceId;

    @JsonProperty
    private boolean forQuietTime;

    public PauseJobServerMessage() {} //required for Jackson to work

    public PauseJobServerMessage(String instanceId, boolean forQuietTime){
        super(NotificationType.PAUSE_JOB);
        this.instanceId = instanceId;
        this.forQuietTime = forQuietTime;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public boolean isForQuietTime(){
        return forQuietTime;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
