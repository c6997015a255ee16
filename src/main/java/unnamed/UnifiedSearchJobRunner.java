/*
 * Picks the concrete job runner for a search job from the device type in the settings file and
 * stores it in the inherited jobRunner field. The field is left null when the job's configuration
 * has nothing for that device type or the type has no case. Each runner gets the work package plus
 * the caches and stores it needs from the shared cache registry. The file search runner gets the
 * sync folder registry instead.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.AtlassianSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.google.jobrunner.GoogleSearchJobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365SearchJobRunner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a UNIFIED_SEARCH or KNOWLEDGEBASE_SEARCH job with the search runner of the device type.
 */
public class UnifiedSearchJobRunner extends JobRunnerDelegate {

    private static final Logger log = LogManager.getLogger();

    /**
     * Chooses the search runner for the device type this agent runs as, for a unified or
     * knowledge base search command.
     */
    public UnifiedSearchJobRunner(
            WorkPackage wp,
            SyncFolderRegistry syncFolderRegistry) {

        // The command is cast to SearchCommand without a check, so the work package must hold a
        // search job; any other command throws ClassCastException here.
        UnifiedSearchConfiguration config = ((SearchCommand) wp.job().command()).getConfig();

        final CacheRegistry cacheRegistry = CacheRegistry.getInstance();
        // Each case first asks the configuration whether it holds work for that device type; if
        // not, jobRunner is set to null and only a warning is logged.
        switch (SettingsFile.getInstance().getDeviceType()) {
            case ALFRESCO:
                if (!config.hasAlfresco()) {
                    log.warn("Nothing to do for alfresco");
                    jobRunner = null;
                } else {
                    // Every runner built from the registry gets the same actions performed store;
                    // which undo stores and caches come with it differs by device type.
                    jobRunner = new AlfrescoSearchJobRunner(
                            wp,
                            cacheRegistry.getAlfrescoFileCache(),
                            cacheRegistry.getActionsPerformedStore());
                }
                break;
            case ATLASSIAN:
                if (!config.hasAnyAtlassian()) {
                    log.warn("Nothing to do for atlassian");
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
            // ENDPOINT falls through to FILESERVER: both use the same endpoint search test and the
            // same file search runner.
            case ENDPOINT:
            case FILESERVER:
                if (!config.hasAnyEndpointSearch()) {
                    log.warn("Nothing to do for endpoint/fileserver");
                    jobRunner = null;
                } else {
                    // No cache is taken from the registry for this runner, only the work package
                    // and the sync folder registry.
                    jobRunner = new FileSearchJobRunner(
                            wp,
                            syncFolderRegistry);
                }
                break;
            case O365:
                if (!config.hasO365()) {
                    log.warn("Nothing to do for o365");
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
                    log.warn("Nothing to do for google");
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
                // The type is read again for the log message; jobRunner ends up null, just as in
                // the nothing-to-do cases.
                log.warn("Unknown devicetype in UnifiedSearchJobRunner {}", SettingsFile.getInstance().getDeviceType());
                jobRunner = null;
        }
    }
}
