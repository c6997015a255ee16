/*
 * Reads one page of commits: BBPagination derives the next page URL, and this class turns each
 * "values" entry into a Commit in array order. The paging code calls create to read each later
 * page into the same type.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of commits, newest first as the REST API lists them.
 */
public class CommitCollection extends BBPagination<CommitCollection> {
    private static final long serialVersionUID = 42L;

    private final List<Commit> commits = new ArrayList<>();

    public CommitCollection(JSONObject obj, String url) {
        super(obj, url);
        // The object must not be null here. A missing "values" array leaves the page empty, so
        // getSize returns 0.
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                commits.add(new Commit(arr.getJSONObject(i)));
            }
        }
    }

    @Override
    public CommitCollection create(JSONObject obj, String url) {
        return new CommitCollection(obj, url);
    }

    @Override
    public int getSize() {
        // Counts only the commits on this page.
        return commits.size();
    }

    public List<Commit> getCommits() {
        return commits;
    }
}
