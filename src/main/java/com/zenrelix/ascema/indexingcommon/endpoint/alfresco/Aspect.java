/*
 * Immutable, serializable holder of an aspect's id, display name and description, with getters
 * only.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.alfresco;

import java.io.Serializable;

/**
 * An Alfresco aspect (a CMIS secondary type): its id, display name and description.
 */
public class Aspect implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String displayName;
  private final String description;

  /**
   * The no-argument constructor sets empty strings, not nulls, so the getters of a default
   * instance never return null.
   */
  public Aspect()
  {
    this.id = "";
    this.displayName = "";
    this.description = "";
  }

  public Aspect(String id, String displayName, String description)
  {
    this.id = id;
    this.displayName = displayName;
    this.description = description;
  }

  public String getId()
  {
    return id;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getDescription()
  {
    return description;
  }
}
