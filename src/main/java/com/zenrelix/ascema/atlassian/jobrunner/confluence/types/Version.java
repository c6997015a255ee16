/*
 * Holds one content version from JSON: who made it, when, its number, an optional message and
 * optionally the content it belongs to.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class Version implements Serializable {

    private static final long serialVersionUID = 42L;

    private final User by;
    private final String when;
    private final String message;
    private final int number;
    private final BaseContent content;

    public Version(JSONObject obj) {
        // by, when and number are required and throw JSONException when absent; message falls back
        // to an empty string.
        this.by = UserGroupSpaceCache.fromJson(obj.getJSONObject("by"));
        this.when = obj.getString("when");
        this.message = obj.optString("message");
        this.number = obj.getInt("number");

        // content is stored as null when absent and getContent wraps it, so callers always see an
        // Optional.
        final JSONObject so = obj.optJSONObject("content");
        if (so != null) {
            this.content = new BaseContent(so);
        } else {
            this.content = null;
        }
    }

    public User getBy() {
        return by;
    }

    public String getWhen() {
        return when;
    }

    public String getMessage() {
        return message;
    }

    public int getNumber() {
        return number;
    }

    public Optional<BaseContent> getContent() {
        if (content == null) {
            return Optional.empty();
        } else {
            return Optional.of(content);
        }
    }

}
