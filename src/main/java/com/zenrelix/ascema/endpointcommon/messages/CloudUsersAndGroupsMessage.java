/*
 * Carries sets of cloud users and groups from a device, along with its device type, platform
 * subtype and host name, tagged CLOUD_USERS. Two flags, read from "start" and "end", are exposed
 * as isFirstMessage and isLastMessage. Nothing here checks them against each other, so a message
 * may be both first and last, or neither.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;

import java.io.Serializable;
import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class CloudUsersAndGroupsMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   private final Set<CloudUser> users;
   private final Set<CloudGroup> groups;
   private final DeviceType deviceType;
   private final PlatformSubType subType;
   private final String hostName;
   private final boolean firstMessage;
   private final boolean lastMessage;
   
   /**
    * The JSON names differ from the field names. "devtype", "subtype", "host", "start" and "end"
    * fill deviceType, subType, hostName, firstMessage and lastMessage, and a missing "start" or
    * "end" reads as false under Jackson's default settings.
    */
   @JsonCreator
   public CloudUsersAndGroupsMessage(@JsonProperty("deviceId") String deviceId, 
      @JsonProperty("users") Set<CloudUser> uses, @JsonProperty("groups") Set<CloudGroup> groups, @JsonProperty("devtype") DeviceType devtype, @JsonProperty("subtype") PlatformSubType subtype, 
      @JsonProperty("host") String host, @JsonProperty("start") boolean start, @JsonProperty("end") boolean end)
   {
      super(deviceId, MessageType.CLOUD_USERS);
      // The users set is kept by reference, as is the groups set on the next line. Neither set is
      // copied or checked for null.
      this.users = uses;
      this.groups = groups;
      this.deviceType = devtype;  
      this.subType = subtype;
      this.hostName = host;
      this.firstMessage = start;
      this.lastMessage = end;
   }

   public Set<CloudUser> getUsers()
   {
      return users;
   }

   public Set<CloudGroup> getGroups()
   {
      return groups;
   }

   public DeviceType getDeviceType()
   {
      return deviceType;
   }

   public PlatformSubType getSubType()
   {
      return subType;
   }   


   public String getHostName()
   {
      return hostName;
   }

   /**
    * Taken from the JSON field "start".
    */
   public boolean isFirstMessage()
   {
      return firstMessage;
   }

   /**
    * Taken from the JSON field "end".
    */
   public boolean isLastMessage()
   {
      return lastMessage;
   }
}
