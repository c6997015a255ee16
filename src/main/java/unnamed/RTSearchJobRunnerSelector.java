/*
 * Builds the real-time search job runner for the configured device type, but only when the job's
 * search configuration covers that platform. The work package's command is cast to RTCommand, and
 * its configuration is checked with that platform's has method. The runner is then built with
 * stores from the CacheRegistry singleton. ENDPOINT and FILESERVER share one runner that also
 * takes the protection manager and quarantine handler. A platform the configuration does not
 * cover, or an unknown device type, leaves jobRunner null with a warning. Equality and hashing use
 * only the command.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.rt.AlfrescoRTJobRunner;
import com.zenrelix.ascema.atlassian.rt.AtlassianRTJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.google.rt.GoogleRTJobRunner;
import com.zenrelix.ascema.o365.rt.O365RTJobRunner;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Chooses the real time search job runner for the device type this agent
 * runs on.
 */
public class RTSearchJobRunnerSelector 
        extends JobRunnerDelegate {

    private static final Logger log = Logger.getLogger(RTSearchJobRunnerSelector.class.getName());
    /**
     * Captured at construction, so later changes to the settings file do not alter this selector.
     */
    final DeviceType deviceType;
    private final RTCommand command;

    public RTSearchJobRunnerSelector(
            WorkPackage wp,
            ProtectionManager protectionManager,
            QuarantineHandler quarantineHandler) {
        // Throws ClassCastException if the job carries a command of another type, before any
        // runner is chosen.
        this.command = (RTCommand) wp.job().command();
        RTSearchConfiguration config = command.getConfig();

        final CacheRegistry cacheRegistry = CacheRegistry.getInstance();
        deviceType = SettingsFile.getInstance().getDeviceType();
        switch (deviceType) {
            case ALFRESCO:
                if (!config.hasAlfresco()) {
                    log.warning("Nothing to do for alfresco");
                    jobRunner = null;
                } else {
                    jobRunner = new AlfrescoRTJobRunner(
                            wp,
                            cacheRegistry.getAlfrescoFileCache(),
                            cacheRegistry.getActionsPerformedStore());
                }
                break;
            case ATLASSIAN:
                if (!config.hasAnyAtlassian()) {
                    log.warning("Nothing to do for atlassian");
                    jobRunner = null;
                } else {
                    jobRunner = new AtlassianRTJobRunner(
                            wp,
                            cacheRegistry.getJiraCache(),
                            cacheRegistry.getConfluenceCache(),
                            cacheRegistry.getConfluencePermissionsUndoStore(),
                            cacheRegistry.getActionsPerformedStore(),
                            cacheRegistry.getSimpleUndoStore());

                }
                break;
            // Both local device types fall through to one check and one runner; only this branch
            // uses the protection manager and quarantine handler.
            case ENDPOINT:
            case FILESERVER:
                if (!config.hasAnyEndpointSearch()) {
                    log.warning("Nothing to do for endpoint/fileserver");
                    jobRunner = null;
                } else {
                    jobRunner = new RealtimeJobRunner(
                            wp,
                            protectionManager,
                            quarantineHandler);
                }
                break;
            case O365:
                if (!config.hasO365()) {
                    log.warning("Nothing to do for o365");
                    jobRunner = null;
                } else {
                    jobRunner = new O365RTJobRunner(
                            wp,
                            cacheRegistry.getO365FileCache(),
                            cacheRegistry.getActionsPerformedStore(),
                            cacheRegistry.getO365PermissionUndoStore());
                }
                break;
            case GOOGLE:
                if (!config.hasGoogle()) {
                    log.warning("Nothing to do for google");
                    jobRunner = null;
                } else {
                    jobRunner = new GoogleRTJobRunner(
                            wp,
                            cacheRegistry.getGoogleFileCache(),
                            cacheRegistry.getActionsPerformedStore(),
                            cacheRegistry.getSimpleUndoStore(),
                            cacheRegistry.getGooglePermissionsUndoStore());
                }
                break;
            default:
                log.log(Level.WARNING, "Unknown devicetype in RTSearchJobRunner {0}", SettingsFile.getInstance().getDeviceType());
                jobRunner = null;
        }

    }

    @Override
    public int hashCode() {
        // Worked example: a command hash of 10 gives 79 * 7 + 10 = 563, and a null command hashes
        // as 0, giving 553.
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.command);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requiring the exact same class means a subclass instance never equals this one, which
        // keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RTSearchJobRunnerSelector other = (RTSearchJobRunnerSelector) obj;
        if (!Objects.equals(this.command, other.command)) {
            return false;
        }
        return true;
    }

}
