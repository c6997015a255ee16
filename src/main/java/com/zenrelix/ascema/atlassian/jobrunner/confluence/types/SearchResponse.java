/*
 * Turns a paged search result into a list of BaseContent, taking each element's nested "content"
 * object rather than the element itself.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResponse extends BaseCollection<SearchResponse> implements Serializable {

    private static final long serialVersionUID = 42L;

    private List<BaseContent> results = new ArrayList<>();

    public SearchResponse(JSONObject obj) {
        super(obj);

        final JSONArray arr = obj.getJSONArray("results");

        for (int i = 0; i < arr.length(); i++) {
            // Every element must carry a "content" object; one that lacks it throws JSONException
            // and aborts the whole constructor.
            results.add(new BaseContent(arr.getJSONObject(i).getJSONObject("content")));
        }
    }

    @Override
    public SearchResponse create(JSONObject obj) {
        return new SearchResponse(obj);
    }

    public List<BaseContent> getResults() {
        return results;
    }

}
