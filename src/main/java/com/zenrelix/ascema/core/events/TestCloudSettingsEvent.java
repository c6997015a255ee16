/*
 * Serializable event carrying one CloudCredentials value; writing it with Java serialization needs
 * that type to be serializable too.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.Serializable;

/**
 * Test cloud credential settings.
 */
public class TestCloudSettingsEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final CloudCredentials credentials;
    
    public TestCloudSettingsEvent(CloudCredentials credentails) {
        this.credentials = credentails;
    }

    public CloudCredentials getCredentials() {
        return credentials;
    }    
}
