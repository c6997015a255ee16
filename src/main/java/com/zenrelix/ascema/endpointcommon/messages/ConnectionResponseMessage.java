/*
 * Carries one connection status for a device, tagged CONNECTION_RESPONSE. The creator takes
 * "status" before "deviceId", but Jackson matches the fields by name, not by position.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class ConnectionResponseMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Stored as given and may be null when the JSON omits "status".
    */
   private final ConnectionStatus status;
   
   @JsonCreator
   public ConnectionResponseMessage(@JsonProperty("status") ConnectionStatus status, @JsonProperty("deviceId") String deviceId)
   {
      super(deviceId, MessageType.CONNECTION_RESPONSE);
      this.status = status;
   }

   public ConnectionStatus getStatus()
   {
      return status;
   }   
}
