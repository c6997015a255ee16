/*
 * Builds a list of PageWrapper objects from one JSON listing response. The constructor reads the
 * "results" array and turns each element, in order, into a wrapper through the creator callback.
 * create builds a sibling collection from another response using the same callback.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageWrapperCollection extends BaseCollection<PageWrapperCollection> implements Serializable {
    
    private static final long serialVersionUID = 42L;

    private final List<PageWrapper> results = new ArrayList<>();
    private final IPageWrapperCreator creatorCallback;
    
    public PageWrapperCollection(JSONObject obj, IPageWrapperCreator cb) {
        super(obj);
        creatorCallback = cb;
        // org.json throws JSONException here if "results" is missing or is not an array.
        JSONArray arr = obj.getJSONArray("results");
        for (int i = 0; i < arr.length(); i++) {
            results.add(creatorCallback.create(arr.getJSONObject(i)));
        }
    }
    
    @Override
    public PageWrapperCollection create(JSONObject obj) {
        return new PageWrapperCollection(obj, creatorCallback);
    }

    /**
     * Returns the internal list itself, so changes by callers affect this collection.
     */
    public List<PageWrapper> getResults() {
        return results;
    }
    
    
    
}
