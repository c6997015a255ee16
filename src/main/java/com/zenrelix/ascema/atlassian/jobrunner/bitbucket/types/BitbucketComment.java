/*
 * Reads one commit comment from either API shape into immutable fields, choosing each field's
 * source by which keys the object holds. Dates become Instants, the author becomes a
 * BitbucketUser, and any nested "comments" array is read recursively, so a comment owns its whole
 * reply tree.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment on a commit. Bitbucket Server gives "text", "version", epoch millisecond dates and the
 * replies in "comments"; Bitbucket Cloud gives "content.raw", ISO dates and the author in "user",
 * with replies listed as comments of their own.
 */
public class BitbucketComment implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String id;
    private final String text;
    private final int version;
    private final Instant created;
    private final Instant updated;
    private final BitbucketUser author;
    private final List<BitbucketComment> subComments = new ArrayList<>();

    public BitbucketComment(JSONObject obj) {
        this.id = obj.optString("id");
        JSONObject content = obj.optJSONObject("content");
        // A "content" object marks the cloud shape, so "raw" is taken from it; otherwise the
        // server's "text" is used, and "" if neither is present.
        this.text = content != null ? content.optString("raw") : obj.optString("text");
        this.version = obj.optInt("version");
        // The presence of "created_on" selects cloud parsing, and OffsetDateTime.parse throws a
        // DateTimeParseException on text without an offset.
        if (obj.has("created_on")) {
            this.created = OffsetDateTime.parse(obj.getString("created_on")).toInstant();
            // A missing "updated_on" makes updated equal created.
            this.updated = obj.has("updated_on") ? OffsetDateTime.parse(obj.getString("updated_on")).toInstant() : this.created;
        } else {
            this.created = Instant.ofEpochMilli(obj.optLong("createdDate"));
            // When "updatedDate" is absent it falls back to "createdDate"; when both are absent,
            // both instants are the epoch (0 ms).
            this.updated = Instant.ofEpochMilli(obj.optLong("updatedDate", obj.optLong("createdDate")));
        }
        // "user" wins when present. A non-object value, or no author at all, yields an empty
        // object, so the author is never null, though all its fields may be empty.
        JSONObject a = obj.has("user") ? obj.optJSONObject("user") : obj.optJSONObject("author");
        this.author = new BitbucketUser(a == null ? new JSONObject() : a);
        // Each reply is built by this same constructor, so replies nested to any depth are read.
        JSONArray arr = obj.optJSONArray("comments");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                subComments.add(new BitbucketComment(arr.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getVersion() {
        return version;
    }

    public Instant getCreated() {
        return created;
    }

    public Instant getUpdated() {
        return updated;
    }

    public BitbucketUser getAuthor() {
        return author;
    }

    public List<BitbucketComment> getSubComments() {
        return subComments;
    }
}
