/*
 * Holds the key and name of one project read from a JSON object; either field becomes an empty
 * string when the object lacks it, and a null object fails with a NullPointerException.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A project, from Bitbucket Server or Cloud.
 */
public class BitBucketProject implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String key;
    private final String name;

    public BitBucketProject(JSONObject obj) {
        this.key = obj.optString("key");
        this.name = obj.optString("name");
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
