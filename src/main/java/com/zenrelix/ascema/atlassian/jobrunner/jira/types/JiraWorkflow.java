/*
 * Reads a workflow entry from either the cloud or the on-prem shape into a name, a description and
 * a list of transition texts. All three are computed once, in the constructor.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workflow: cloud nests the name in "id" and lists "transitions"; on-prem has a plain "name".
 */
public class JiraWorkflow {

    private final String name;
    private final String description;
    private final List<String> transitions = new ArrayList<>();

    public JiraWorkflow(JSONObject obj) {
        JSONObject idObj = obj.optJSONObject("id");
        // When "id" is an object, its name is used; otherwise the top-level name is used, or an
        // empty string when absent.
        this.name = idObj != null ? idObj.optString("name") : obj.optString("name");
        this.description = obj.optString("description", "");
        JSONArray arr = obj.optJSONArray("transitions");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject t = arr.getJSONObject(i);
            // Name and description are joined with a space and trimmed. For example, name "Close"
            // with no description gives "Close", and a transition with neither adds nothing.
            String text = (t.optString("name", "") + " " + t.optString("description", "")).trim();
            if (!text.isEmpty()) {
                transitions.add(text);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<String> getTransitions() {
        return transitions;
    }
}
