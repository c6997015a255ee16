package com.zenrelix.ascema.core.serverconnection;

/**
 * The states of the connection to the server.
 */
public enum State {
    LAUNCHING,
    NO_CONNECTION,
    CONNECTING,
    /**
     * Connected to the server, but the agent is not yet registered with it.
     */
    NOT_REGISTERED,
    OK
}
