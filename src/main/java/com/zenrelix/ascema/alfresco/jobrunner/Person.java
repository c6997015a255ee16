package com.zenrelix.ascema.alfresco.jobrunner;

import org.json.JSONObject;

/**
 * A person as the people API answers for one user name.
 */
public class Person {

    private final String username;
    private final String email;

    /**
     * optString yields "" for a missing key, so neither field is ever null.
     */
    public Person(JSONObject json) {
        this.username = json.optString("userName");
        this.email = json.optString("email");
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }
}
