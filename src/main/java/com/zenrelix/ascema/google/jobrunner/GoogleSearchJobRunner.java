/*
 * Runs one Google search job. run looks up the target users and groups through the Directory
 * service. It then starts a Drive, Gmail or Calendar runner for each service the configuration
 * enables, each on the shared thread pool with its own top-level progress node. It waits for all
 * of them and reports completion. stopJob relies on the runner fields and the allJobs list that
 * run fills: it stops the sub-runners and any unfinished tasks, shuts the pool down and sends the
 * notification that matches the stop reason.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleMailCache;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.model.Group;
import com.google.api.services.directory.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class GoogleSearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger(GoogleSearchJobRunner.class.getName());

    /**
     * Google part of the job's unified search configuration; it decides which services are
     * searched and whether all users and groups or only the listed ones are used.
     */
    protected final GoogleSearchConfiguration config;
    private final GoogleFileCache fileCache;
    private final GoogleMailCache mailCache;
    private final ExecutorService appexecutor;

    /**
     * Set by run only when the matching service is enabled and null otherwise, which is why
     * stopJob checks it before stopping.
     */
    private GDriveSearchRunner gDriverunner = null;
    private GMailSearchRunner gMailRunner = null;
    private GCalendarSearchRunner calendarRunner = null;

    private final IActionsPerformedStore actstore;
    private final SimpleUndoStore undoStore;
    private final GooglePermissionsUndoStore permissionsStore;

    public GoogleSearchJobRunner(WorkPackage wp, 
            GoogleFileCache file, GoogleMailCache mail, 
            IActionsPerformedStore store, SimpleUndoStore undo, GooglePermissionsUndoStore permissionsStore) {
        // The job command must be a SearchCommand, or the cast throws ClassCastException before
        // the runner is built; its common filter goes to the base runner.
        super(wp, ((SearchCommand)wp.job().command()).getConfig().getCommonFilter());
        this.fileCache = file;
        this.mailCache = mail;
        this.actstore = store;

        this.undoStore = undo;
        this.permissionsStore = permissionsStore;
        
        SearchCommand command = (SearchCommand)job.command();
        UnifiedSearchConfiguration uConf = command.getConfig();
        this.config = uConf.getGoogle();
        // Five threads exceed the at most three runners that run submits, so the enabled services
        // search in parallel rather than queueing.
        this.appexecutor = Executors.newFixedThreadPool(5, (r) -> {
            Thread t = new Thread(r);
            return t;
        });
    }

    @Override
    public void stopJob(StopReason sr, String reason) {
        // any sub-tasks here.
        if (gDriverunner != null) {
            gDriverunner.stopJob(sr, reason);
        }
        if (gMailRunner != null) {
            gMailRunner.stopJob(sr, reason);
        }
        if (calendarRunner != null) {
            calendarRunner.stopJob(sr, reason);
        }
        LOG.log(Level.INFO, "stop job {0}", job);
        // Finished tasks are skipped; only still-running ones are asked to stop, each through the
        // IStoppable paired with its future.
        for (Pair<Future<?>, IStoppable> f : this.allJobs) {
            if (!f.getLeft().isDone()) {
                f.getRight().stop(sr, reason);
            }
        }
        // shutdownNow interrupts running tasks, and the wait is capped at ten seconds, after which
        // stopping continues even if threads remain.
        this.appexecutor.shutdownNow();
        try {
            this.appexecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            LOG.log(Level.WARNING, ex.getLocalizedMessage());
        }
        // Progress stays null when there is no search state, and the notification is then sent
        // with null.
        Progress p = null;
        if (this.searchState != null) {
            p = this.searchState.getProgress();
        }
        // Only these four reasons send a notification; CANCEL also removes the task instance from
        // the search manager.
        switch (sr) {
            case CANCEL:
                this.notifyCanceled(p);
                this.workPack.searchMgr().removeCanceled(this.job.getTaskInstanceId());
                break;
            case PAUSE:
                this.notifyPaused(p);
                break;
            case QUIET_TIME:
                notifyPausedForQuietTime(p);
                break;
            case LOST_CONNECTION:
                notifyUnavailable(p, reason);
                break;
        }
    }

    @Override
    public void run() {
        UserGroupGetter ugGetter = new UserGroupGetter();
        Optional<Directory> directoryServiceOpt = ugGetter.getDirectoryService();
        
        // Without a directory service the job ends here, before notifyStart, so neither a start
        // nor a done notification is sent.
        if(directoryServiceOpt.isEmpty()) return;
        Directory directoryService = directoryServiceOpt.get();
        List<User> users;
        List<Group> groups;

        this.notifyStart();
        try {
            if (this.config.isSearchAllUsers()) {
                LOG.info("All users");
                // get all users
                users = ugGetter.getUsers(directoryService);
            }
            else {
                LOG.log(Level.INFO, "{0} users", this.config.getSpecificUsers().size());
                // get a list of useers
                users = new ArrayList<>();
                // Configured users not found in the directory are skipped, so the list can be
                // shorter: three configured ids with one unknown give two users.
                for (CloudUser u : this.config.getSpecificUsers()) {
                    Optional<User> guser = ugGetter.getUser(directoryService, u.getId());
                    if (guser.isPresent()) {
                        users.add(guser.get());
                    }
                }
            }
            if (this.config.isSearchAllGroups()) {
                LOG.info("All groups");
                groups = ugGetter.getGroups(directoryService);
            }
            else {
                LOG.log(Level.INFO, "{0} groups", this.config.getSpecificGroups().size());
                groups = new ArrayList<>();
                for (CloudGroup g : this.config.getSpecificGroups()) {
                    // get a list of groups
                    Optional<Group> opt = ugGetter.getGroup(directoryService, g.getId());
                    if (opt.isPresent()) {
                        groups.add(opt.get());
                    }
                }
            }
        } catch (IOException ex) {
            // A directory failure ends the job after notifyStart, with no service runner started;
            // the base class handles the lost connection.
            LOG.log(Level.WARNING, "No connection? stopping search task: {0}", ex.getMessage());
            super.onNoCloudConnection(ex.getMessage());
            return;
        }

        if (this.config.isSearchDrives()) {
            // Every enabled runner gets the same users and groups lists, and each gets its own
            // top-level progress node, here named gdrive.
            gDriverunner = new GDriveSearchRunner(this.workPack, users, groups, 
                        this.fileCache, this.actstore, this.undoStore, 
                        this.permissionsStore, this.searchState.addOrGetTopLevel("gdrive"));
            // The future is kept with its runner so that stopJob can stop the runner while the
            // task is still running.
            this.allJobs.add(Pair.of(this.appexecutor.submit(gDriverunner), gDriverunner));
        }

        if (this.config.isSearchMail()) {
            gMailRunner = new GMailSearchRunner(this.workPack, users, groups, 
                        this.mailCache, this.actstore, this.undoStore,
                        this.searchState.addOrGetTopLevel("gmail"));
            this.allJobs.add(Pair.of(this.appexecutor.submit(gMailRunner), gMailRunner));
        }

        if (this.config.isSearchCalendar()) {
            calendarRunner = new GCalendarSearchRunner(this.workPack, users, groups,
                        this.searchState.addOrGetTopLevel("cal"));
            this.allJobs.add(Pair.of(this.appexecutor.submit(calendarRunner), calendarRunner));
        }

        // Waits for each runner in submission order; a failed runner or an interrupted wait is
        // only logged, and the remaining runners are still awaited.
        allJobs.forEach((f) -> {
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        });
        
        // All submitted tasks have finished here, so a plain shutdown is enough; notifyDone
        // follows even when a runner failed.
        this.appexecutor.shutdown();
        LOG.log(Level.INFO, "Finished Search");
        notifyDone(this.searchState.getProgress());
    }
}
