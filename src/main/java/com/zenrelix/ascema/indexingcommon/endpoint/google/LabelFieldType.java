package com.zenrelix.ascema.indexingcommon.endpoint.google;

/**
 * The value type of a Drive label field.
 */
public enum LabelFieldType {
    /**
     * Written by constant name, so renaming or removing a constant changes what stored JSON holds.
     */
    DATE,
    INTEGER,
    SELECTION,
    TEXT,
    USER
}
