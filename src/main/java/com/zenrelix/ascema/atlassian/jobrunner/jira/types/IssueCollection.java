package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of a JQL search. Cloud pages with "nextPageToken" (absent on the last page); on-prem
 * with "startAt", "maxResults" and "total".
 */
public class IssueCollection {

    private final List<Issue> issues = new ArrayList<>();
    private final String nextPageToken;
    private final int startAt;
    private final int total;

    public IssueCollection(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("issues");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                issues.add(new Issue(arr.getJSONObject(i)));
            }
        }
        // An empty token marks the last cloud page.
        this.nextPageToken = obj.optString("nextPageToken", "");
        this.startAt = obj.optInt("startAt", 0);
        // When startAt or total is missing, it counts as 0, so hasMoreByCount is false.
        this.total = obj.optInt("total", 0);
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    /**
     * Index of the first issue of the next on-prem page.
     */
    public int getNextStart() {
        // For example, startAt 50 with 50 issues on the page gives 100.
        return startAt + issues.size();
    }

    /**
     * True while an on-prem search has issues beyond this page.
     */
    public boolean hasMoreByCount() {
        // An empty page stops paging even when total is larger. Otherwise the same startAt would
        // be asked for again.
        return !issues.isEmpty() && getNextStart() < total;
    }
}
