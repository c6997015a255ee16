/*
 * Parses one page or blog post from JSON, keeping both the extracted fields and the source
 * JSONObject. Unlike the attachment and comment types, it stores the web UI path as received. It
 * adds the host and "/wiki" only when getWebUI is called, which lets guessLocation work on the
 * bare path. The source JSON is transient, and writeObject and readObject carry it through Java
 * serialization as a string.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.LabelCollection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

// Used for both pages and blog posts
public class V2PageOrBlog implements Serializable
{
  private static final long serialVersionUID = 42L;

  /**
   * Skipped by default serialization; writeObject and readObject move it as its JSON text.
   */
  private transient JSONObject obj; // Keep the original JSON
  private final String id;
  private final String status;
  private final String title;
  private final String spaceId;
  private final String parentId;
  private final String authorId;
  private final String ownerId;
  private final String createdAt;
  private V2InlineVersion version;
  /**
   * Holds the raw path from _links.webui, or "" when there is no "_links" object.
   */
  private String webUI = "";
  /**
   * Null when body.storage is absent, which getBodyText turns into an empty Optional.
   */
  private String bodyText;
  private final String host;
  /**
   * Null when the JSON has no "labels" object.
   */
  private LabelCollection labels;

  public V2PageOrBlog(String host, JSONObject obj)
  {
    this.host = host;
    this.obj = obj;
    this.id = obj.optString("id");
    this.status = obj.optString("status");
    this.title = obj.optString("title");
    this.parentId = obj.optString("parentId");
    this.spaceId = obj.optString("spaceId");
    this.authorId = obj.optString("authorId");
    this.ownerId = obj.optString("ownerId");
    this.createdAt = obj.optString("createdAt");
    JSONObject so = obj.optJSONObject("version");
    if (so != null) {
      this.version = new V2InlineVersion(so);
    }
    JSONObject links = obj.optJSONObject("_links");
    if (links != null) {
      String str = links.optString("webui");
      if (str != null) {
        this.webUI = str;
      }
    }
    JSONObject body = obj.optJSONObject("body");
    if (body != null) {
      JSONObject storage = body.optJSONObject("storage");
      if (storage != null) {
        String text = storage.optString("value");
        if (text != null) {
          this.bodyText = text;
        }
      }
    }
    JSONObject labelsObj = obj.optJSONObject("labels");
    if (labelsObj != null) {
      this.labels = new LabelCollection(labelsObj);
    }
  }

  public JSONObject getObj()
  {
    return this.obj;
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

  public String getSpaceId()
  {
    return this.spaceId;
  }

  public String getParentId()
  {
    return this.parentId;
  }

  public String getAuthorId()
  {
    return this.authorId;
  }

  public String getOwnerId()
  {
    return this.ownerId;
  }

  public String getCreatedAt()
  {
    return this.createdAt;
  }

  public V2InlineVersion getVersion()
  {
    return this.version;
  }

  public String getWebUI()
  {
    return this.host + "/wiki" + this.webUI;
  }

  // Web UI path without "/spaces" and without its last segment
  public String guessLocation()
  {
    String ret = webUI.replace("/spaces", "");
    int index = ret.lastIndexOf("/");
    if (index > 0) {
      ret = ret.substring(0, index);
    }
    return ret;
  }

  public Optional<String> getBodyText()
  {
    return this.bodyText == null ? Optional.empty() : Optional.of(this.bodyText);
  }

  public LabelCollection getLabels()
  {
    return this.labels;
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
    // Written after the default fields, so readObject must read it at the same position; null is
    // written when there is no JSON.
    out.writeObject(this.obj == null ? null : this.obj.toString());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    String json = (String) in.readObject();
    this.obj = json == null ? null : new JSONObject(json);
  }
}
