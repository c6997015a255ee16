package com.zenrelix.ascema.indexingcommon.endpoint.google;

import java.util.ArrayList;
import java.util.List;

/**
 * A Drive label to set on a file, with the values of its fields (the value of a label action, as JSON).
 */
public class DriveLabelModificationCommand {

    private String labelId;
    /**
     * Starts empty, so JSON without "fields" reads as no fields; an explicit null is passed to the
     * setter and stays null.
     */
    private List<DriveLabelFieldModification> fields = new ArrayList<>();

    public DriveLabelModificationCommand() {
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public List<DriveLabelFieldModification> getFields() {
        return fields;
    }

    public void setFields(List<DriveLabelFieldModification> fields) {
        this.fields = fields;
    }
}
