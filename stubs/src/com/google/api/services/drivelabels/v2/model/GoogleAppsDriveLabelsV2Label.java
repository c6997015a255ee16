/*
 * Small replacement for an unserved library (google-api-services-drivelabels): a JSON model of the
 * Drive Labels v2 REST API, with only the members this project calls.
 */
package com.google.api.services.drivelabels.v2.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * This class has fewer members than the public model and no setters.
 */
public class GoogleAppsDriveLabelsV2Label extends GenericJson {

  @Key
  private String id;
  @Key
  private String name;
  @Key
  private GoogleAppsDriveLabelsV2LabelProperties properties;
  @Key
  private GoogleAppsDriveLabelsV2Lifecycle lifecycle;
  @Key
  private List<GoogleAppsDriveLabelsV2Field> fields;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public GoogleAppsDriveLabelsV2LabelProperties getProperties() {
    return properties;
  }

  public GoogleAppsDriveLabelsV2Lifecycle getLifecycle() {
    return lifecycle;
  }

  public List<GoogleAppsDriveLabelsV2Field> getFields() {
    return fields;
  }
}
