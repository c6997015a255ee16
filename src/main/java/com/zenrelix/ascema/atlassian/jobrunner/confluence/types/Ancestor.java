/*
 * Holds the id and title of one ancestor entry read from content JSON.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One entry of a content's "ancestors" array.
 */
public class Ancestor implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String id;
    private final String title;

    public Ancestor(JSONObject obj) {
        // optString returns an empty string when a key is missing, so id and title are never null.
        this.id = obj.optString("id");
        this.title = obj.optString("title");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
