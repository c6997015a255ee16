/*
 * Extends the inline version fields with the title, id and body of a nested "attachment" object.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import org.json.JSONObject;

public class V2AttachmentVersion extends V2InlineVersion
{
  private String title;
  private String id;
  private String body;

  public V2AttachmentVersion(JSONObject obj)
  {
    super(obj);
    // Without that object the three extra fields stay null, unlike the empty strings optString
    // gives for missing keys.
    JSONObject attach = obj.optJSONObject("attachment");
    if (attach != null) {
      this.title = attach.optString("title");
      this.id = attach.optString("id");
      this.body = attach.optString("body");
    }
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
