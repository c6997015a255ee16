/*
 * Immutable pair of a query string and its display name, compared by both fields. A full-database
 * search is marked by both fields holding the same fixed constant, built by createFullSearchQuery
 * and recognized by isFullSearchQuery.
 */
package com.zenrelix.ascema.endpointcommon.domain.searchconfig;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Objects;

public class DBQuery implements Serializable {
	private static final long serialVersionUID = 42L;
	private static final String FULL_QUERY_DISPLAY_NAME = "Full Database Search";
	private final String query;
	private final String displayName;
	
	public DBQuery() {
		displayName = "";
		query = "";
	}
	
	public static DBQuery createFullSearchQuery() {
		return new DBQuery(FULL_QUERY_DISPLAY_NAME, FULL_QUERY_DISPLAY_NAME);
	}
	
	public DBQuery(String query, String displayName) {
		this.query = query;
		this.displayName = displayName;
	}

	/**
	 * Both fields must equal the constant; a query with only the matching display name is not a
	 * full search. JsonIgnore keeps Jackson from writing it as a fullSearchQuery property.
	 */
	@JsonIgnore
	public boolean isFullSearchQuery() {
		return query.equals(FULL_QUERY_DISPLAY_NAME) && displayName.equals(FULL_QUERY_DISPLAY_NAME);
	}
	
	public String getQuery() {
		return query;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0, so two null fields give 41 * (41 * 3) = 5043.
		int hash = 3;
		hash = 41 * hash + Objects.hashCode(this.query);
		hash = 41 * hash + Objects.hashCode(this.displayName);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DBQuery other = (DBQuery) obj;
		if (!Objects.equals(this.query, other.query)) {
			return false;
		}
		return Objects.equals(this.displayName, other.displayName);
	}
}
