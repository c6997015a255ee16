/*
 * Mutable bean for one choice of a selection field. It is used in label field definitions and as a
 * selected value in a DriveLabelFieldModification.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.google;

/**
 * One choice of a selection field of a Drive label.
 */
public class GoogleLabelFieldSelectChoice {

    private String id;
    private String displayName;
    private String description;

    /**
     * The no-argument constructor and the setters let Jackson build choices while it reads a
     * DriveLabelModificationCommand from JSON.
     */
    public GoogleLabelFieldSelectChoice() {
    }

    public GoogleLabelFieldSelectChoice(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
