/*
 * Server notification of type OPEN_FILE carrying a file path and a link. The typed constructor
 * sets both with the type and a fresh message id; with no setters, Jackson fills filepath and link
 * directly through their @JsonProperty fields after the no-argument constructor.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class OpenFileServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String filepath;

    @JsonProperty
    private String link;

    public OpenFileServerMessage(){}

    public OpenFileServerMessage(String filepath, String link) {
        super(NotificationType.OPEN_FILE);
        this.filepath = filepath;
        this.link = link;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getLink() {
        return link;
    }
}
