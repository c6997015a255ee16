package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import org.json.JSONObject;

/**
 * A comment as listed on an issue; its self link fetches the full comment.
 */
public class JiraComment {

    private final String id;
    private final String self;

    public JiraComment(JSONObject obj) {
        this.id = obj.optString("id");
        // Only id and self are kept. The text comes from JiraFullComment, fetched through self.
        this.self = obj.optString("self");
    }

    public String getId() {
        return id;
    }

    public String getSelf() {
        return self;
    }
}
