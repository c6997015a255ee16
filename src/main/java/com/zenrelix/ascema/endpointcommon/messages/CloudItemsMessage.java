/*
 * Carries property maps for cloud items from one device, together with the platform type they
 * belong to, tagged CLOUD_ITEMS. Each list entry maps string keys to string values.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class CloudItemsMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Filled from the JSON field "properties" through the creator parameter props. The list is
    * stored by reference, so changes the caller makes to it later show through getProperties.
    */
   private final List<Map<String, String>> properties;
   private final CloudItemType platformType;
   
   @JsonCreator 
   public CloudItemsMessage(@JsonProperty("deviceId") String deviceId, 
           @JsonProperty("platformType") CloudItemType platformType, @JsonProperty("properties") List<Map<String, String>> props)
   {
      super(deviceId, MessageType.CLOUD_ITEMS);
      properties = props;
      this.platformType = platformType;
   }

   public List<Map<String, String>> getProperties()
   {
      return properties;
   }   

   public CloudItemType getPlatformType()
   {
      return platformType;
   }      
}
