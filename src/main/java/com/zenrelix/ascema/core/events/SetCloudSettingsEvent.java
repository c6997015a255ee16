/*
 * Serializable event carrying cloud credentials, a new-host flag, and the DeviceType passed in as
 * old.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.Serializable;

/**
 * Set cloud credential settings.
 */
public class SetCloudSettingsEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Java serialization of this event needs CloudCredentials and DeviceType to be serializable,
	 * or writing it fails with NotSerializableException.
	 */
	private final CloudCredentials credentials;
    private final boolean isNewHost;
    private final DeviceType oldDeviceType;
    
    public SetCloudSettingsEvent(CloudCredentials credentails, boolean isNewHost, DeviceType old) {
        this.credentials = credentails;
        this.isNewHost = isNewHost;
        this.oldDeviceType = old;
    }

    public CloudCredentials getCredentials() {
        return credentials;
    }

    public boolean isIsNewHost() {
        return isNewHost;
    }

    public DeviceType getOldDeviceType() {
        return oldDeviceType;
    }
    
    
}
