/*
 * Reads the optional "user" and "group" objects of a restriction into a UserCollection and a
 * GroupCollection, storing null for an absent one and exposing each as an Optional.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class UsersAndGroupsRestrictions implements Serializable {
    
    private static final long serialVersionUID = 42L;
    
     private final UserCollection user;
     private final GroupCollection group;
     
    public UsersAndGroupsRestrictions(JSONObject obj) {
        // A present "user" or "group" object must itself have a "results" array, or its collection
        // constructor throws.
        JSONObject subObj = obj.optJSONObject("user");
        
        if (subObj != null) {
            user = new UserCollection(subObj);
        } else {
            user = null;
        }
        
        
        subObj = obj.optJSONObject("group");
        
        if (subObj != null) {
            group = new GroupCollection(subObj);
        } else {
            group = null;
        }
    }

    /**
     * Builds a new Optional on each call around the stored reference.
     */
    public Optional<UserCollection> getUser() {
        if (user == null) {
            return Optional.empty();
        } else {
            return Optional.of(user);
        }
    }

    public Optional<GroupCollection> getGroup() {
        if (group == null) {
            return Optional.empty();
        } else {
            return Optional.of(group);
        }
    }
    
}
