/*
 * Thrown when a database connection cannot be opened, and handled as a lost platform connection.
 */
package com.zenrelix.ascema.database;

import com.zenrelix.ascema.core.jobrunner.PlatformConnectionLostException;

public class DatabaseConnectionException extends PlatformConnectionLostException {
	public DatabaseConnectionException(String message) {
		super(message);
	}

}
