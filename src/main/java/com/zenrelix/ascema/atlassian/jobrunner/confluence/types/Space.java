package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Confluence space, from the v1 "space" or the v2 "spaces" JSON. The permissions are present
 * only when they were asked for (expand=permissions, include-permissions=true).
 */
public class Space implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String id;
    private final String key;
    private final String name;
    private final String type;
    private final SpacePermissionCollection permissions;

    public Space(JSONObject obj) {
        // v1 gives a numeric id, v2 a string one; optString reads both.
        this.id = obj.optString("id");
        this.key = obj.optString("key");
        this.name = obj.optString("name");
        this.type = obj.optString("type");
        // Without the array, permissions stay null, so getPermissionsOpt tells "not asked for"
        // apart from an empty list.
        JSONArray arr = obj.optJSONArray("permissions");
        this.permissions = arr == null ? null : new SpacePermissionCollection(arr);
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

    public String getType() {
        return type;
    }

    /**
     * Empty means the permissions were not requested, not that the space has none.
     */
    public Optional<SpacePermissionCollection> getPermissionsOpt() {
        return Optional.ofNullable(permissions);
    }
}
