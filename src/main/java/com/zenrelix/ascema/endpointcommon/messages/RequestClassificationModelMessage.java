/*
 * Carries a device id and a timestamp under type REQUEST_CLASSIFICATION_MODEL. Jackson builds it
 * from the "deviceId" and "timestamp" fields.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class RequestClassificationModelMessage extends MessageBase implements Serializable
{
  
  private static final long serialVersionUID = 1L;

  /**
   * Being a primitive long, it reads as 0 rather than null when the JSON lacks "timestamp", under
   * Jackson's default settings.
   */
  private final long timestamp;
  
  @JsonCreator
  public RequestClassificationModelMessage(@JsonProperty("deviceId") String deviceId, @JsonProperty("timestamp") long timestamp)
  {
    super(deviceId, MessageType.REQUEST_CLASSIFICATION_MODEL);
    this.timestamp = timestamp;
  }

  public long getTimestamp()
  {
    return timestamp;
  }  
}
