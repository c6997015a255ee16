/*
 * Runs an Atlassian search by fanning out to separate search runners for Jira, Confluence and
 * Bitbucket on a three-thread pool, then waiting for all of them. A product is searched only when
 * the search configuration asks for it and the stored cloud credentials list that product among
 * their subtypes. Each runner gets its own top-level node in the shared searchState, and the
 * caches and stores given to the constructor are passed through to the Jira and Confluence
 * runners. After every future finishes, both executors are shut down and done is notified unless a
 * sub-runner lost its connection.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitBucketSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class AtlassianSearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(AtlassianSearchJobRunner.class.getName());


    /**
     * Stay null for any product that is not searched; the final done check skips null entries.
     */
    private ConfluenceSearchJobRunner confluence;
    private JiraSearchJobRunner jira;
    private BitBucketSearchJobRunner bitbucket;

    /**
     * Three threads let the three product searches run concurrently. The factory only wraps each
     * task in a new Thread, with no name or other settings.
     */
    private final ExecutorService appexecutor;

    private final JiraCache jiraCache;
    private final ConfluenceCache confluenceCache;
    private final ConfluencePermissionsUndoStore undoStore;
    private final SimpleUndoStore secLevelUndo;
    private final ActionsPerformedStore performedStore;


    public AtlassianSearchJobRunner(WorkPackage wp, JiraCache jiraCache, ConfluenceCache confCache,
                    ConfluencePermissionsUndoStore undoStore, SimpleUndoStore secUndo,
                    ActionsPerformedStore performedStore) {
        // Optional.get throws NoSuchElementException when the command has no common filter, so
        // construction fails for such a command.
        super(wp, wp.job().command().getCommonFilter().get());

        this.jiraCache = jiraCache;
        this.confluenceCache = confCache;
        this.undoStore = undoStore;
        this.secLevelUndo = secUndo;
        this.performedStore = performedStore;

        appexecutor = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r);
            return t;
        });

    }

    @Override
    public void run() {
        // Cast from the job's command, so a job carrying another command type throws
        // ClassCastException here.
        SearchCommand command = (SearchCommand) job.command();

        UnifiedSearchConfiguration uConf = command.getConfig();
        AtlassianSearchConfiguration config = uConf.getAtlassian();

        notifyStart();

        CloudCredentials credentials;
        // Without stored credentials the search goes on with empty ATLASSIAN credentials, so the
        // product checks below depend only on the subtypes those report.
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent()) {
            credentials = opt.get();
        } else {
            LOG.warning("no credentials set in atlassian");
            credentials = CloudCredentials.createEmptyCredentials(DeviceType.ATLASSIAN);
        }
        Set<PlatformSubType> subTypes = credentials.getSubTypes();
        // Two gates apply to each product: the configuration flag and the credential subtype. A
        // product that is requested but not configured is only logged.
        if (config.isSearchJira()) {
            if (subTypes.contains(PlatformSubType.JIRA)) {
                jira = new JiraSearchJobRunner(workPack, this.jiraCache, secLevelUndo, performedStore,
                                searchState.addOrGetTopLevel("jira"));
                // submit starts the runner on the pool immediately; the future is kept with its
                // runner so the wait loop below can block on it.
                allJobs.add(Pair.of(appexecutor.submit(jira), jira));
            } else {
                LOG.info("Not configured for Jira, ignoring that part of job");
            }
        }
        if (config.isSearchConfluence()) {
            if (subTypes.contains(PlatformSubType.CONFLUENCE)) {
                confluence = new ConfluenceSearchJobRunner(workPack,
                                searchState.addOrGetTopLevel("confluence"),
                                confluenceCache, this.undoStore, performedStore);
                allJobs.add(Pair.of(appexecutor.submit(confluence), confluence));
            } else {
                LOG.info("not configured for Confluence, ignoring that part of job");
            }

        }

        if (config.isSearchBitbucket()) {
            if (subTypes.contains(PlatformSubType.BITBUCKET)) {
                bitbucket = new BitBucketSearchJobRunner(workPack,
                                searchState.addOrGetTopLevel("bitbucket"));
                allJobs.add(Pair.of(appexecutor.submit(bitbucket), bitbucket));
            } else {
                LOG.info("not configured for Bitbucket, ignoring that part of job");
            }
        }

        // Waits on each future in submission order. An interrupt or a sub-search exception is only
        // logged, and the loop continues with the next future.
        this.allJobs.forEach(f -> {
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, "Atlassian Jobpool shutdown {0}", ex.getMessage());
            }
        });

        LOG.log(Level.INFO, "Finished Search");
        // This shuts down the inherited executor and appexecutor, so no threads stay alive after
        // the job.
        executor.shutdown();
        appexecutor.shutdown();

        // Sent after all sub-searches have completed, so the progress reflects every product that
        // ran; a product that lost its connection leaves the end to the lost-connection stop.
        if (Stream.of(jira, confluence, bitbucket).noneMatch(r -> r != null && r.lostConnection)) {
            notifyDone(searchState.getProgress());
        }
    }

}
