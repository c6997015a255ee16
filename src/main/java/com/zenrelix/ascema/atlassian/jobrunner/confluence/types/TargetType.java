/*
 * Maps the content target names used in JSON to enum constants, sending any other name to UNKNOWN.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

public enum TargetType implements Serializable {
    PAGE("page"),
    BLOGPOST("blogpost"),
    COMMENT("comment"),
    ATTACHMENT("attachment"),
    SPACE("space"), 
    UNKNOWN("Unknown");

    private final String name;

    private TargetType(String name) {
        this.name = name;
    }

    /**
     * Only UNKNOWN returns a capitalised name.
     */
    public String displayName() {
        return name;
    }

    /**
     * Exact, case-sensitive match; for example "Page" returns UNKNOWN, and a null argument throws
     * NullPointerException.
     */
    public static TargetType fromString(String from) {
        switch (from) {
            case "page":
                return PAGE;
            case "blogpost":
                return BLOGPOST;
            case "comment":
                return COMMENT;
            case "attachment":
                return ATTACHMENT;
            case "space":
                return SPACE;
            default:
                return UNKNOWN;
        }
    }

}
