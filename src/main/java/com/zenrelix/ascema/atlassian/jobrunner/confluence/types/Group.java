/*
 * Holds a group's type, name and optional id read from JSON and can rebuild a JSON object from the
 * type and name.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

public class Group implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String type;
    private final String name;
    private final String id;
    
    public Group(final JSONObject obj) {
        this.type = obj.getString("type");
        this.name = obj.getString("name");
        // optString gives an empty string when id is absent, while type and name are required and
        // throw when missing.
        this.id = obj.optString("id");
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }
    
    public String getId() {
        return this.id;
    }

    /**
     * Writes only type and name; the id is left out, so converting back and forth loses it.
     */
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        ret.put("type", this.type);
        ret.put("name", this.name);
        return ret;
    }

    @Override
    public String toString() {
        return "Group{" +
                "type=" + this.type +
                ", name=" + this.name +
                '}';
    }
}
