/*
 * Splits a space's contents into optional page and blog post collections, read from the "page" and
 * "blogpost" keys.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.Optional;

import org.json.JSONObject;

public class SpaceContents implements Serializable {

    private static final long serialVersionUID = 42L;

    private Optional<BaseContentCollection> pages = Optional.empty();
    private Optional<BaseContentCollection> blogposts = Optional.empty();

    public SpaceContents(JSONObject obj) {
        // optJSONObject returns null when the key is absent or not an object, so either case
        // leaves the matching Optional empty rather than throwing.
        JSONObject opt = obj.optJSONObject("page");
        if (opt != null) {
            pages = Optional.of(new BaseContentCollection(opt));
        }

        opt = obj.optJSONObject("blogpost");
        if (opt != null) {
            blogposts = Optional.of(new BaseContentCollection(opt));
        }
    }

    public Optional<BaseContentCollection> getPages() {
        return pages;
    }

    public Optional<BaseContentCollection> getBlogposts() {
        return blogposts;
    }

}
