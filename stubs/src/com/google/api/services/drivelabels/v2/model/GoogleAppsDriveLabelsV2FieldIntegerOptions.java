/*
 * Small replacement for an unserved library (google-api-services-drivelabels): a JSON model of the
 * Drive Labels v2 REST API, with only the members this project calls.
 */
package com.google.api.services.drivelabels.v2.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public class GoogleAppsDriveLabelsV2FieldIntegerOptions extends GenericJson {

  /** int64 values travel as JSON strings. */
  @Key
  @JsonString
  private Long minValue;
  @Key
  @JsonString
  private Long maxValue;

  public Long getMinValue() {
    return minValue;
  }

  public Long getMaxValue() {
    return maxValue;
  }
}
