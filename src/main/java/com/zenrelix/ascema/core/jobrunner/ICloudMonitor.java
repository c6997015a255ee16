package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local cloud change monitors provide a method to save credentials to settings,
 * so implement this interface for any new platform type.
 *
 */
public interface ICloudMonitor {

    public enum MonitorType {
        O365, GOOGLE, ATLASSIAN, ALFRESCO
    }

    public MonitorType getType();

    /**
     * Make sure the worker thread has closed off clients.
     */
    public void stop();

    /**
     * Saves non-empty credentials in settings for use later, even if they do
     * not work.
     *
     * @param creds
     *
     * @return False if the credentials are empty.
     */
    public default boolean setConnection(CloudCredentials creds) {
        SettingsFile settings = SettingsFile.getInstance();

        // Empty credentials are neither tested nor saved.
        if (!creds.areEmptyCredentails()) {
            // Can still store a bad connection
            if (!testConnection(creds)) {
                Logger.getLogger("ICloudMonitor").log(Level.INFO, "Saving bad credentials for {0}?", creds.getType());
            }

            // Overwrites any credentials already held in settings.
            settings.setCloudCredentials(creds);
            Logger.getLogger("ICloudMonitor").log(Level.INFO, "saved credentials for {0}", creds.getType());
            return true;
        }

        Logger.getLogger("ICloudMonitor").log(Level.INFO, "empty credentials in setConnection ");
        return false;
    }

    /**
     * @param creds The credentials to test the platform with.
     *
     * @return True if the cloud credentials are valid.
     */
    public boolean testConnection(CloudCredentials creds);

}
