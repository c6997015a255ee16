package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One page of a paged Bitbucket answer. Bitbucket Server pages with "isLastPage" and
 * "nextPageStart", asked for again with a "start" parameter; Bitbucket Cloud gives the full URL of
 * the next page in "next". A null page object (a bare array) has no next page.
 *
 * @param <T> the collection type, so that the next page is read into the same type
 */
public abstract class BBPagination<T extends BBPagination<T>> implements Serializable {
    private static final long serialVersionUID = 42L;

    private final String url;
    private final String next;

    public BBPagination(JSONObject obj, String url) {
        this.url = url;
        // A null page object is a bare array with no paging fields, so it never has a next page.
        this.next = obj == null ? null : nextUrl(obj, url);
    }

    /**
     * Cloud's "next" is checked first and is used as given. Server paging is rebuilt from this
     * page's URL.
     */
    private static String nextUrl(JSONObject obj, String url) {
        String cloudNext = obj.optString("next", null);
        if (cloudNext != null && !cloudNext.isEmpty()) {
            return cloudNext;
        }
        // A missing "isLastPage" counts as the last page. Without a URL to rebuild from, the next
        // page is null too.
        if (obj.has("isLastPage") && !obj.optBoolean("isLastPage", true) && obj.has("nextPageStart") && url != null) {
            // Drops any old start parameter and the separator it leaves behind, e.g.
            // "x?limit=25&start=25" becomes "x?limit=25".
            String base = url.replaceAll("([?&])start=\\d+&?", "$1").replaceAll("[?&]$", "");
            // Continuing the example, nextPageStart 50 gives "x?limit=25&start=50". A URL with no
            // query gets "?start=50".
            return base + (base.contains("?") ? "&" : "?") + "start=" + obj.getInt("nextPageStart");
        }
        return null;
    }

    /**
     * The collection read from a page of the same kind.
     */
    public abstract T create(JSONObject obj, String url);

    /**
     * The number of entries on this page.
     */
    public abstract int getSize();

    public String getUrl() {
        return url;
    }

    public boolean hasNext() {
        return next != null;
    }

    /**
     * The URL of the next page, or null on the last one.
     */
    public String getNextUrl() {
        return next;
    }
}
