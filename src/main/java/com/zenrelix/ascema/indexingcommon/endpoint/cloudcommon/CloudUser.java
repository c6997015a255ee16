/*
 * An immutable value for a user on a cloud host, holding a display name, email, id and host name.
 * Equality and hashing use only the display name and id, while sorting uses the display name
 * alone.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon;

import java.io.Serializable;
import java.util.Objects;

public class CloudUser implements Serializable, Comparable<CloudUser>
{
  private static final long serialVersionUID = 1L;

  private final String displayName;
  private final String email;
  private final String id;
  private final String hostname;

  //only call when deserializing a cloud user from
  //binary or json string
  public CloudUser()
  {
    this.displayName = "";
    this.email = "";
    this.id = "";
    this.hostname = "";
  }

  public CloudUser(String displayName, String email, String id, String host)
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

  public String getId()
  {
    return id;
  }

  public String getHostname()
  {
    return hostname;
  }

  @Override
  public int compareTo(CloudUser o)
  {
    // Sorts by display name only, case-sensitively through String.compareTo. Two users with the
    // same name but different ids compare as 0 yet are not equal, so a sorted set keeps just one
    // of them.
    return getDisplayName().compareTo(o.getDisplayName());
  }

  @Override
  public int hashCode()
  {
    int hash = 7;
    // Email and hostname are left out here and in equals, so the same name and id on two different
    // hosts count as one user.
    hash = 67 * hash + Objects.hashCode(this.displayName);
    hash = 67 * hash + Objects.hashCode(this.id);
    return hash;
  }

  public String getEmail()
  {
    return email;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final CloudUser other = (CloudUser) obj;
    if (!Objects.equals(this.displayName, other.displayName))
    {
      return false;
    }
    if (!Objects.equals(this.id, other.id))
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    return "CloudUser{" + "displayName=" + displayName + ", id=" + id + '}';
  }

}
