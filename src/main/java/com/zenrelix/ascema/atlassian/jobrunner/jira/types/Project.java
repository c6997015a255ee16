/*
 * Wraps one project JSON object, reading every field once in the constructor: missing string keys
 * become empty strings and a missing isPrivate becomes false. The lead stays as raw JSON and
 * becomes a JiraUser only when asked for. toEndpointCommonFormat copies the stored values, plus
 * the hostname the caller passes in, into a JiraProject.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;

import java.util.Optional;

import org.json.JSONObject;

/**
 * A Jira project from the project endpoints or from an issue's project field (which has no lead).
 */
public class Project {

    private final String id;
    private final String key;
    private final String name;
    private final String projectTypeKey;
    private final boolean isPrivate;
    /**
     * Null when the object has no "lead" object; getLead turns that into an empty Optional.
     */
    private final JSONObject lead;

    public Project(JSONObject obj) {
        this.id = obj.optString("id");
        this.key = obj.optString("key");
        this.name = obj.optString("name");
        this.projectTypeKey = obj.optString("projectTypeKey");
        this.isPrivate = obj.optBoolean("isPrivate", false);
        this.lead = obj.optJSONObject("lead");
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Optional<JiraUser> getLead() {
        if (lead == null) {
            return Optional.empty();
        }
        // A new JiraUser is built on each call.
        return Optional.of(new JiraUser(lead));
    }

    public JiraProject toEndpointCommonFormat(String hostname) {
        return new JiraProject(id, key, name, projectTypeKey, isPrivate, hostname);
    }
}
