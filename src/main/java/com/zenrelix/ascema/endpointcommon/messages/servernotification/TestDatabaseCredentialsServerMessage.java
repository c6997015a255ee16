/*
 * Notification of type TEST_DATABASE_CREDENTIALS that carries database credentials as a JSON
 * string. getCredentials parses the string on each call, and the "@class" property lets the
 * deserialiser pick this subclass.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;

import java.util.logging.Level;
import java.util.logging.Logger;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class TestDatabaseCredentialsServerMessage extends ServerNotificationBase
{
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private String json;

	public TestDatabaseCredentialsServerMessage()
	{

	}

	public TestDatabaseCredentialsServerMessage(DatabaseCredentials cc)
	{
		super(NotificationType.TEST_DATABASE_CREDENTIALS);
		json = cc.toJSON();
	}

	/**
	 * On a parse failure it logs and returns DatabaseCredentials.createEmptyCredentials() rather
	 * than throwing.
	 */
	@JsonIgnore
	public DatabaseCredentials getCredentials()
	{
		final Logger LOG = Logger.getLogger(TestDatabaseCredentialsServerMessage.class.getName());
		try
		{
			return DatabaseCredentials.fromJSON(json);
		}
		catch (JsonProcessingException ex)
		{
			LOG.log(Level.SEVERE, null, ex);
			return DatabaseCredentials.createEmptyCredentials();
		}
	}
}
