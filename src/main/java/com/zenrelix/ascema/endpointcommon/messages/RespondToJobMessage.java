package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Class to respond to the server that job has been executed. It just stores deviceId.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class RespondToJobMessage extends MessageBase implements Serializable {
    /**
     * Bump this whenever the serialized form changes, or old Java-serialized copies will fail to
     * read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Jackson builds the message through this constructor, so the JSON property must be named
     * deviceId.
     */
    @JsonCreator
    public RespondToJobMessage(@JsonProperty("deviceId") String deviceId) {
        super(deviceId, MessageType.JOB_RESULTS);
    }
}
