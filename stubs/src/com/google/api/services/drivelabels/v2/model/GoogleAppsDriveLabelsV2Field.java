/*
 * Small replacement for an unserved library (google-api-services-drivelabels): a JSON model of the
 * Drive Labels v2 REST API, with only the members this project calls.
 */
package com.google.api.services.drivelabels.v2.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Maps seven JSON keys with getters only, unlike the generated library class, which also has
 * setters and further fields such as queryKey.
 */
public class GoogleAppsDriveLabelsV2Field extends GenericJson {

  @Key
  private String id;
  @Key
  private GoogleAppsDriveLabelsV2FieldProperties properties;
  @Key
  private GoogleAppsDriveLabelsV2FieldDateOptions dateOptions;
  @Key
  private GoogleAppsDriveLabelsV2FieldIntegerOptions integerOptions;
  @Key
  private GoogleAppsDriveLabelsV2FieldSelectionOptions selectionOptions;
  @Key
  private GoogleAppsDriveLabelsV2FieldTextOptions textOptions;
  @Key
  private GoogleAppsDriveLabelsV2FieldUserOptions userOptions;

  public String getId() {
    return id;
  }

  public GoogleAppsDriveLabelsV2FieldProperties getProperties() {
    return properties;
  }

  public GoogleAppsDriveLabelsV2FieldDateOptions getDateOptions() {
    return dateOptions;
  }

  public GoogleAppsDriveLabelsV2FieldIntegerOptions getIntegerOptions() {
    return integerOptions;
  }

  public GoogleAppsDriveLabelsV2FieldSelectionOptions getSelectionOptions() {
    return selectionOptions;
  }

  public GoogleAppsDriveLabelsV2FieldTextOptions getTextOptions() {
    return textOptions;
  }

  public GoogleAppsDriveLabelsV2FieldUserOptions getUserOptions() {
    return userOptions;
  }
}
