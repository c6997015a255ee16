/*
 * Carries a device's live agent diagnostics as a message of type AGENT_DIAGNOSTIC_DATA. Jackson
 * builds it from the "deviceId" and "data" fields through the annotated constructor. The "@class"
 * property picks this class when the JSON is read as MessageBase.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.AgentDiagnosticsLiveData;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class AgentDiagnosticDataMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
  
   /**
    * Held exactly as passed in, with no null check, and returned unchanged by getData.
    */
   private final AgentDiagnosticsLiveData data;
   @JsonCreator
   public AgentDiagnosticDataMessage(@JsonProperty("deviceId") String deviceId, @JsonProperty("data") AgentDiagnosticsLiveData data)
   {
      super(deviceId, MessageType.AGENT_DIAGNOSTIC_DATA);
      this.data = data;
   }

   public AgentDiagnosticsLiveData getData()
   {
      return data;
   }   
}
