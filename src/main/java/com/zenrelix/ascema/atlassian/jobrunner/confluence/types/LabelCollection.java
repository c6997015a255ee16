/*
 * Turns a paged JSON result into a list of Label, one per element of its required "results" array,
 * keeping array order.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LabelCollection extends BaseCollection<LabelCollection> implements Serializable {
    
    private static final long serialVersionUID = 42L;
    
    private List<Label> results = new ArrayList<>();
    

    public LabelCollection(JSONObject obj) {
        super(obj);
        
        // getJSONArray throws a JSONException if "results" is missing or not an array; an empty
        // array yields an empty list.
        final JSONArray  arr = obj.getJSONArray("results");
        
        for (int i = 0; i < arr.length(); i++) {
            results.add(new Label(arr.getJSONObject(i)));
        }
    }

    @Override
    public LabelCollection create(JSONObject obj) {
        return new LabelCollection(obj);
    }

    public List<Label> getResults() {
        return results;
    }
    
}
