/*
 * Base for paged result sets: it reads start, limit, size and the next-page link from a JSON page,
 * while subclasses add their own results and a create factory that builds a new instance of their
 * type.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class BaseCollection<T extends BaseCollection<?>> implements Serializable {
    private static final long serialVersionUID = 42L;
    private int start;
    private int limit;
    private int size;
    private String next = null;

    public BaseCollection() {
    }
    
    public BaseCollection(JSONObject obj) {
        start = obj.optInt("start", 0);
        limit = obj.optInt("limit", 0);
        size = obj.optInt("size", 0);
        JSONObject links = obj.optJSONObject("_links");
        if (links != null) {
            this.next = links.optString("next");
        }
    }
    
    public abstract T create(JSONObject obj);

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public int getSize() {
        return size;
    }
    
    public String getNext() {
        return next;
    }
    
    /**
     * optString yields an empty string when _links lacks "next", so both null and empty mean there
     * is no further page.
     */
    public boolean hasNext() {
        return (next != null && !next.isEmpty());
    }
}
