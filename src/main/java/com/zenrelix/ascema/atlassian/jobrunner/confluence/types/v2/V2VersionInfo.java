/*
 * Reads one version record: message, creation time, author and the required number, plus title, id
 * and body from whichever content object is nested in it.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import java.io.Serializable;

import org.json.JSONObject;

public class V2VersionInfo implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final String createdAt;
  private final String message;
  private final int number;
  private final String authorId;
  private String title;
  private String id;
  private String body;

  public V2VersionInfo(JSONObject obj)
  {
    this.message = obj.optString("message");
    this.number = obj.getInt("number");
    this.createdAt = obj.optString("createdAt");
    this.authorId = obj.optString("authorId");
    // Checks "blogpost" first, then "page", then "attachment", and uses the first one present; a
    // record holding both a page and an attachment takes the page's fields.
    JSONObject inter = obj.optJSONObject("blogpost");
    if (inter == null) {
      inter = obj.optJSONObject("page");
    }
    if (inter == null) {
      inter = obj.optJSONObject("attachment");
    }
    // With none of the three present, title, id and body stay null.
    if (inter != null) {
      this.title = inter.optString("title");
      this.id = inter.optString("id");
      this.body = inter.optString("body");
    }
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

  public String getTitle()
  {
    return this.title;
  }

  public String getId()
  {
    return this.id;
  }

  public String getBody()
  {
    return this.body;
  }
}
