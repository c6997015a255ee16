/*
 * Carries the results of a database test query for a device, tagged DATABASE_TEST_QUERY_RESULTS.
 * Jackson builds it from the "deviceId" and "results" fields.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.database.DatabaseQueryTestResults;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class DatabaseTestQueryResponseMessage extends MessageBase implements Serializable
{
  static private final long serialVersionUID = 1L;
  
  /**
   * Held by reference as passed in, with no null check. getResults returns this same object.
   */
  private final DatabaseQueryTestResults results;
  
  @JsonCreator
  public DatabaseTestQueryResponseMessage(@JsonProperty("deviceId") String deviceId, @JsonProperty("results") DatabaseQueryTestResults results)
  {
    super(deviceId, MessageType.DATABASE_TEST_QUERY_RESULTS);
    this.results = results;
  }

  public DatabaseQueryTestResults getResults()
  {
    return results;
  }
}
