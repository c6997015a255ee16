/*
 * Chooses the confirm job runner for a work package from the device type saved in the SettingsFile
 * singleton and stores it in the inherited jobRunner field. The choice is fixed at construction,
 * so a later change of device type affects only delegates built afterwards.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.jobrunner.ConfirmAlfrescoJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.google.jobrunner.ConfirmGoogleJobrunner;
import com.zenrelix.ascema.o365.jobrunner.ConfirmO365Jobrunner;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfirmJobRunnerDelegate extends JobRunnerDelegate {
    private final static Logger logger = Logger.getLogger(ConfirmJobRunnerDelegate.class.getName());

    
    
    public ConfirmJobRunnerDelegate(WorkPackage wp, ProtectionManager protectionManager){
        
        final SettingsFile settingsFile = SettingsFile.getInstance();
        final DeviceType deviceType = settingsFile.getDeviceType();
        
        switch (deviceType) {
            case ALFRESCO:
                jobRunner = new ConfirmAlfrescoJobRunner(wp);
                break;
            case ATLASSIAN:
                jobRunner = new AtlassianConfirmJobRunner(wp);
                break;
            // Endpoints and file servers share the file-based runner, the only one given the
            // ProtectionManager, which it uses to find external drives.
            case ENDPOINT:
            case FILESERVER:
                jobRunner = new ConfirmFileJobRunner(wp, protectionManager);
                break;
            case O365:
                jobRunner = new ConfirmO365Jobrunner(wp);
                break;
            case GOOGLE:
                jobRunner = new ConfirmGoogleJobrunner(wp);
                break;
            // Any other type leaves jobRunner null after a warning.
            default:
                logger.log(Level.WARNING, "Unknown devicetype in Confirm Delgate {0}", settingsFile.getDeviceType());
                jobRunner = null;
        }
    }
}
