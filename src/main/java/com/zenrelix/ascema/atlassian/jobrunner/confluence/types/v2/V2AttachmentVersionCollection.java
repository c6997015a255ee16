/*
 * Turns the "results" array of a JSON response into V2AttachmentVersion entries, one per element
 * and in array order. create builds a fresh collection of the same type from another JSON object,
 * and no host is kept because these entries hold no links.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class V2AttachmentVersionCollection extends BaseCollection<V2AttachmentVersionCollection>
  implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final List<V2AttachmentVersion> results = new ArrayList<>();

  public V2AttachmentVersionCollection(JSONObject obj)
  {
    super(obj);
    // A missing "results" array makes getJSONArray throw.
    JSONArray arr = obj.getJSONArray("results");
    for (int i = 0; i < arr.length(); i++) {
      this.results.add(new V2AttachmentVersion(arr.getJSONObject(i)));
    }
  }

  @Override
  public V2AttachmentVersionCollection create(JSONObject obj)
  {
    return new V2AttachmentVersionCollection(obj);
  }

  public List<V2AttachmentVersion> getResults()
  {
    return this.results;
  }
}
