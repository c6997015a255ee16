package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A branch from the REST API: Bitbucket Server gives "displayId" (and the ref in "id"), Bitbucket
 * Cloud gives "name".
 */
public class Branch implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String name;

    public Branch(JSONObject obj) {
        // "displayId" is the short branch name, unlike the full ref in "id".
        this.name = obj.has("displayId") ? obj.optString("displayId") : obj.optString("name");
    }

    public String getName() {
        return name;
    }
}
