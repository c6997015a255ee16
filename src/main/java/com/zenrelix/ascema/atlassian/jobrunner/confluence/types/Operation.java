/*
 * Maps the operation names found in JSON to enum constants and back; unrecognised names fall to
 * UNKNOWN instead of failing.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;

public enum Operation implements Serializable {
    ADMINISTER("administer"),
    COPY("copy"),
    CREATE("create"),
    DELETE("delete"),
    EXPORT("export"),
    MOVE("move"),
    PURGE("purge"),
    PURGE_VERSION("purge_version"),
    READ("read"),
    RESTORE("restore"),
    UPDATE("update"),
    USE("use"), 
    UNKNOWN("Unknown");

    private final String name;

    private Operation(String name) {
        this.name = name;
    }

    /**
     * Returns the lowercase JSON name, except for UNKNOWN, which gives "Unknown".
     */
    public String displayName() {
        return name;
    }

    /**
     * Matches exactly and case-sensitively, so "Read" gives UNKNOWN; a null argument throws
     * NullPointerException from the switch. For every constant c, fromString(c.displayName())
     * returns c, since "Unknown" also reaches the default branch.
     */
    public static Operation fromString(String from) {
        switch (from) {
            case "administer":
                return ADMINISTER;
            case "copy":
                return COPY;
            case "create":
                return CREATE;
            case "delete":
                return DELETE;
            case "export":
                return EXPORT;
            case "move":
                return MOVE;
            case "purge":
                return PURGE;
            case "purge_version":
                return PURGE_VERSION;
            case "read":
                return READ;
            case "restore":
                return RESTORE;
            case "update":
                return UPDATE;
            case "use":
                return USE;
            default:
                return UNKNOWN;
        }
    }

}
