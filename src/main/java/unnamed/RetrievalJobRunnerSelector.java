/*
 * Selects the retrieval search job runner for the device type in the settings file, provided the
 * job's unified search configuration includes that platform. The command comes from the work
 * package as a RetrievalSearchCommand. Each cloud platform's runner gets file caches and undo
 * stores from the CacheRegistry singleton, and the Google one also gets the mail cache. ENDPOINT
 * and FILESERVER instead use a file search runner built with the sync folder registry, which no
 * other branch uses. Otherwise jobRunner is set to null after a warning, and equality depends only
 * on the command.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.google.jobrunner.GoogleSearchJobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365SearchJobRunner;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetrievalJobRunnerSelector 
        extends JobRunnerDelegate {

    private static final Logger log = Logger.getLogger(RetrievalJobRunnerSelector.class.getName());
    /**
     * Only the constructor assigns this, and it is the sole input to equals and hashCode.
     */
    private RetrievalSearchCommand command;

    /**
     * Look at which devicetype we are running on and choose the right retrieval
     * delegate
     *
     * @param wp
     */
    public RetrievalJobRunnerSelector(
            WorkPackage wp,
            SyncFolderRegistry syncFolderRegistry) {

        // Throws ClassCastException when the job's command is of another type, before the
        // configuration is read.
        this.command = (RetrievalSearchCommand) wp.job().command();
        UnifiedSearchConfiguration config = command.getConfig();

        final CacheRegistry cacheRegistry = CacheRegistry.getInstance();
        // The device type is not kept in a field; the default branch reads it again from the
        // settings file for its warning.
        switch (SettingsFile.getInstance().getDeviceType()) {
            case ALFRESCO:
                if (!config.hasAlfresco()) {
                    log.warning("Nothing to do for alfresco");
                    jobRunner = null;
                } else {
                    jobRunner = new AlfrescoSearchJobRunner(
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
                    jobRunner = new AtlassianSearchJobRunner(
                            wp,
                            cacheRegistry.getJiraCache(),
                            cacheRegistry.getConfluenceCache(),
                            cacheRegistry.getConfluencePermissionsUndoStore(),
                            cacheRegistry.getSimpleUndoStore(),
                            cacheRegistry.getActionsPerformedStore());

                }
                break;
            case ENDPOINT:
            case FILESERVER:
                // One configuration check covers both local device types, so endpoint and
                // fileserver agents reach the same file search runner.
                if (!config.hasAnyEndpointSearch()) {
                    log.warning("Nothing to do for endpoint/fileserver");
                    jobRunner = null;
                } else {
                    jobRunner = new FileSearchJobRunner(
                            wp, 
                            syncFolderRegistry);
                }
                break;
            case O365:
                if (!config.hasO365()) {
                    log.warning("Nothing to do for o365");
                    jobRunner = null;
                } else {
                    jobRunner = new O365SearchJobRunner(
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
                    jobRunner = new GoogleSearchJobRunner(
                            wp,
                            cacheRegistry.getGoogleFileCache(),
                            cacheRegistry.getGoogleMailCache(),
                            cacheRegistry.getActionsPerformedStore(),
                            cacheRegistry.getSimpleUndoStore(),
                            cacheRegistry.getGooglePermissionsUndoStore());
                }
                break;
            default:
                log.log(Level.WARNING, "Unknown devicetype in RetrievalJobRunner {0}", SettingsFile.getInstance().getDeviceType());
                jobRunner = null;

        }

    }

    @Override
    public int hashCode() {
        int hash = 7;
        // A null command hashes as 0, so it yields 79 * 7 = 553; otherwise the command's own hash
        // is added to 553.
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
        // Exact class comparison keeps subclass instances unequal, so equals stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RetrievalJobRunnerSelector other = (RetrievalJobRunnerSelector) obj;
        if (!Objects.equals(this.command, other.command)) {
            return false;
        }
        return true;
    }
    
    
}
