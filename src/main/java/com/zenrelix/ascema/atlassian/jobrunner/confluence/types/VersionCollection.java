/*
 * Turns a paged JSON result into a list of Version in the order of its required "results" array.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionCollection extends BaseCollection<VersionCollection> implements Serializable {
    
    private static final long serialVersionUID = 42L;
    
    private List<Version> results = new ArrayList<>();

    public VersionCollection(JSONObject obj) {
        super(obj);
        
        final JSONArray arr = obj.getJSONArray("results");
        
        for (int i = 0; i < arr.length(); i++) {
            // Each element must have by, when and number, so one incomplete version throws and no
            // collection is built.
            results.add(new Version(arr.getJSONObject(i)));
        }
    }

    @Override
    public VersionCollection create(JSONObject obj) {
        return new VersionCollection(obj);
    }

    public List<Version> getResults() {
        return results;
    }
    
}
