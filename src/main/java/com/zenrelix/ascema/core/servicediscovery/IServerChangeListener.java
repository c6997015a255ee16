package com.zenrelix.ascema.core.servicediscovery;

/**
 * Told about servers found by discovery, or set by the user.
 */
public interface IServerChangeListener {

    /**
     * The ip argument is the server's address as text, as found by discovery.
     */
    void onServerFound(String ip);

    void changeServerManually(String ip);
}
