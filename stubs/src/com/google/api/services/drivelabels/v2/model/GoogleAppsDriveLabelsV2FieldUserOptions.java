/*
 * Small replacement for an unserved library (google-api-services-drivelabels): a JSON model of the
 * Drive Labels v2 REST API, with only the members this project calls.
 */
package com.google.api.services.drivelabels.v2.model;

import com.google.api.client.json.GenericJson;

public class GoogleAppsDriveLabelsV2FieldUserOptions extends GenericJson {

  // Only its presence is read: it marks a user field.
}
