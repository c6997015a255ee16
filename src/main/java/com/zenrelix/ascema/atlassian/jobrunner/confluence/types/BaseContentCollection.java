/*
 * Parses one page of content results into BaseContent objects and inherits the paging fields and
 * next link from BaseCollection.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseContentCollection extends BaseCollection<BaseContentCollection> implements Serializable {
    private static final long serialVersionUID = 42L;
    private List<BaseContent> results = new ArrayList<>();

    public BaseContentCollection(JSONObject obj) {
        super(obj);
        // The results array is required: getJSONArray throws JSONException when it is missing,
        // unlike the optional paging fields.
        JSONArray arr = obj.getJSONArray("results");
        for (int i = 0; i < arr.length(); i++) {
            results.add(new BaseContent(arr.getJSONObject(i)));
        }
    }
    
    @Override
    public BaseContentCollection create(JSONObject obj) {
        return new BaseContentCollection(obj);
    }

    public List<BaseContent> getResults() {
        return results;
    }
}
