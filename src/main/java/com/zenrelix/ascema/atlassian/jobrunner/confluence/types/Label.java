/*
 * Holds one label from a JSON object as four immutable strings; any of prefix, name, id or label
 * that is absent or JSON null becomes an empty string, so the getters never return null.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

public class Label implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String prefix;
    private final String name;
    private final String id;
    private final String label;

    public Label(JSONObject obj) {
        this.prefix = obj.optString("prefix", "");
        this.name = obj.optString("name", "");
        this.id = obj.optString("id", "");
        this.label = obj.optString("label", "");
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Prints fields unquoted, so an empty field shows as nothing after its equals sign.
        return "Label{" + "prefix=" + prefix + ", name=" + name + ", id=" + id + ", label=" + label + '}';
    }

}
