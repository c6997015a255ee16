/*
 * Parses a JSON result page into a list of V2Attachment, one per element of the "results" array
 * and in array order. The host is kept so that each entry, and any collection made through create,
 * can build absolute web UI links.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class V2AttachmentCollection extends BaseCollection<V2AttachmentCollection> implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final List<V2Attachment> results = new ArrayList<>();
  private final String host;

  public V2AttachmentCollection(String host, JSONObject obj)
  {
    super(obj);
    this.host = host;
    // getJSONArray throws if "results" is missing; an empty array gives an empty list.
    JSONArray arr = obj.getJSONArray("results");
    for (int i = 0; i < arr.length(); i++) {
      this.results.add(new V2Attachment(host, arr.getJSONObject(i)));
    }
  }

  @Override
  public V2AttachmentCollection create(JSONObject obj)
  {
    return new V2AttachmentCollection(this.host, obj);
  }

  public List<V2Attachment> getResults()
  {
    return this.results;
  }
}
