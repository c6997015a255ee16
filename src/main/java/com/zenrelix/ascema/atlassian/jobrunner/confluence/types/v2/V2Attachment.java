/*
 * Wraps one attachment record from a JSON response as a serializable value. The constructor copies
 * each field once, and the getters expose it. Text fields read with optString become empty strings
 * when absent. The web UI link is made absolute from the supplied host, and a nested version
 * object is parsed into V2InlineVersion only when present.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import java.io.Serializable;

import org.json.JSONObject;

public class V2Attachment implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final String id;
  private final String status;
  private final String title;
  private final String pageId;
  private final String blogPostId;
  private final String comment;
  private final String fileId;
  private final String webuiLink;
  private final String downloadLink;
  private final String createdAt;
  /**
   * Stays null when the JSON has no "version" object.
   */
  private V2InlineVersion version;

  public V2Attachment(String host, JSONObject obj)
  {
    this.id = obj.optString("id");
    this.status = obj.optString("status");
    this.title = obj.optString("title");
    this.pageId = obj.optString("pageId");
    this.blogPostId = obj.optString("blogPostId");
    this.comment = obj.optString("comment");
    this.fileId = obj.optString("fileId");
    // Prefixes the host and "/wiki", so host "H" with webuiLink "/spaces/S/pages/1" gives
    // "H/wiki/spaces/S/pages/1"; downloadLink below is kept exactly as received.
    this.webuiLink = host + "/wiki" + obj.optString("webuiLink");
    this.downloadLink = obj.optString("downloadLink");
    this.createdAt = obj.optString("createdAt");

    JSONObject so = obj.optJSONObject("version");
    if (so != null) {
      this.version = new V2InlineVersion(so);
    }
  }

  public String getId()
  {
    return this.id;
  }

  public String getStatus()
  {
    return this.status;
  }

  public String getTitle()
  {
    return this.title;
  }

  public String getPageId()
  {
    return this.pageId;
  }

  public V2InlineVersion getVersion()
  {
    return this.version;
  }

  public String getBlogPostId()
  {
    return this.blogPostId;
  }

  public String getComment()
  {
    return this.comment;
  }

  public String getFileId()
  {
    return this.fileId;
  }

  public String getWebuiLink()
  {
    return this.webuiLink;
  }

  public String getDownloadLink()
  {
    return this.downloadLink;
  }

  public String getCreatedAt()
  {
    return this.createdAt;
  }
}
