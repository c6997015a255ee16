/*
 * Copies one entry of an issue's attachment list into strings at construction, using empty strings
 * for absent keys. The author object is kept so that getAuthor builds a JiraUser from it on each
 * call.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import org.json.JSONObject;

/**
 * An issue attachment; "content" is the absolute download link.
 */
public class JiraAttachment {

    private final String id;
    private final String self;
    private final String filename;
    private final String created;
    private final String contentUrl;
    private final JSONObject author;

    public JiraAttachment(JSONObject obj) {
        this.id = obj.optString("id");
        this.self = obj.optString("self");
        this.filename = obj.optString("filename");
        this.created = obj.optString("created");
        this.contentUrl = obj.optString("content");
        // The author stays null when the key is absent; getAuthor then returns a JiraUser with
        // empty fields.
        this.author = obj.optJSONObject("author");
    }

    public String getId() {
        return id;
    }

    public String getSelf() {
        return self;
    }

    public String getFilename() {
        return filename;
    }

    public String getCreated() {
        return created;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public JiraUser getAuthor() {
        return new JiraUser(author);
    }
}
