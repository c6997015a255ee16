/*
 * Immutable bundle of what one database search needs: a credentials value and its display name,
 * the DBQuery to run and a shared SearchFilterCommon.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import java.io.Serializable;

public class DatabaseSearchConfiguration implements Serializable {
	private static final long serialVersionUID = 42L;
	private final String credentialsDisplayName;
	private final String dbCredentials;
	private final DBQuery query;
	private final SearchFilterCommon commonFilter;
	
	/**
	 * Leaves query and commonFilter null, so both getters return null on an instance built this
	 * way.
	 */
	public DatabaseSearchConfiguration() {
		dbCredentials = "";
		query = null;
		commonFilter = null;
		credentialsDisplayName = "";
	}
	
	public DatabaseSearchConfiguration(String displayName, String dbCredentials, DBQuery query, SearchFilterCommon commonFilter) {
		credentialsDisplayName = displayName;
		this.dbCredentials = dbCredentials;
		this.query = query;
		this.commonFilter = commonFilter;
	}

	public String getDbCredentials() {
		return dbCredentials;
	}
	
	public DBQuery getQuery() {
		return query;
	}

	public SearchFilterCommon getCommonFilter() {
		return commonFilter;
	}
	
	public String getCredentialsDisplayName() {
		return credentialsDisplayName;
	}
}
