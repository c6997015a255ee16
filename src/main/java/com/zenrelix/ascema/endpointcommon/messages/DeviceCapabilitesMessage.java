/*
 * Reports a device's capabilities as sync folders, a database driver string, or both, tagged
 * UPDATE_DEVICE_CAPABILITES. Each of the two single-value constructors leaves the other field
 * null. hasSyncFolders and hasDbDrivers test for that null to tell which part a message carries.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.io.Serializable;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property="@class")
public class DeviceCapabilitesMessage extends MessageBase implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   private final List<SyncFolder> syncFolders;
   private final String dbDrivers;
   
   /**
    * Builds a sync-folder-only message, so hasDbDrivers returns false.
    */
   public DeviceCapabilitesMessage(String deviceId, List<SyncFolder> syncFolders)
   {
     super(deviceId, MessageType.UPDATE_DEVICE_CAPABILITES);
     this.dbDrivers = null;
     this.syncFolders = syncFolders;
   }

   /**
    * Builds a driver-only message, so hasSyncFolders returns false.
    */
   public DeviceCapabilitesMessage(String deviceId, String dbDrivers)
   {
     super(deviceId, MessageType.UPDATE_DEVICE_CAPABILITES);
     this.dbDrivers = dbDrivers;
     this.syncFolders = null;
   }
   
   /**
    * Jackson builds the message through this three-argument constructor only. A JSON message
    * without "syncFolders" or "dbDrivers" leaves that field null, which the has methods then
    * report as absent.
    */
   @JsonCreator
   public DeviceCapabilitesMessage(@JsonProperty("deviceId") String deviceId, @JsonProperty("syncFolders") List<SyncFolder> syncFolders, @JsonProperty("dbDrivers") String dbDrivers)
   {
      super(deviceId, MessageType.UPDATE_DEVICE_CAPABILITES);
      this.dbDrivers = dbDrivers;
      this.syncFolders = syncFolders;
   }

   public List<SyncFolder> getSyncFolders()
   {
      return syncFolders;
   }

   public String getDbDrivers()
   {
      return dbDrivers;
   }   
  
  /**
   * An empty driver string still counts as present, because only null is treated as absent.
   */
  public boolean hasDbDrivers()
  {
    return (dbDrivers != null);
  }
  
  public boolean hasSyncFolders()
  {
    return (syncFolders != null);
  }
}
