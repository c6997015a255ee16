package com.zenrelix.ascema.core.jobrunner;

/**
 * Thrown when a client breaks an active connection to either the cloud or the
 * endpoint.
 */
public class PlatformConnectionLostException extends Exception {

    /**
     * Fixed version id for Java serialisation of this exception.
     */
    private static final long serialVersionUID = 42L;

    public PlatformConnectionLostException(String message) {
        super(message);
    }
}
