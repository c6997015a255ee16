/*
 * Serializable event carrying database credentials, the DBQuery to test, and a row count passed in
 * as numrows.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.DBQuery;

import java.io.Serializable;

/**
 * Test a database query.
 */
public class TestDBQueryEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final DatabaseCredentials credentials;
	private final DBQuery query;
	/**
	 * The constructor does no range check, so a zero or negative count is stored as given.
	 */
	private final int rows;
    
    public TestDBQueryEvent(DatabaseCredentials credentails, DBQuery dbquery, int numrows) {
        this.credentials = credentails;
        this.query = dbquery;
        this.rows = numrows;
    }

    public DatabaseCredentials getCredentials() {
        return credentials;
    }

    public DBQuery getQuery() {
		return query;
	}

	public int getRows() {
		return rows;
	}
}
