/*
 * Small replacement for an unserved library (google-api-services-drivelabels): a JSON model of the
 * Drive Labels v2 REST API, with only the members this project calls.
 */
package com.google.api.services.drivelabels.v2.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public class GoogleAppsDriveLabelsV2ListLabelsResponse extends GenericJson {

  @Key
  private List<GoogleAppsDriveLabelsV2Label> labels;

  /**
   * There is no getNextPageToken here, unlike in the public model.
   */
  public List<GoogleAppsDriveLabelsV2Label> getLabels() {
    return labels;
  }
}
