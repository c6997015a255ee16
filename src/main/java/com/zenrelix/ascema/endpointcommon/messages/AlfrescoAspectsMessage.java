/*
 * Carries the aspect tree reported by a device for one host, tagged ASPECTS. Jackson rebuilds it
 * from the "host", "deviceId" and "aspects" fields and writes it back through the getters, whose
 * names match those fields.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.alfresco.AspectTree;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class AlfrescoAspectsMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Unlike host, this field is not final, but nothing here reassigns it after construction.
    */
   private AspectTree aspects;
   private final String host;
   
   @JsonCreator
   public AlfrescoAspectsMessage(@JsonProperty("host") String host, @JsonProperty("deviceId") String deviceId, @JsonProperty("aspects") AspectTree aspects)
   {
      super(deviceId, MessageType.ASPECTS);
      this.aspects = aspects;
      this.host = host;
   }

   public AspectTree getAspects()
   {
      return aspects;
   }

   public String getHost()
   {
      return host;
   }   
}
