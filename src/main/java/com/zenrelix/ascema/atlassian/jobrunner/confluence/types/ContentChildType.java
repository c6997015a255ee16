/*
 * Reads three child-type flags (attachment, comment and page) from the boolean "value" field of
 * each nested object.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

public class ContentChildType implements Serializable {
    private static final long serialVersionUID = 42L;
    private final boolean hasAttachment;
    private final boolean hasComment;
    private final boolean hasPage;

    /**
     * An absent nested object gives false; a present one without a boolean "value" makes
     * getBoolean throw JSONException, so {"page": {}} fails construction.
     */
    public ContentChildType(JSONObject obj) {
        JSONObject opt = obj.optJSONObject("attachment");
        if (opt != null) {
            this.hasAttachment = opt.getBoolean("value");
        } else {
            this.hasAttachment = false;
        }
        opt = obj.optJSONObject("comment");
        if (opt != null) {
            this.hasComment = opt.getBoolean("value");
        } else {
            this.hasComment = false;
        }
        opt = obj.optJSONObject("page");
        if (opt != null) {
            this.hasPage = opt.getBoolean("value");
        } else {
            this.hasPage = false;
        }
    }

    public boolean isHasAttachment() {
        return this.hasAttachment;
    }

    public boolean isHasComment() {
        return this.hasComment;
    }

    public boolean isHasPage() {
        return this.hasPage;
    }
}
