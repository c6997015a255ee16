/*
 * Reads the top-level comments of one page from its "values" array, while BBPagination derives the
 * next page URL from the same object. Through create, the paging code can read later pages into
 * this same type.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The top-level comments of a page; replies are inside each comment.
 */
public class BitbucketCommentCollection extends BBPagination<BitbucketCommentCollection> {
    private static final long serialVersionUID = 42L;

    private final List<BitbucketComment> comments = new ArrayList<>();

    /**
     * No comments.
     */
    public BitbucketCommentCollection(String url) {
        // A null object gives no next page, so hasNext is false and getSize is 0.
        super(null, url);
    }

    public BitbucketCommentCollection(JSONObject obj, String url) {
        super(obj, url);
        // The object must not be null here. A missing "values" array leaves the list empty.
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                comments.add(new BitbucketComment(arr.getJSONObject(i)));
            }
        }
    }

    @Override
    public BitbucketCommentCollection create(JSONObject obj, String url) {
        return new BitbucketCommentCollection(obj, url);
    }

    @Override
    public int getSize() {
        return comments.size();
    }

    public List<BitbucketComment> getComments() {
        return comments;
    }
}
