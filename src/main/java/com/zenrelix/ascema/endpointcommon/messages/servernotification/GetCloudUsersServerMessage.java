/*
 * Server notification of type GET_CLOUD_USERS carrying the DeviceType the request concerns. The
 * typed constructor stores its argument in deviceType; with no setter, Jackson writes that field
 * directly through its @JsonProperty annotation after the no-argument constructor runs.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

/**
 * Message from the server asking the client to respond with a
 * cloud user report
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class GetCloudUsersServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private DeviceType deviceType;

    public GetCloudUsersServerMessage(){
    }

    public GetCloudUsersServerMessage(DeviceType type){
        super(NotificationType.GET_CLOUD_USERS);
        this.deviceType = type;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
