/*
 * Parses a paged restrictions response, keeping each result's inner restrictions object as a
 * ContentRestrictions, along with the required restrictionsHash string and the raw JSON. The raw
 * JSON is transient and travels through serialization as a string.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentRestrictionCollection extends BaseCollection<ContentRestrictionCollection> implements Serializable {
    private static final long serialVersionUID = 42L;
    private final List<ContentRestrictions> results = new ArrayList<>();
    private final String restrictionsHash;
    private transient JSONObject asJson;

    public ContentRestrictionCollection(JSONObject obj) {
        super(obj);
        this.asJson = obj;
        // Results without a restrictions object are skipped, so three results where one lacks it
        // give a list of two.
        JSONArray arr = obj.getJSONArray("results");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject top = arr.getJSONObject(i);
            JSONObject restrictions = top.optJSONObject("restrictions");
            if (restrictions != null) {
                this.results.add(new ContentRestrictions(restrictions));
            }
        }
        // Read after the results, so a missing restrictionsHash throws JSONException even when the
        // results parsed.
        this.restrictionsHash = obj.getString("restrictionsHash");
    }

    @Override
    public ContentRestrictionCollection create(JSONObject obj) {
        return new ContentRestrictionCollection(obj);
    }

    public List<ContentRestrictions> getResults() {
        return this.results;
    }

    public String getRestrictionsHash() {
        return this.restrictionsHash;
    }

    public JSONObject getAsJson() {
        return this.asJson;
    }

    /**
     * Writes the raw JSON as a string after the default fields, and readObject reads them back in
     * that order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(this.asJson.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.asJson = new JSONObject((String) in.readObject());
    }
}
