/*
 * Chooses the deferred-actions job runner for the device type saved in settings and stores it in
 * the inherited jobRunner field. Each cloud runner gets its stores from the CacheRegistry
 * singleton. All four runners receive the actions-performed store, and the other stores differ per
 * platform, such as permission undo stores or the Google file cache.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoDeferredActionsJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianDeferredActionsJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.google.jobrunner.GoogleDeferredActionsJobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365DeferredActionsJobRunner;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class DeferredJobRunnerDelegate extends JobRunnerDelegate {
    /**
     * Logs under ConfirmJobRunnerDelegate's class name, so this class's warnings appear under that
     * logger.
     */
    private final static Logger logger = Logger.getLogger(ConfirmJobRunnerDelegate.class.getName());

    public DeferredJobRunnerDelegate(WorkPackage wp){
        final CacheRegistry cacheRegistry = CacheRegistry.getInstance();
        final SettingsFile settingsFile = SettingsFile.getInstance();
        final DeviceType deviceType = settingsFile.getDeviceType();

        // There is no ENDPOINT or FILESERVER case, so for those device types the default branch
        // logs a warning and sets jobRunner to null.
        switch (deviceType) {
            case ALFRESCO:
                jobRunner = new AlfrescoDeferredActionsJobRunner(wp, cacheRegistry.getActionsPerformedStore());
                break;
            case ATLASSIAN:
                jobRunner = new AtlassianDeferredActionsJobRunner(wp, cacheRegistry.getConfluencePermissionsUndoStore(), cacheRegistry.getSimpleUndoStore(), cacheRegistry.getActionsPerformedStore());
                break;
            case O365:
                jobRunner = new O365DeferredActionsJobRunner(wp,  cacheRegistry.getSimpleUndoStore(), cacheRegistry.getActionsPerformedStore(), cacheRegistry.getO365PermissionUndoStore());
                break;
            case GOOGLE:
                jobRunner = new GoogleDeferredActionsJobRunner(wp,
                        cacheRegistry.getGoogleFileCache(),
                        cacheRegistry.getActionsPerformedStore(),
                        cacheRegistry.getSimpleUndoStore(),
                        cacheRegistry.getGooglePermissionsUndoStore()
                        );
                break;
            default:
                logger.log(Level.WARNING, "Unknown devicetype in deferred Delgate {0}", settingsFile.getDeviceType());
                jobRunner = null;
        }
    }
}
