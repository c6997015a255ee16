/*
 * Captures the version block embedded in attachments, comments and pages: creation time, message
 * and author as strings, plus the version number.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import java.io.Serializable;

import org.json.JSONObject;

public class V2InlineVersion implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final String createdAt;
  private final String message;
  private final int number;
  private final String authorId;

  public V2InlineVersion(JSONObject obj)
  {
    this.message = obj.optString("message");
    // Unlike the other fields, number is required: getInt throws when it is missing or not
    // numeric, so the enclosing object's constructor fails as well.
    this.number = obj.getInt("number");
    this.createdAt = obj.optString("createdAt");
    this.authorId = obj.optString("authorId");
  }

  public String getCreatedAt()
  {
    return this.createdAt;
  }

  public String getMessage()
  {
    return this.message;
  }

  public int getNumber()
  {
    return this.number;
  }

  public String getAuthorId()
  {
    return this.authorId;
  }
}
