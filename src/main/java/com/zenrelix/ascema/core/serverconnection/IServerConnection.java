package com.zenrelix.ascema.core.serverconnection;

import com.zenrelix.ascema.core.servicediscovery.IServerChangeListener;

import java.util.concurrent.Future;

/**
 * The agent's managed connection to the server: its state, its client and server changes.
 */
public interface IServerConnection extends IEndpointClientFac, IServerChangeListener {

    ConnectionState getState();

    /**
     * Connects and registers if needed.
     *
     * @return true once connected and registered
     */
    Future<Boolean> waitReady();

    void stop();
}
