/*
 * Root of the message classes here, holding the sending device id, the message type and a manager
 * UUID. Its "@class" type info, repeated on each subclass, lets a reader asked for MessageBase
 * build the matching subclass from the JSON.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class MessageBase implements Serializable
{
   private static final long serialVersionUID = 2030881766879100940L;  
   
   /**
    * The constant string "TYPE", declared for use by code that reads this class.
    */
   public static final String MSG_TYPE = "TYPE";
   
   private final String deviceId;
   private final MessageType type;
   /**
    * Left out of the creator, it starts as an empty string and changes only through
    * setManagerUUID. Jackson also calls that setter when the JSON carries "managerUUID".
    */
   private String managerUUID;
   
   @JsonCreator
   public MessageBase(@JsonProperty("deviceId") String deviceId, @JsonProperty("type") MessageType type)
   {
      this.deviceId = deviceId;
      this.type = type;
      this.managerUUID = "";
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public MessageType getType()
   {
      return type;
   }

   public String getManagerUUID()
   {
      return managerUUID;
   }

   public void setManagerUUID(String managerUUID)
   {
      this.managerUUID = managerUUID;
   }
   
}
