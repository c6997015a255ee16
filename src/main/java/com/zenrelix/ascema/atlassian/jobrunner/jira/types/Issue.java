/*
 * Wraps one issue object from a Jira REST response. The identity strings are copied at
 * construction; dates, creator, project, security level, attachments and comments are parsed from
 * the kept fields object each time a getter runs. getAllStrings gathers the issue's free text into
 * a map keyed by part name, preferring rendered html for the description and optionally adding
 * changelog values. A missing fields object becomes an empty one, so getters return empty strings,
 * lists or users instead of failing. renderedFields and changelog may stay null and are checked
 * where they are used.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Jira issue as returned by the search and issue endpoints of REST API v2, read with
 * fields=*all and expand=renderedFields,changelog.
 */
public class Issue {

    private final String id;
    private final String key;
    private final String self;
    private final JSONObject fields;
    private final JSONObject renderedFields;
    private final JSONObject changelog;

    public Issue(JSONObject obj) {
        // optString returns an empty string for an absent key, so id, key and self are never null.
        this.id = obj.optString("id");
        this.key = obj.optString("key");
        this.self = obj.optString("self");
        JSONObject f = obj.optJSONObject("fields");
        this.fields = f == null ? new JSONObject() : f;
        this.renderedFields = obj.optJSONObject("renderedFields");
        this.changelog = obj.optJSONObject("changelog");
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSelf() {
        return self;
    }

    public String getCreated() {
        return fields.optString("created");
    }

    public String getUpdated() {
        return fields.optString("updated");
    }

    /**
     * The creator, or the reporter when the creator field is absent.
     */
    public JiraUser getCreator() {
        // When both creator and reporter are absent, JiraUser receives null and gives a user with
        // empty fields.
        JSONObject creator = fields.optJSONObject("creator");
        if (creator == null) {
            creator = fields.optJSONObject("reporter");
        }
        return new JiraUser(creator);
    }

    public Project getProject() {
        JSONObject p = fields.optJSONObject("project");
        // A missing project field gives a Project built from an empty object rather than null.
        return new Project(p == null ? new JSONObject() : p);
    }

    public Optional<IssueSecurityLevel> getSecurityLevel() {
        JSONObject sec = fields.optJSONObject("security");
        if (sec == null) {
            return Optional.empty();
        }
        return Optional.of(new IssueSecurityLevel(sec));
    }

    public List<JiraAttachment> getAttachments() {
        List<JiraAttachment> ret = new ArrayList<>();
        // A fresh list is built on each call, and a missing attachment array gives an empty list.
        JSONArray arr = fields.optJSONArray("attachment");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                ret.add(new JiraAttachment(arr.getJSONObject(i)));
            }
        }
        return ret;
    }

    public List<JiraComment> getComments() {
        List<JiraComment> ret = new ArrayList<>();
        JSONObject comment = fields.optJSONObject("comment");
        // Comments sit under fields.comment.comments. Each JiraComment keeps only the id and self
        // link.
        JSONArray arr = comment == null ? null : comment.optJSONArray("comments");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                ret.add(new JiraComment(arr.getJSONObject(i)));
            }
        }
        return ret;
    }

    /**
     * The searchable text of the issue by part name: "summary", "description" (the rendered html
     * when the server sent it), "environment", "labels", each text custom field under its field id
     * and, when asked for, "history" (the old and new values of the changelog). Parts without text
     * are left out.
     */
    public Map<String, List<String>> getAllStrings(boolean includeHistory) {
        // LinkedHashMap keeps the order summary, description, environment, labels, then custom
        // fields in the JSON object's key order, and history last.
        Map<String, List<String>> ret = new LinkedHashMap<>();
        add(ret, "summary", fields.optString("summary", ""));
        // The rendered description wins when it is non-empty. For example, rendered "<p>x</p>" is
        // used over raw "x"; with no renderedFields the raw text is used.
        String description = renderedFields == null ? "" : renderedFields.optString("description", "");
        if (description.isEmpty()) {
            description = fields.optString("description", "");
        }
        add(ret, "description", description);
        add(ret, "environment", fields.optString("environment", ""));
        JSONArray labels = fields.optJSONArray("labels");
        if (labels != null) {
            for (int i = 0; i < labels.length(); i++) {
                // Each label is added as its own entry under the single "labels" key.
                add(ret, "labels", labels.optString(i, ""));
            }
        }
        Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Only keys starting with customfield_ are read, and only string values or strings
            // inside arrays. For example, ["a", 3, "b"] gives "a" and "b", while objects and
            // numbers are skipped.
            if (k.startsWith("customfield_")) {
                Object v = fields.opt(k);
                if (v instanceof String s) {
                    add(ret, k, s);
                } else if (v instanceof JSONArray arr) {
                    for (int i = 0; i < arr.length(); i++) {
                        if (arr.opt(i) instanceof String s) {
                            add(ret, k, s);
                        }
                    }
                }
            }
        }
        // Both the old and new value of each changed item are added. A status change from Open to
        // Done adds "Open" and "Done"; blank values are dropped.
        if (includeHistory && changelog != null) {
            JSONArray histories = changelog.optJSONArray("histories");
            if (histories != null) {
                for (int i = 0; i < histories.length(); i++) {
                    JSONArray items = histories.getJSONObject(i).optJSONArray("items");
                    for (int j = 0; items != null && j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        add(ret, "history", item.optString("fromString", ""));
                        add(ret, "history", item.optString("toString", ""));
                    }
                }
            }
        }
        return ret;
    }

    private static void add(Map<String, List<String>> map, String key, String value) {
        // Null or blank values are ignored, so a part with no text never gets a key in the map.
        if (value != null && !value.isBlank()) {
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }
}
