/*
 * Small replacement for an unserved library (google-api-services-drivelabels): a JSON model of the
 * Drive Labels v2 REST API, with only the members this project calls.
 */
package com.google.api.services.drivelabels.v2.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class GoogleAppsDriveLabelsV2FieldDateOptions extends GenericJson {

  @Key
  private GoogleTypeDate minValue;
  @Key
  private GoogleTypeDate maxValue;

  public GoogleTypeDate getMinValue() {
    return minValue;
  }

  public GoogleTypeDate getMaxValue() {
    return maxValue;
  }
}
