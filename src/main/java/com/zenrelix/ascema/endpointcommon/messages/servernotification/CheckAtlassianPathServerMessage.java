/*
 * Server notification of type CHECK_ATLASSIAN_PATH carrying one path string. The typed constructor
 * sets the type, a fresh message id and the path; the no-argument constructor and setPath let
 * Jackson or a caller fill it in afterwards.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class CheckAtlassianPathServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String path;

    public CheckAtlassianPathServerMessage(){}

    public void setPath(String path) {
        this.path = path;
    }

    public CheckAtlassianPathServerMessage(String path){
        super(NotificationType.CHECK_ATLASSIAN_PATH);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
