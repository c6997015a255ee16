/*
 * Small replacement for an unserved library (google-api-services-drivelabels): a JSON model of the
 * Drive Labels v2 REST API, with only the members this project calls.
 */
package com.google.api.services.drivelabels.v2.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class GoogleAppsDriveLabelsV2FieldSelectionOptionsChoice extends GenericJson {

  @Key
  private String id;
  @Key
  private GoogleAppsDriveLabelsV2FieldSelectionOptionsChoiceProperties properties;

  public String getId() {
    return id;
  }

  public GoogleAppsDriveLabelsV2FieldSelectionOptionsChoiceProperties getProperties() {
    return properties;
  }
}
