/*
 * Turns a paged JSON result into a list of Space, one per element of the required "results" array,
 * in array order.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceCollection extends BaseCollection<SpaceCollection> implements Serializable {

    private static final long serialVersionUID = 42L;

    private List<Space> results = new ArrayList<>();

    public SpaceCollection(JSONObject obj) {
        super(obj);

        // A missing "results" key throws JSONException; an empty array leaves the list empty, not
        // null.
        final JSONArray arr = obj.getJSONArray("results");

        for (int i = 0; i < arr.length(); i++) {
            results.add(new Space(arr.getJSONObject(i)));
        }
    }

    @Override
    public SpaceCollection create(JSONObject obj) {
        return new SpaceCollection(obj);
    }

    public List<Space> getResults() {
        return results;
    }

}
