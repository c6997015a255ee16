/*
 * Holds one comment read from its own link. The id, dates, author and both raw and rendered bodies
 * are copied at construction. getAllStrings offers the text as a list of at most one entry.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A comment read from its own link with expand=renderedBody.
 */
public class JiraFullComment {

    private final String id;
    private final String body;
    private final String renderedBody;
    private final String created;
    private final String updated;
    private final JSONObject author;

    public JiraFullComment(JSONObject obj) {
        this.id = obj.optString("id");
        // Both bodies default to an empty string, so getAllStrings can test them with isEmpty and
        // needs no null checks.
        this.body = obj.optString("body", "");
        this.renderedBody = obj.optString("renderedBody", "");
        this.created = obj.optString("created");
        this.updated = obj.optString("updated");
        this.author = obj.optJSONObject("author");
    }

    public String getId() {
        return id;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public JiraUser getAuthor() {
        // A comment without an author gives a JiraUser with empty fields.
        return new JiraUser(author);
    }

    /**
     * The comment text: the rendered html when present, else the raw body; empty when neither.
     */
    public List<String> getAllStrings() {
        List<String> ret = new ArrayList<>();
        // Example: renderedBody "<p>hi</p>" with body "hi" gives ["<p>hi</p>"]; an empty rendered
        // body with body "hi" gives ["hi"].
        String text = renderedBody.isEmpty() ? body : renderedBody;
        if (!text.isEmpty()) {
            ret.add(text);
        }
        return ret;
    }
}
