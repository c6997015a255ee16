/*
 * Carries only a device id under type PING. Jackson rebuilds it from "deviceId", with the type
 * fixed by the constructor.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class PingMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;

   @JsonCreator
   public PingMessage(@JsonProperty("deviceId") String deviceId)
   {
      super(deviceId, MessageType.PING);
   }
}
