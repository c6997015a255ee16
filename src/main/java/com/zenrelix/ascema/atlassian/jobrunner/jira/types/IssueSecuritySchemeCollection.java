/*
 * Parses the issueSecuritySchemes array of a JSON response into IssueSecurityScheme objects. The
 * no-argument constructor, and a response without that array, both give an empty list. getSchemes
 * returns the internal list itself, not a copy.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The issue security schemes of a Jira server; empty when made with no JSON.
 */
public class IssueSecuritySchemeCollection {

    private final List<IssueSecurityScheme> schemes = new ArrayList<>();

    public IssueSecuritySchemeCollection() {
    }

    public IssueSecuritySchemeCollection(JSONObject obj) {
        JSONArray arr = obj.optJSONArray("issueSecuritySchemes");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                schemes.add(new IssueSecurityScheme(arr.getJSONObject(i)));
            }
        }
    }

    public List<IssueSecurityScheme> getSchemes() {
        return schemes;
    }
}
