/*
 * Picks the actions job runner for the device type in the settings file and stores it in the
 * inherited jobRunner field. Each platform's runner gets the work package plus the shared stores
 * it needs from the CacheRegistry singleton, and every branch passes the actions-performed store.
 * An unrecognised device type logs a warning and leaves jobRunner null, so whoever uses this
 * delegate must cope with having no runner.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoActionsJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianActionsJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.google.jobrunner.GoogleActionsJobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365ActionsJobRunner;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ActionsJobRunnerSelector 
    extends JobRunnerDelegate {
    
    private static final Logger log = Logger.getLogger(ConfirmJobRunnerDelegate.class.getName());

    public ActionsJobRunnerSelector(
            WorkPackage wp) {

        final CacheRegistry cacheRegistry = CacheRegistry.getInstance();
        // The settings file singleton is read once here, and its value alone decides which branch
        // builds the runner.
        final DeviceType deviceType = SettingsFile.getInstance().getDeviceType();
        switch (deviceType) {
            case ALFRESCO:
                jobRunner = new AlfrescoActionsJobRunner(
                        wp,
                        cacheRegistry.getActionsPerformedStore());
                break;
            case ATLASSIAN:
                jobRunner = new AtlassianActionsJobRunner(
                        wp,
                        cacheRegistry.getConfluencePermissionsUndoStore(),
                        cacheRegistry.getSimpleUndoStore(),
                        cacheRegistry.getActionsPerformedStore());
                break;
            case O365:
                jobRunner = new O365ActionsJobRunner(
                        wp,
                        cacheRegistry.getActionsPerformedStore(),
                        cacheRegistry.getO365PermissionUndoStore());
                break;
            case GOOGLE:
                jobRunner = new GoogleActionsJobRunner(
                        wp,
                        cacheRegistry.getSimpleUndoStore(),
                        cacheRegistry.getActionsPerformedStore(),
                        cacheRegistry.getSimpleUndoStore(),
                        cacheRegistry.getGooglePermissionsUndoStore());
                break;
            // Device types without a case here, ENDPOINT and FILESERVER among them, land in this
            // branch and get no runner.
            default:
                log.log(Level.WARNING, "Unknown devicetype in perform Delgate {0}", SettingsFile.getInstance().getDeviceType());
                jobRunner = null;

        }

    }
}
