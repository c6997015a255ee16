/*
 * Wraps a bare JSON array, not a paged object, as a list of SpacePermission in array order.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SpacePermissionCollection implements Serializable {
    
    private static final long serialVersionUID = 42L;
    
    private final List<SpacePermission> permissions = new ArrayList<>();

    public SpacePermissionCollection(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            // Each element must be an object; getJSONObject throws JSONException otherwise.
            permissions.add(new SpacePermission(arr.getJSONObject(i)));
        }
    }

    public List<SpacePermission> getPermissions() {
        return permissions;
    }
    
}
