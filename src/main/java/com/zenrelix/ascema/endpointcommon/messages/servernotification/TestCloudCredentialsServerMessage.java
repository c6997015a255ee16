/*
 * Notification of type TEST_CLOUD_CREDENTIALS, built the same way as the set-credentials message.
 * The credentials travel as a JSON string produced by cc.toJSON(), and getCredentials turns that
 * string back into an object when called.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.logging.Level;
import java.util.logging.Logger;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class TestCloudCredentialsServerMessage extends ServerNotificationBase
{
	private static final long serialVersionUID = 1L;
	@JsonProperty
	private String json;

	public TestCloudCredentialsServerMessage()
	{

	}

	public TestCloudCredentialsServerMessage(CloudCredentials cc)
	{
		super(NotificationType.TEST_CLOUD_CREDENTIALS);
		json = cc.toJSON();
	}

	/**
	 * Excluded from serialisation. Malformed JSON is logged and produces empty ENDPOINT
	 * credentials, so callers always get an object.
	 */
	@JsonIgnore
	public CloudCredentials getCredentials()
	{
		final Logger LOG = Logger.getLogger(TestCloudCredentialsServerMessage.class.getName());
		try
		{
			return CloudCredentials.fromJSON(json);
		}
		catch (JsonProcessingException ex)
		{
			LOG.log(Level.SEVERE, null, ex);
			return CloudCredentials.createEmptyCredentials(DeviceType.ENDPOINT);
		}
	}
}
