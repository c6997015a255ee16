/*
 * Immutable, serializable value object for a cloud group; equality and hashing use only the
 * display name and the id.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon;

import java.io.Serializable;
import java.util.Objects;

/**
 * A group of users on a cloud platform (Google group, O365 group, Atlassian group).
 */
public class CloudGroup implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String displayName;
  private final String email;
  private final String id;
  private final String hostname;

  /**
   * A default instance holds empty strings, not nulls.
   */
  public CloudGroup()
  {
    this.displayName = "";
    this.email = "";
    this.id = "";
    this.hostname = "";
  }

  public CloudGroup(String displayName, String email, String id, String host)
  {
    this.displayName = displayName;
    this.email = email;
    this.id = id;
    this.hostname = host;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getEmail()
  {
    return email;
  }

  public String getId()
  {
    return id;
  }

  public String getHostname()
  {
    return hostname;
  }

  @Override
  public int hashCode()
  {
    // Email and hostname are left out here and in equals. Two groups with the same name and id on
    // different hosts count as equal, so a HashSet keeps only one of them.
    return Objects.hash(displayName, id);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Comparing classes exactly means an instance of a subclass is never equal to a plain
    // CloudGroup.
    if (obj == null || getClass() != obj.getClass())
    {
      return false;
    }
    final CloudGroup other = (CloudGroup) obj;
    return Objects.equals(this.displayName, other.displayName) && Objects.equals(this.id, other.id);
  }
}
