/*
 * Common base for server notifications: it holds the NotificationType and a message id, and the
 * @class property lets Jackson restore the concrete subclass. Subclasses pass their type to the
 * protected constructor, which also draws a random UUID as the id.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.UUID;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ServerNotificationBase implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    protected NotificationType type;

    @JsonProperty
    private String messageId;

    public ServerNotificationBase(){}

    protected ServerNotificationBase(NotificationType type) {
        this.type = type;
        // Each typed construction gets a new id, while the no-argument path leaves it null so that
        // the id read from JSON is kept.
        this.messageId = UUID.randomUUID().toString();
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }
}
