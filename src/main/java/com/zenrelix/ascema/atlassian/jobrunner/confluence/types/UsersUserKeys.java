/*
 * Reads two arrays from JSON into separate lists: "users", each element turned into a User through
 * UserGroupSpaceCache.fromJson, and "userKeys", kept as strings in order.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersUserKeys implements Serializable {

    private static final long serialVersionUID = 42L;

    private final List<User> users = new ArrayList<>();
    private final List<String> userKeys = new ArrayList<>();

    public UsersUserKeys(JSONObject obj) {
        // Both arrays are required and a missing one throws JSONException; nothing ties the two
        // lists together, and their lengths may differ.
        JSONArray arr = obj.getJSONArray("users");

        for (int i = 0; i < arr.length(); i++) {
            users.add(UserGroupSpaceCache.fromJson(arr.getJSONObject(i)));
        }

        arr = obj.getJSONArray("userKeys");

        for (int i = 0; i < arr.length(); i++) {
            userKeys.add(arr.getString(i));
        }
    }

    public List<User> getUsers() {
        return users;
    }

    public List<String> getUserKeys() {
        return userKeys;
    }

}
