package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Lets the client know that a new classification model is available.
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ClassificationModelServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    /**
     * With no payload, the type and messageId are all this message carries.
     */
    public ClassificationModelServerMessage(){
        super(NotificationType.NEW_CLASSIFICATION_MODEL);
    }
}
