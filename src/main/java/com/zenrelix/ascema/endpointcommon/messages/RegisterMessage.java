/*
 * Carries a device id and that device's details under type REGISTER. Jackson builds it from the
 * "deviceId" and "details" fields.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.DeviceDetails;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class RegisterMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Held by reference as passed in. It is null when the JSON lacks "details".
    */
   private final DeviceDetails details;

   @JsonCreator
   public RegisterMessage(@JsonProperty("deviceId") String deviceId, @JsonProperty("details") DeviceDetails details)
   {
      super(deviceId, MessageType.REGISTER);
      this.details = details;
   }

   public DeviceDetails getDetails()
   {
      return details;
   }   
   
}
