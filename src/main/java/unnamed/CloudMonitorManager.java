/*
 * Keeps at most one long-running cloud monitor alive for the configured device type and answers
 * credential test and set events. The constructor reads the device type from the SettingsFile
 * singleton, starts the matching monitor and logs any stored credentials. Guava EventBus calls the
 * two @Subscribe handlers once an instance is registered with a bus. Both handlers reuse the held
 * monitor when its type matches the credentials, and otherwise build a throwaway monitor, use it
 * once and stop it. Setting credentials also saves the device type and restarts the monitor, so
 * the monitor field is the state every path shares.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoMonitor;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianMonitor;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.events.TestCloudSettingsEvent;
import com.zenrelix.ascema.core.jobrunner.ICloudMonitor;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.google.jobrunner.GoogleMonitor;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.o365.jobrunner.O365Monitor;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudMonitorManager {
    private final static Logger logger = Logger.getLogger(CloudMonitorManager.class.getName());
    /**
     * The single running monitor, or null when the device is an endpoint, a fileserver or an
     * unknown type; startMonitor replaces it and stopMonitor stops and clears it.
     */
    private ICloudMonitor monitor = null;
    /**
     * Handed to every monitor this class builds, both the long-running one and the throwaway ones
     * in the event handlers.
     */
    private final IServerConnection connection;

    public CloudMonitorManager(IServerConnection connection){
        this.connection = connection;
        final SettingsFile settingsFile = SettingsFile.getInstance();
        final DeviceType type = settingsFile.getDeviceType();
        // The monitor is started before credentials are inspected, so it runs even when none are
        // stored or they belong to another platform.
        startMonitor(type);
        // Credentials are only logged when a set date is recorded and the device type is a cloud
        // one; for ENDPOINT or FILESERVER nothing is read.
        if ( (!settingsFile.getDateCloudCrentialsSet().isEmpty() ) && type.isCloud() ) {
            logger.log(Level.INFO, "Credentials last set {0}",settingsFile.getDateCloudCrentialsSet());
            Optional<CloudCredentials> accepted = settingsFile.getCloudCredentials();
            if ( accepted.isPresent() ){
                CloudCredentials cloudCredential = accepted.get();
                logger.log(Level.INFO, "Credentials name {0}",cloudCredential.getDisplayName());
                logger.log(Level.INFO, "Credentials host {0}",cloudCredential.getHost());
                logger.log(Level.INFO, "Credentials type {0}",cloudCredential.getType());
                // A type mismatch is only logged; the monitor already started for the settings'
                // device type is kept.
                if ( ! cloudCredential.getType().equals(type) ){
                    logger.log(Level.WARNING, "Credentials are not for {0}",type.getDisplayName());
                }
                for ( PlatformSubType pl : cloudCredential.getSubTypes() ){
                    logger.info(pl.name());
                }
            }
        }
    }

    /**
     * Invoked for each posted TestCloudSettingsEvent. The credentials' type picks the platform. A
     * running monitor of that same type tests them directly; otherwise a temporary monitor is
     * built with true as its second argument, tested and stopped at once, and the monitor field is
     * left untouched. Example: with an O365 monitor running, a GOOGLE test builds a GoogleMonitor,
     * tests and stops it, and the O365 monitor keeps running.
     */
    @Subscribe
    void onTestConnectionEvent(TestCloudSettingsEvent testConnection) {
        logger.log(Level.INFO, "test connection for {0}", testConnection.getCredentials().getType());
        switch (testConnection.getCredentials().getType()) {
            case ALFRESCO : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.ALFRESCO) ) {
                    monitor.testConnection(testConnection.getCredentials());
                }else {
                    final AlfrescoMonitor alfrescoMonitor = new AlfrescoMonitor(connection, true);
                    alfrescoMonitor.testConnection(testConnection.getCredentials());
                    alfrescoMonitor.stop();
                }
                break;
            }
            case O365 : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.O365) ) {
                    monitor.testConnection(testConnection.getCredentials());
                }else {
                    final O365Monitor o365Monitor = new O365Monitor(connection, true);
                    o365Monitor.testConnection(testConnection.getCredentials());
                    o365Monitor.stop();
                }
                break;
            }
            case GOOGLE : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.GOOGLE) ) {
                    monitor.testConnection(testConnection.getCredentials());
                }else {
                    final GoogleMonitor googleMonitor = new GoogleMonitor(connection, true);
                    googleMonitor.testConnection(testConnection.getCredentials());
                    googleMonitor.stop();
                }
                break;

            }
            case ATLASSIAN : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.ATLASSIAN) ) {
                    monitor.testConnection(testConnection.getCredentials());
                }else {
                    final AtlassianMonitor atlassianMonitor = new AtlassianMonitor(connection, true);
                    atlassianMonitor.testConnection(testConnection.getCredentials());
                    atlassianMonitor.stop();
                }
                break;
            }
            // ENDPOINT, FILESERVER and any other type land here and are only logged.
            default:
                logger.log(Level.WARNING, "Platform not found in testConnection {0}", testConnection.getCredentials().getType());
                break;
        }
    }

    /**
     * Invoked for each posted SetCloudSettingsEvent. The device type is saved to settings before
     * anything else, so it changes even when the credentials reach no monitor.
     */
    @Subscribe
    void onSetConnectionEvent(SetCloudSettingsEvent setCloudSettingsEvent) {
        logger.log(Level.INFO, "set connection for {0}", setCloudSettingsEvent.getCredentials().getType());
        final CloudCredentials cloudCredentials = setCloudSettingsEvent.getCredentials();
        
        final DeviceType deviceType = cloudCredentials.getType();
        SettingsFile.getInstance().setDeviceType(deviceType);

        // Non-cloud types end here with no monitor at all, and the credentials are passed to no
        // monitor.
        if ( deviceType.equals(DeviceType.ENDPOINT) || deviceType.equals(DeviceType.FILESERVER)){
            //don't keep any monitor running
            stopMonitor();
            return;
        }

        // Credentials go to the running monitor when its type matches, else to a temporary monitor
        // that is stopped right away.
        switch (cloudCredentials.getType()) {
            case ALFRESCO : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.ALFRESCO) ) {
                    monitor.setConnection(setCloudSettingsEvent.getCredentials());
                }else {
                    final AlfrescoMonitor alfrescoMonitor = new AlfrescoMonitor(connection, true);
                    alfrescoMonitor.setConnection(setCloudSettingsEvent.getCredentials());
                    alfrescoMonitor.stop();
                }
                break;
            }
            case O365 : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.O365) ) {
                    monitor.setConnection(setCloudSettingsEvent.getCredentials());
                }else {
                    final O365Monitor o365Monitor = new O365Monitor(connection, true);
                    o365Monitor.setConnection(setCloudSettingsEvent.getCredentials());
                    o365Monitor.stop();
                }
                break;
            }
            case GOOGLE : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.GOOGLE) ) {
                    monitor.setConnection(setCloudSettingsEvent.getCredentials());
                }else {
                    final GoogleMonitor googleMonitor = new GoogleMonitor(connection, true);
                    googleMonitor.setConnection(setCloudSettingsEvent.getCredentials());
                    googleMonitor.stop();
                }
                break;
            }
            case ATLASSIAN : {
                if ( monitor != null && monitor.getType().equals(ICloudMonitor.MonitorType.ATLASSIAN) ) {
                    monitor.setConnection(setCloudSettingsEvent.getCredentials());
                }else {
                    final AtlassianMonitor atlassianMonitor = new AtlassianMonitor(connection, true);
                    atlassianMonitor.setConnection(setCloudSettingsEvent.getCredentials());
                    atlassianMonitor.stop();
                }
                break;
            }
            default:
                logger.log(Level.WARNING, "Platform not found in setConnection {0}", setCloudSettingsEvent.getCredentials().getType());
                break;
        }
        // Runs after the credentials are applied and, through stopMonitor, also stops a running
        // monitor that just received them, so a new monitor of the saved type replaces it every
        // time.
        startMonitor(deviceType);
    }

    /**
     * Stops any current monitor first, so at most one is held, then builds a new one for cloud
     * types with false as its second argument. Example: going from ALFRESCO to GOOGLE stops the
     * Alfresco monitor, sets monitor to null, then assigns a new GoogleMonitor.
     */
    private void startMonitor(DeviceType platform) {
        stopMonitor();
        switch(platform){
            case ALFRESCO : {
                logger.info("Running as alfresco monitor");
                monitor = new AlfrescoMonitor(connection, false);
                return;
            }
            case O365 : {
                logger.info("Running as O365 Monitor");
                monitor = new O365Monitor(connection, false);
                return;
            }
            case GOOGLE : {
                logger.info("Running as Google Monitor");
                monitor = new GoogleMonitor(connection, false);
                return;
            }
            case ATLASSIAN : {
                logger.info("Running as Atlassian Monitor");
                monitor = new AtlassianMonitor(connection, false);
                return;
            }
            // FILESERVER and ENDPOINT, like unknown types, leave monitor null after the stop
            // above.
            case FILESERVER:
                logger.info("Running as fileserver, future searches will only search shared folders");
                return;
            case ENDPOINT:
                logger.info("Running as normal endpoint, future searches will search all attached disks");
                return;
            default:
                logger.log(Level.WARNING, "Unknown device type {0} in runCloud", platform);
        }
    }

    /**
     * Does nothing when no monitor is held; otherwise it stops the monitor and nulls the field, so
     * a repeated call is a no-op and the event handlers never reuse a stopped monitor.
     */
    private void stopMonitor() {
        if ( monitor != null){
            logger.log(Level.INFO, "Stop monitor of type {0}", monitor.getType());
            monitor.stop();
            monitor = null;
        }
        
    }

}
