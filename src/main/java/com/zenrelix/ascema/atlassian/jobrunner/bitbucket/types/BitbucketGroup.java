/*
 * Reads a group name and an optional permission, from either a bare group object or a permission
 * entry that wraps the group.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A group, or a group permission entry ({"group":{"name":..},"permission":..}).
 */
public class BitbucketGroup implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String name;
    private final String permission;

    public BitbucketGroup(JSONObject obj) {
        // A nested "group" object means a permission entry, so the name is read from inside it.
        JSONObject group = obj.optJSONObject("group");
        this.name = group != null ? group.optString("name") : obj.optString("name");
        // Unlike the name, which defaults to "", the permission is null when absent.
        this.permission = obj.optString("permission", null);
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }
}
