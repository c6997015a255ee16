/*
 * Reads one page of branches: the superclass takes the next page URL from the object, and this
 * class turns each "values" entry into a Branch. The paging code can call create to read each
 * following page into a BranchCollection.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of branches.
 */
public class BranchCollection extends BBPagination<BranchCollection> {
    private static final long serialVersionUID = 42L;

    private final List<Branch> branches = new ArrayList<>();

    public BranchCollection(JSONObject obj, String url) {
        super(obj, url);
        // The object must not be null here. A page without "values" gives an empty list and
        // getSize of 0.
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                branches.add(new Branch(arr.getJSONObject(i)));
            }
        }
    }

    @Override
    public BranchCollection create(JSONObject obj, String url) {
        return new BranchCollection(obj, url);
    }

    @Override
    public int getSize() {
        return branches.size();
    }

    public List<Branch> getBranches() {
        return branches;
    }
}
