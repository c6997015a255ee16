/*
 * Captures a content item's history: whether it is the latest version, the user who created it,
 * the raw creation date string, and optional last-updated and previous Version records. The
 * creator is built through UserGroupSpaceCache.fromJson rather than a User constructor.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

@SuppressWarnings("EqualsAndHashcode")
public class ContentHistory implements Serializable {
    private static final long serialVersionUID = 42L;
    private final boolean latest;
    private final User createdBy;
    private String createdDate;
    private Version lastUpdated;
    private Version previousVersion;

    /**
     * latest, createdBy and createdDate are required and throw JSONException when absent;
     * lastUpdated and previousVersion fall back to null and show up as empty Optionals.
     */
    public ContentHistory(JSONObject obj) {
        this.latest = obj.getBoolean("latest");
        this.createdBy = UserGroupSpaceCache.fromJson(obj.getJSONObject("createdBy"));
        this.createdDate = obj.getString("createdDate");
        JSONObject lu = obj.optJSONObject("lastUpdated");
        if (lu != null) {
            this.lastUpdated = new Version(lu);
        } else {
            this.lastUpdated = null;
        }
        lu = obj.optJSONObject("previousVersion");
        if (lu != null) {
            this.previousVersion = new Version(lu);
        } else {
            this.previousVersion = null;
        }
    }

    public boolean isLatest() {
        return this.latest;
    }

    public User getCreatedBy() {
        return this.createdBy;
    }

    /**
     * Returns the raw JSON string; no date parsing happens here.
     */
    public String getCreatedDate() {
        return this.createdDate;
    }

    public Optional<Version> getLastUpdated() {
        if (this.lastUpdated == null) {
            return Optional.empty();
        }
        return Optional.of(this.lastUpdated);
    }

    public Optional<Version> getPreviousVersion() {
        if (this.previousVersion == null) {
            return Optional.empty();
        }
        return Optional.of(this.previousVersion);
    }

    /**
     * Includes every field and relies on the toString of User and Version for the nested parts.
     */
    @Override
    public String toString() {
        return "ContentHistory{" +
                "latest=" + this.latest +
                ", createdBy=" + this.createdBy +
                ", createdDate=" + this.createdDate +
                ", lastUpdated=" + this.lastUpdated +
                ", previousVersion=" + this.previousVersion +
                '}';
    }
}
