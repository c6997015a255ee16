/*
 * Holds a user's account id, full name and email from JSON; each absent key becomes an empty
 * string rather than an error.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

public class UserProfile implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String userAccountId;
    private final String fullName;
    private final String email;

    public UserProfile(JSONObject obj) {
        // No key is required, so an empty object yields a profile with three empty strings.
        this.userAccountId = obj.optString("userAccountId");
        this.fullName = obj.optString("fullName");
        this.email = obj.optString("email");
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

}
