/*
 * Carries an ok flag, a reason string and a path for one device under type ATLASSIAN_PATH. It has
 * the same shape as the Alfresco path message and differs only in the type it passes to
 * MessageBase.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class AtlassianPathMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Being primitive, it defaults to false under Jackson's default settings when the JSON lacks
    * "ok". Reason and path stay null in that case.
    */
   private final boolean ok;
   private final String reason;
   private final String path;
   
   @JsonCreator
   public AtlassianPathMessage(@JsonProperty("ok") boolean ok, @JsonProperty("reason") String reason, @JsonProperty("deviceId") String deviceId, @JsonProperty("path") String path)
   {
      super(deviceId, MessageType.ATLASSIAN_PATH);
      this.ok = ok;
      this.reason = reason;
      this.path = path;
   }

   /**
    * Serialised as "ok", matching the "ok" creator parameter.
    */
   public boolean isOk()
   {
      return ok;
   }

   public String getReason()
   {
      return reason;
   }

   public String getPath()
   {
      return path;
   }   
}
