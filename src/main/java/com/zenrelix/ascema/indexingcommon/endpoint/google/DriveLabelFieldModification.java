/*
 * Mutable bean with a field id, a value type and one value list per type. Jackson fills it through
 * the no-argument constructor and the setters when DriveLabelModificationSerialisation reads the
 * list of fields in a DriveLabelModificationCommand.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.google;

import java.util.Date;
import java.util.List;

/**
 * New values of one field of a Drive label: only the list of the field's type is used.
 */
public class DriveLabelFieldModification {

    /**
     * Identifies the field inside the label named by the labelId of the command that holds this
     * object.
     */
    private String fieldId;
    /**
     * Selects which of the lists below applies; for example, INTEGER means integerValues is the
     * one read.
     */
    private LabelFieldType fieldType;
    /**
     * None of the value lists is initialised, so a list missing from the JSON stays null instead
     * of being empty.
     */
    private List<Date> dateValues;
    /**
     * Long values, so integers beyond the int range are kept.
     */
    private List<Long> integerValues;
    private List<GoogleLabelFieldSelectChoice> selectionValues;
    private List<String> textValues;
    private List<String> userValues;

    /**
     * Jackson needs this public no-argument constructor to create an instance before it calls the
     * setters.
     */
    public DriveLabelFieldModification() {
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public LabelFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(LabelFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public List<Date> getDateValues() {
        return dateValues;
    }

    public void setDateValues(List<Date> dateValues) {
        this.dateValues = dateValues;
    }

    public List<Long> getIntegerValues() {
        return integerValues;
    }

    public void setIntegerValues(List<Long> integerValues) {
        this.integerValues = integerValues;
    }

    public List<GoogleLabelFieldSelectChoice> getSelectionValues() {
        return selectionValues;
    }

    public void setSelectionValues(List<GoogleLabelFieldSelectChoice> selectionValues) {
        this.selectionValues = selectionValues;
    }

    public List<String> getTextValues() {
        return textValues;
    }

    public void setTextValues(List<String> textValues) {
        this.textValues = textValues;
    }

    public List<String> getUserValues() {
        return userValues;
    }

    public void setUserValues(List<String> userValues) {
        this.userValues = userValues;
    }
}
