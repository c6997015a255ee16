/*
 * Carries the JSON driver list that DriverLoader posts after each folder rescan.
 */
package com.zenrelix.ascema.core.events;

public class DbDriversChangedEvent {

    private final String dbDrivers;

    public DbDriversChangedEvent(String dbDrivers) {
        this.dbDrivers = dbDrivers;
    }

    public String getDbDrivers() {
        return dbDrivers;
    }

}
