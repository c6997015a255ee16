/*
 * Notification that carries cloud credentials as a pre-serialised JSON string in its single
 * Jackson property. The constructor stores cc.toJSON() and tags the message SET_CLOUD_CREDENTIALS.
 * getCredentials parses that string again on each call.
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
public class SetCloudCredentialsServerMessage extends ServerNotificationBase
{
	private static final long serialVersionUID = 1L;
	
	@JsonProperty
	private String json;
	
	public SetCloudCredentialsServerMessage()
	{
		
	}
	
	public SetCloudCredentialsServerMessage(CloudCredentials cc)
	{
		super(NotificationType.SET_CLOUD_CREDENTIALS);
		json = cc.toJSON();
	}
	
	@JsonIgnore
	public CloudCredentials getCredentials()
	{
		final Logger LOG = Logger.getLogger(SetCloudCredentialsServerMessage.class.getName());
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
