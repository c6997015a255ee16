/*
 * Holds the slug and display name read from one workspace JSON object.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Bitbucket Cloud workspace.
 */
public class Workspace implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String slug;
    private final String name;

    public Workspace(JSONObject obj) {
        // optString returns an empty string when the key is missing, so neither field is ever
        // null.
        this.slug = obj.optString("slug");
        this.name = obj.optString("name");
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }
}
