package com.zenrelix.ascema.core.serverconnection;

import java.util.Optional;

/**
 * Hands out the server client while the connection is good.
 */
public interface IEndpointClientFac {

    /**
     * @return the client, or empty when there is no working connection now
     */
    Optional<IEndpointClient> getClient();

    /**
     * Like getClient, but first waits for a connection to be set up when there is none.
     */
    Optional<IEndpointClient> getClientOrWait();
}
