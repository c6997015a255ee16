/*
 * Mutable bean for one label field: id, display name, value type and optional limits or choices.
 * Every member starts as null. GoogleDriveLabel.setFields writes a list of these with a default
 * Jackson mapper, so each getter becomes a JSON key and unset limits appear as null.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.google;

import java.util.Date;
import java.util.List;

/**
 * One field of a Drive label definition, with the limits or choices of its type.
 */
public class GoogleDriveLabelField {

    private String id;
    private String displayName;
    /**
     * Which of the limit members below are filled depends on this type; nothing here checks that
     * they agree.
     */
    private LabelFieldType fieldType;
    /**
     * Written by the default mapper as epoch milliseconds, so a limit at 1970-01-01T00:00:01Z
     * appears as 1000.
     */
    private Date minDateValue;
    private Date maxDateValue;
    /**
     * Boxed Integer, not int, so an unset length limit stays null and is written as JSON null, not
     * as 0.
     */
    private Integer minLength;
    private Integer maxLength;
    /**
     * Boxed Long for the same reason; it also matches the Long values that
     * DriveLabelFieldModification carries for integer fields.
     */
    private Long minValue;
    private Long maxValue;
    private List<String> emails;
    /**
     * Uses the same choice type that a modification sends in its selectionValues.
     */
    private List<GoogleLabelFieldSelectChoice> choices;

    public GoogleDriveLabelField() {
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

    public LabelFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(LabelFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public Date getMinDateValue() {
        return minDateValue;
    }

    public void setMinDateValue(Date minDateValue) {
        this.minDateValue = minDateValue;
    }

    public Date getMaxDateValue() {
        return maxDateValue;
    }

    public void setMaxDateValue(Date maxDateValue) {
        this.maxDateValue = maxDateValue;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<GoogleLabelFieldSelectChoice> getChoices() {
        return choices;
    }

    public void setChoices(List<GoogleLabelFieldSelectChoice> choices) {
        this.choices = choices;
    }
}
