/*
 * Carries a device's log text to the server as an immutable message. Jackson builds it through the
 * annotated constructor, binding the "log" and "deviceId" properties by name, and the base
 * receives deviceId with the fixed SEND_LOG type.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Client sends a log in this message to the server
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class SendLogMessage extends MessageBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String log;

    @JsonCreator
    public SendLogMessage(@JsonProperty("log") String log,
                          @JsonProperty("deviceId") String deviceId) {
        super(deviceId, MessageType.SEND_LOG);
        // Stored as given, so a missing "log" property makes getLog return null.
        this.log = log;
    }

    public String getLog() {
        return log;
    }
}
