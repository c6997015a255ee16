/*
 * Holds one comment parsed from JSON: ids, status and title as strings, an optional
 * V2InlineVersion, the storage-format body and an absolute web UI link. Missing nested objects
 * leave version null and leave body and webUI as empty strings.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import java.io.Serializable;

import org.json.JSONObject;

public class V2Comment implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final String id;
  private final String status;
  private final String title;
  private final String pageId;
  private final String blogPostId;
  private V2InlineVersion version;
  /**
   * Filled only from body.storage.value; stays "" when either nested level is absent.
   */
  private String body = "";
  /**
   * Stays "" without a "_links" object; otherwise it is built as host + "/wiki" + the webui path,
   * so host "H" and "/spaces/S/pages/9" give "H/wiki/spaces/S/pages/9".
   */
  private String webUI = "";

  public V2Comment(String host, JSONObject obj)
  {
    this.id = obj.optString("id");
    this.status = obj.optString("status");
    this.title = obj.optString("title");
    this.pageId = obj.optString("pageId");
    this.blogPostId = obj.optString("blogPostId");
    JSONObject so = obj.optJSONObject("version");
    if (so != null) {
      this.version = new V2InlineVersion(so);
    }
    so = obj.optJSONObject("body");
    if (so != null) {
      JSONObject storage = so.optJSONObject("storage");
      if (storage != null) {
        this.body = storage.optString("value");
      }
    }
    JSONObject links = obj.optJSONObject("_links");
    if (links != null) {
      String str = links.optString("webui");
      if (str != null) {
        this.webUI = host + "/wiki" + str;
      }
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

  public String getBlogPostId()
  {
    return this.blogPostId;
  }

  public V2InlineVersion getVersion()
  {
    return this.version;
  }

  public String getBody()
  {
    return this.body;
  }

  public String getWebUI()
  {
    return this.webUI;
  }
}
