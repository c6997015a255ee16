/*
 * Converts the "results" array of a JSON response into V2PageOrBlog entries, one per element, each
 * given the stored host so getWebUI can return an absolute URL.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class V2PageCollection extends BaseCollection<V2PageCollection> implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final List<V2PageOrBlog> results = new ArrayList<>();
  private final String host; // For resolving 'webui' URLs

  public V2PageCollection(String host, JSONObject obj)
  {
    super(obj);
    this.host = host;
    JSONArray arr = obj.getJSONArray("results");
    for (int i = 0; i < arr.length(); i++) {
      this.results.add(new V2PageOrBlog(host, arr.getJSONObject(i)));
    }
  }

  /**
   * Reuses this collection's host, so a collection built from another JSON object resolves links
   * the same way as this one.
   */
  @Override
  public V2PageCollection create(JSONObject obj)
  {
    return new V2PageCollection(this.host, obj);
  }

  public List<V2PageOrBlog> getResults()
  {
    return this.results;
  }
}
