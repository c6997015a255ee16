/*
 * Unit of repeated polling work for one user or group; init and stop default to doing nothing.
 */
package com.zenrelix.ascema.o365.rt;

public interface IPerUserGroupWorker {

    public void checkForNewTopLevel();

    public void doSomeWork();

    public boolean canDoWork();

    default void init() {

    }

    default void stop() {

    }
}
