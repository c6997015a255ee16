/*
 * Records the outcome of one connection attempt: the credentials and host that were tried, a
 * boolean result with its reason text, the platform subtype, and whether the target is a database.
 * Values are set only through the constructors and read through getters, and toString prints every
 * field.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon;

import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;

import java.io.Serializable;

public class ConnectionStatus implements Serializable
{
  private static final long serialVersionUID = 1L;
  private PlatformSubType subType;
  private String statusReason;
  private boolean status;
  private String connectedHostName;
  private String credentialsDisplayName;
  private boolean isDatabase;

  /**
   * Leaves every field at its default, with null references and false flags.
   */
  public ConnectionStatus()
  {
  }

  /**
   * Takes the host as its second argument and stores it as connectedHostName; isDatabase is always
   * false here.
   */
  public ConnectionStatus(String credentialsName, String host, PlatformSubType subType, String statusReason, boolean status)
  {
    this.credentialsDisplayName = credentialsName;
    this.subType = subType;
    this.statusReason = statusReason;
    this.status = status;
    this.connectedHostName = host;
    this.isDatabase = false;
  }

  /**
   * For targets with no subtype: records PlatformSubType.NONE, and isDatabase is false.
   */
  public ConnectionStatus(String credentialsName, String host, String statusReason, boolean status)
  {
    this.credentialsDisplayName = credentialsName;
    this.subType = PlatformSubType.NONE;
    this.statusReason = statusReason;
    this.status = status;
    this.connectedHostName = host;
    this.isDatabase = false;
  }

  /**
   * Same as the constructor above, but lets the caller mark the target as a database.
   */
  public ConnectionStatus(String credentialsName, String host, String statusReason, boolean status, boolean database)
  {
    this.credentialsDisplayName = credentialsName;
    this.subType = PlatformSubType.NONE;
    this.statusReason = statusReason;
    this.status = status;
    this.connectedHostName = host;
    this.isDatabase = database;
  }

  public PlatformSubType getSubType()
  {
    return subType;
  }

  public String getStatusReason()
  {
    return statusReason;
  }

  public boolean isStatus()
  {
    return status;
  }

  public String getConnectedHostName()
  {
    return connectedHostName;
  }

  public String getCredentialsDisplayName()
  {
    return credentialsDisplayName;
  }

  public boolean isIsDatabase()
  {
    return isDatabase;
  }

  @Override
  public String toString()
  {
    return "ConnectionStatus{" + "subType=" + subType + ", statusReason=" + statusReason + ", status=" + status + ", connectedHostName=" + connectedHostName + ", credentialsDisplayName=" + credentialsDisplayName + ", isDatabase=" + isDatabase + '}';
  }

}
