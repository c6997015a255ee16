/*
 * Carries only a device id under type GET_EMAIL. Jackson rebuilds it from "deviceId", and the
 * "@class" property selects this class.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class GetEmailMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
      
   @JsonCreator
   public GetEmailMessage(@JsonProperty("deviceId") String deviceId)
   {
      super(deviceId, MessageType.GET_EMAIL);
   }   
}
