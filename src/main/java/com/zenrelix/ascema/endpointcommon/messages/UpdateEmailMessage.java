/*
 * Immutable message that carries a new email address for a device to the server: Jackson binds the
 * "email" and "deviceId" properties through the annotated constructor, the base gets deviceId with
 * the fixed UPDATE_EMAIL type, and getEmail returns the address exactly as received.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/*
	* updates the email on the server
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class UpdateEmailMessage extends MessageBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String email;

    @JsonCreator
    public UpdateEmailMessage(@JsonProperty("email") String email,
                              @JsonProperty("deviceId") String deviceId) {
        super(deviceId, MessageType.UPDATE_EMAIL);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
