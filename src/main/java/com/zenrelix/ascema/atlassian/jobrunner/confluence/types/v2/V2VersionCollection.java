/*
 * Parses the "results" array of a JSON response into V2VersionInfo entries in array order, and a
 * missing "results" array makes getJSONArray throw. create builds a new collection of the same
 * type from another JSON object, and no host is kept since version entries hold no links.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class V2VersionCollection extends BaseCollection<V2VersionCollection> implements Serializable
{
  private static final long serialVersionUID = 42L;

  private List<V2VersionInfo> results = new ArrayList<>();

  public V2VersionCollection(JSONObject obj)
  {
    super(obj);
    JSONArray arr = obj.getJSONArray("results");
    for (int i = 0; i < arr.length(); i++) {
      this.results.add(new V2VersionInfo(arr.getJSONObject(i)));
    }
  }

  @Override
  public V2VersionCollection create(JSONObject obj)
  {
    return new V2VersionCollection(obj);
  }

  public List<V2VersionInfo> getResults()
  {
    return this.results;
  }
}
