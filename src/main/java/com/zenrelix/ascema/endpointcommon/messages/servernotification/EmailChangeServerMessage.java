/*
 * Server notification of type EMAIL_CHANGE carrying the new email address. The typed constructor
 * sets the type, a fresh message id and the email; the no-argument constructor leaves them null
 * for Jackson, and setEmail can replace the address.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class EmailChangeServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String email;

    public EmailChangeServerMessage(){
    }

    public EmailChangeServerMessage(String email){
        super(NotificationType.EMAIL_CHANGE);
        this.email = email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
