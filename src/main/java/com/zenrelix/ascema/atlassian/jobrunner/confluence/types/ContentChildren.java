/*
 * Parses the page, attachment and comment child collections of a content item into
 * BaseContentCollection objects, each optional on its own, and exposes them through Optional
 * getters.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class ContentChildren implements Serializable {
    private static final long serialVersionUID = 42L;
    private final BaseContentCollection attachments;
    private final BaseContentCollection comments;
    /**
     * Null marks a kind of child that the JSON did not include, which differs from a present but
     * empty collection.
     */
    private final BaseContentCollection pages;

    /**
     * Each missing key leaves its final field null, which the getters turn into an empty Optional;
     * a present key whose object lacks a results array throws from BaseContentCollection.
     */
    public ContentChildren(JSONObject obj) {
        JSONObject page = obj.optJSONObject("page");
        if (page != null) {
            this.pages = new BaseContentCollection(page);
        } else {
            this.pages = null;
        }
        JSONObject attachment = obj.optJSONObject("attachment");
        if (attachment != null) {
            this.attachments = new BaseContentCollection(attachment);
        } else {
            this.attachments = null;
        }
        JSONObject comment = obj.optJSONObject("comment");
        if (comment != null) {
            this.comments = new BaseContentCollection(comment);
        } else {
            this.comments = null;
        }
    }

    public Optional<BaseContentCollection> getAttachments() {
        if (this.attachments == null) {
            return Optional.empty();
        }
        return Optional.of(this.attachments);
    }

    public Optional<BaseContentCollection> getComments() {
        if (this.comments == null) {
            return Optional.empty();
        }
        return Optional.of(this.comments);
    }

    public Optional<BaseContentCollection> getPages() {
        if (this.pages == null) {
            return Optional.empty();
        }
        return Optional.of(this.pages);
    }
}
