package com.zenrelix.ascema.indexingcommon.endpoint.google;

import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

/**
 * Reads Google credentials by name from the general cloud credentials, laid out as
 * CloudCredentials.createForGoogle stores them: domain in host, service account e-mail in user,
 * admin e-mail in pwd and the private key in pwd2.
 */
public class GoogleCloudCredentialsWrapper {

    /**
     * Held by reference, so each getter reads the current value from creds.
     */
    private final CloudCredentials creds;

    /**
     * No slot is checked here. Each getter returns whatever its matching slot holds.
     */
    public GoogleCloudCredentialsWrapper(CloudCredentials creds) {
        this.creds = creds;
    }

    public String getDomain() {
        return creds.getHost();
    }

    public String getServiceEmail() {
        return creds.getUser();
    }

    public String getAdminEmail() {
        return creds.getPwd();
    }

    public String getPrivateKey() {
        return creds.getPwd2();
    }
}
