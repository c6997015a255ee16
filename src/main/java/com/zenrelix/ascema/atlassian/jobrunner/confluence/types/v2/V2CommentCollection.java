/*
 * Parses the "results" array of a JSON response into V2Comment entries in array order, passing the
 * stored host to each so their web UI links come out absolute.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class V2CommentCollection extends BaseCollection<V2CommentCollection> implements Serializable
{
  private static final long serialVersionUID = 42L;

  private final List<V2Comment> results = new ArrayList<>();
  private final String host; // For resolving 'webui' URLs

  public V2CommentCollection(String host, JSONObject obj)
  {
    super(obj);
    this.host = host;
    JSONArray arr = obj.getJSONArray("results");
    for (int i = 0; i < arr.length(); i++) {
      this.results.add(new V2Comment(host, arr.getJSONObject(i)));
    }
  }

  /**
   * Carries this collection's host into the new collection, so results built from a later JSON
   * object resolve links the same way.
   */
  @Override
  public V2CommentCollection create(JSONObject obj)
  {
    return new V2CommentCollection(this.host, obj);
  }

  public List<V2Comment> getResults()
  {
    return this.results;
  }
}
