/*
 * Server notification of type CHECK_PATH carrying one path string. The typed constructor sets the
 * type, a fresh message id and the path; the no-argument constructor leaves all three null for
 * Jackson to fill from the JSON, and setPath can replace the path later.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Message from the server requesting that the client check for the given path
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class CheckPathServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String path;

    public CheckPathServerMessage(){
    }

    public void setPath(String path) {
        this.path = path;
    }

    public CheckPathServerMessage(String path){
        super(NotificationType.CHECK_PATH);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
