/*
 * Carries a list of connection statuses for a device, tagged CONNECTION_RESPONSE_MULTIPLE. It
 * differs from ConnectionResponseMessage only in holding several statuses rather than one.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.ConnectionStatus;

import java.io.Serializable;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class MultipleConnectionResponseMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   /**
    * The list is stored by reference without copying. It is null when the JSON omits "statuses",
    * and an empty list is kept as empty.
    */
   private final List<ConnectionStatus> statuses;
   
   @JsonCreator
   public MultipleConnectionResponseMessage(@JsonProperty("statuses") List<ConnectionStatus> statuses, @JsonProperty("deviceId") String deviceId)
   {
      super(deviceId, MessageType.CONNECTION_RESPONSE_MULTIPLE);
      this.statuses = statuses;
   }

   public List<ConnectionStatus> getStatuses()
   {
      return statuses;
   }   
}
