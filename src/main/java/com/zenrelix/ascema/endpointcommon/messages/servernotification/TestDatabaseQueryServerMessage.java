/*
 * Notification of type TEST_DATABASE_QUERY that carries database credentials as a JSON string,
 * together with a query object and a row count. Only the credentials are pre-serialised. The query
 * and row count are held as their own fields and exposed through getters.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class TestDatabaseQueryServerMessage extends ServerNotificationBase
{
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private String json;

	private DBQuery query;

	private int rows;

	public TestDatabaseQueryServerMessage()
	{

	}

	/**
	 * numRows is stored unchecked, so a zero or negative count passes through unchanged.
	 */
	public TestDatabaseQueryServerMessage(DatabaseCredentials cc, DBQuery query, int numRows)
	{
		super(NotificationType.TEST_DATABASE_QUERY);
		json = cc.toJSON();
		this.query = query;
		this.rows = numRows;
	}
	

	/**
	 * Parses json on each call. Malformed input is logged and yields empty credentials.
	 */
	@JsonIgnore
	public DatabaseCredentials getCredentials()
	{
		final Logger LOG = Logger.getLogger(TestDatabaseQueryServerMessage.class.getName());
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

	public DBQuery getQuery()
	{
		return query;
	}

	public int getRows()
	{
		return rows;
	}
	
	

}
