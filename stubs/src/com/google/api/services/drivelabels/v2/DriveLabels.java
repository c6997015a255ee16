/*
 * Small replacement for an unserved library: the Drive Labels v2 client
 * (com.google.apis:google-api-services-drivelabels is not on Maven Central). Written from this
 * project's callers only; built on the served google-api-client, it makes the real REST call
 * GET {rootUrl}v2/labels and parses the JSON answer into the GenericJson models of the model package.
 */
package com.google.api.services.drivelabels.v2;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.drivelabels.v2.model.GoogleAppsDriveLabelsV2ListLabelsResponse;

import java.io.IOException;

public class DriveLabels extends AbstractGoogleJsonClient {

  public static final String DEFAULT_ROOT_URL = "https://drivelabels.googleapis.com/";
  public static final String DEFAULT_SERVICE_PATH = "";

  DriveLabels(Builder builder) {
    super(builder);
  }

  public Labels labels() {
    return new Labels();
  }

  /** The labels collection. */
  public class Labels {

    /** Lists the labels: GET v2/labels. */
    public List list() throws IOException {
      List request = new List();
      initialize(request);
      return request;
    }

    public class List extends AbstractGoogleJsonClientRequest<GoogleAppsDriveLabelsV2ListLabelsResponse> {

      @Key
      private Boolean useAdminAccess;

      List() {
        super(DriveLabels.this, "GET", "v2/labels", null, GoogleAppsDriveLabelsV2ListLabelsResponse.class);
      }

      /**
       * Only useAdminAccess has a setter here, unlike the public client, which also has
       * setPageSize, setPageToken and setView.
       */
      public List setUseAdminAccess(Boolean useAdminAccess) {
        this.useAdminAccess = useAdminAccess;
        return this;
      }

      @Override
      public List set(String parameterName, Object value) {
        return (List) super.set(parameterName, value);
      }
    }
  }

  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
      super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public DriveLabels build() {
      return new DriveLabels(this);
    }
  }
}
