package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A commit from the REST API. Bitbucket Server gives "id", "authorTimestamp" (epoch milliseconds)
 * and an author user; Bitbucket Cloud gives "hash", "date" (ISO offset text) and an author with
 * its "raw" form and the account in "user".
 */
public class Commit implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String hash;
    private final String message;
    private final String date;
    private final BitbucketUser author;

    public Commit(JSONObject obj) {
        // "hash" takes precedence over "id" when both are present.
        this.hash = obj.has("hash") ? obj.optString("hash") : obj.optString("id");
        this.message = obj.optString("message");
        // The date is kept as text in its source format. Server milliseconds are written in
        // decimal, not converted to ISO.
        this.date = obj.has("date") ? obj.optString("date") : (obj.has("authorTimestamp") ? Long.toString(obj.optLong("authorTimestamp")) : "");
        JSONObject a = obj.optJSONObject("author");
        // Null when the commit has no author object.
        this.author = a == null ? null : new BitbucketUser(a);
    }

    public String getHash() {
        return hash;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Epoch milliseconds as text on the server, ISO offset date-time in the cloud; "" if absent.
     */
    public String getDate() {
        return date;
    }

    public BitbucketUser getAuthor() {
        return author;
    }
}
