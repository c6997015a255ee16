package com.zenrelix.ascema.alfresco.jobrunner;

import java.util.Set;

/**
 * A tag on a node: the id the tags API gives it and its text.
 */
public class Tag {

    private final String id;
    private final String value;

    public Tag(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Whether the tag's text is one of the given ones, matched exactly.
     */
    public boolean isInList(Set<String> tags) {
        // Exact and case sensitive: "Draft" does not match "draft".
        return tags.contains(value);
    }
}
