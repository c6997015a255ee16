/*
 * Serializable event carrying one DatabaseCredentials value; writing it with Java serialization
 * requires that class to be serializable as well.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.database.DatabaseCredentials;

import java.io.Serializable;

/**
 * Test datbase credential settings.
 */
public class TestDatabaseSettingsEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final DatabaseCredentials credentials;
    
    public TestDatabaseSettingsEvent(DatabaseCredentials credentails) {
        this.credentials = credentails;
    }

    public DatabaseCredentials getCredentials() {
        return credentials;
    }    
}
