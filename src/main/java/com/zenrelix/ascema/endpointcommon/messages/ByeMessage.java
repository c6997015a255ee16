/*
 * Carries only a device id under type BYE. Jackson rebuilds it from "deviceId" and the "@class"
 * name, while the constructor fixes the type.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class ByeMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   @JsonCreator
   public ByeMessage(@JsonProperty("deviceId") String deviceId)
   {
      super(deviceId, MessageType.BYE);
   }
}
