/*
 * Runs one search job across Office 365. run() connects, resolves the users and groups to search,
 * and starts one runner per enabled content area on a shared pool. It then waits for every runner
 * and reports the job done. All runners share one client and one actionator, and each one gets its
 * own top-level node in searchState, named "onedrive", "o365mail", "notes", "sites", "chat",
 * "teams" or "cal". stopJob stops the runners, forces the pool down and reports the result
 * according to the stop reason.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.O365SearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.calendar.CalendarSearchRunner;
import com.zenrelix.ascema.o365.jobrunner.chat.ChatSearchRunner;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.o365.jobrunner.drive.OneDriveSearchRunner;
import com.zenrelix.ascema.o365.jobrunner.notes.NotesSearchRunner;
import com.zenrelix.ascema.o365.jobrunner.outlook.OutlookSearchRunner;
import com.zenrelix.ascema.o365.jobrunner.sharepoint.SharepointSearchRunner;
import com.zenrelix.ascema.o365.jobrunner.teams.TeamsSearchRunner;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class O365SearchJobRunner extends BaseSearchJobRunner {

    private static final Logger LOG = Logger.getLogger( O365SearchJobRunner.class.getName() );

    /**
     * The O365 part of the search command's unified configuration. It decides which users, groups
     * and content areas run() covers.
     */
    protected final O365SearchConfiguration config;

    private final O365FileCache fileCache;
    private final ActionsPerformedStore performedStore;
    private final O365PermissionUndoStore permissionsUndoStore;

    /**
     * Has five threads, but up to seven runners can be submitted (drive, mail, notes, sites, chat,
     * teams, calendar). Runners beyond five wait in the queue until a thread frees up.
     */
    private final ExecutorService appexecutor;

    /**
     * Kept as fields so that stopJob can reach the runners. A field stays null when its area is
     * disabled or run() has not yet started that runner.
     */
    private OneDriveSearchRunner oneDriverunner = null;
    private OutlookSearchRunner outlookRunner = null;
    private NotesSearchRunner notesRunner = null;
    private SharepointSearchRunner sharepointRunner = null;
    private TeamsSearchRunner teamsRunner = null;
    private ChatSearchRunner chatRunner = null;
    private CalendarSearchRunner calendarRunner = null;

    public O365SearchJobRunner( WorkPackage wp, final O365FileCache fileCache, final ActionsPerformedStore performedStore,
                                final O365PermissionUndoStore permissionsUndoStore){
        // The command must carry a common filter, because Optional.get() throws
        // NoSuchElementException when it is absent.
        super( wp, wp.job().command().getCommonFilter().get());

        this.fileCache = fileCache;
        this.performedStore = performedStore;
        this.permissionsUndoStore = permissionsUndoStore;

        // The job's command must be a SearchCommand, or this cast throws ClassCastException.
        SearchCommand command = (SearchCommand)job.command();
        UnifiedSearchConfiguration uConf = command.getConfig();
        this.config = uConf.getO365();
        
        // The factory creates plain threads, which inherit the daemon status and priority of the
        // thread that creates them.
        appexecutor = Executors.newFixedThreadPool(5, r -> { 
            Thread t = new Thread(r);            
            return t;
        });
    } 
    
    @Override
    public void run(){

        O365Client client = new O365Client();
        client.connect();

        // A failed connection is reported through onNoCloudConnection with the client's last
        // error. The method returns before notifyStart, so no start is ever announced.
        if ( !client.isConnected() ){
            LOG.warning("Failed to connect to office 365 - not running job");
            this.onNoCloudConnection( client.getLastErrorMessage());
            return;
        }

        this.notifyStart();
            
        List<User> users;
        if ( config.isSearchAllUsers() ){
            LOG.info("All users");

            users = client.getAllUsers();
        } else {
            LOG.log( Level.INFO, "{0} users", config.getSpecificUsers().size());

            users = new ArrayList<>();
            // Each specific user is looked up by id, and ids that the tenant does not return are
            // dropped without a warning. Specific groups are handled the same way just below.
            for ( CloudUser u : config.getSpecificUsers() ){
                Optional<User> opt = client.getUserFromId(u.getId());
                if ( opt.isPresent() )
                    users.add( opt.get());
            }
        }
        
        List<Group> groups;
        if ( config.isSearchAllGroups() ){
            LOG.info("All Groups");

            groups = client.getAllGroups();
        } else {        
            LOG.log( Level.INFO, "{0} groups", config.getSpecificGroups().size());

            groups = new ArrayList<>();
            for ( CloudGroup g : config.getSpecificGroups() ){
                Optional<Group> opt = client.getGroup(g);
                if ( opt.isPresent()) 
                    groups.add(opt.get());
            }     
        }

        // A single actionator instance is handed to every runner that performs actions.
        O365Actionator actionator = new O365Actionator( workPack, performedStore, permissionsUndoStore);

        if ( config.isSearchDrives() ){
            oneDriverunner = new OneDriveSearchRunner( workPack, client, actionator, users,groups, fileCache, searchState.addOrGetTopLevel("onedrive"));
            this.allJobs.add(Pair.of(appexecutor.submit( oneDriverunner ), oneDriverunner));
        }

        if ( config.isSearchMail()){
            outlookRunner = new OutlookSearchRunner( workPack, client, actionator, users,groups, searchState.addOrGetTopLevel("o365mail"));
            this.allJobs.add(Pair.of(appexecutor.submit( outlookRunner ), outlookRunner));
        }

        if ( config.isSearchNotes() ){
            notesRunner = new NotesSearchRunner( workPack, client, actionator, users, groups, searchState.addOrGetTopLevel("notes"));
            this.allJobs.add(Pair.of(appexecutor.submit( notesRunner ), notesRunner));
        }
        
        if ( config.isSearchSites() ){
            sharepointRunner = new SharepointSearchRunner( workPack,client,actionator, fileCache,groups, searchState.addOrGetTopLevel("sites"));
            this.allJobs.add(Pair.of(appexecutor.submit( sharepointRunner ), sharepointRunner))  ;    
        }

        // Chat and Teams start together when either flag is set. For example, enabling only chat
        // still runs the Teams runner, over the resolved groups.
        if ( config.isSearchChat() || config.isSearchTeams() ){
            chatRunner = new ChatSearchRunner( workPack, client, users, searchState.addOrGetTopLevel("chat"));
            this.allJobs.add(Pair.of(appexecutor.submit( chatRunner ), chatRunner))  ;    
        
            teamsRunner = new TeamsSearchRunner( workPack, client, groups, searchState.addOrGetTopLevel("teams"));
            this.allJobs.add(Pair.of(appexecutor.submit( teamsRunner ), teamsRunner))  ;    
        }

        if ( config.isSearchCalendar() ){
            calendarRunner = new CalendarSearchRunner( workPack, client, actionator, users, groups, searchState.addOrGetTopLevel("cal"));
            this.allJobs.add(Pair.of(appexecutor.submit( calendarRunner ), calendarRunner))  ;    
        }

        // Waits for each future in the order it was submitted. A failed, interrupted or cancelled
        // runner is logged and skipped, so waiting still continues for the rest. Futures cancelled
        // by stopJob end up here with a CancellationException.
        allJobs.forEach( (f) ->{
            try {
                f.getKey().get();
            } catch (InterruptedException|ExecutionException|CancellationException ex) {
                LOG.log( Level.WARNING, null, ex);
            }
        });
        // shutdown() accepts no new tasks and lets the idle pool threads exit once the queue is
        // empty.
        appexecutor.shutdown();

        LOG.log( Level.INFO, "Finished Search");
        notifyDone(searchState.getProgress());
    }

    @Override
    public void stopJob( StopReason reason, final String reasonStr ) {
        // As in BaseSearchJobRunner: once stopped, run() no longer reports the job done.
        isForceStopping = true;

        // Each started runner is first stopped through its own stopJob. Runners that are still
        // unfinished are then stopped again through the IStoppable in allJobs.
        if ( this.oneDriverunner != null ) oneDriverunner.stopJob(reason, reasonStr);
        if ( this.outlookRunner != null ) outlookRunner.stopJob(reason, reasonStr);
        if ( this.notesRunner != null ) notesRunner.stopJob(reason, reasonStr);
        if ( this.sharepointRunner != null ) sharepointRunner.stopJob(reason, reasonStr);
        if ( this.teamsRunner != null ) teamsRunner.stopJob(reason, reasonStr);
        if ( this.calendarRunner != null ) calendarRunner.stopJob(reason, reasonStr);

        LOG.log( Level.INFO, "stop job {0}", job);
        for ( Pair<Future<?>,IStoppable> f : this.allJobs ){
            if (!f.getLeft().isDone() ){
                f.getRight().stop(reason, reasonStr);
            }
        }

        // Cancels queued work, then waits up to ten seconds for running tasks to end. If they are
        // still running after that, the method carries on and reports anyway.
        shutdownNowAndCancelQueued( appexecutor );
        try {
            appexecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            LOG.log( Level.WARNING, ex.getLocalizedMessage());
        }

        Progress p = null;
        // searchState may be null here, and the notifications then receive a null progress.
        if ( searchState != null ){
            p = searchState.getProgress();
        }

        // Only CANCEL also removes the task from the search manager. Any reason not listed here
        // sends no notification at all.
        switch( reason ){
            case CANCEL:
                this.notifyCanceled(p);
                workPack.searchMgr().removeCanceled( job.getTaskInstanceId() );
                break;
            case PAUSE:
                this.notifyPaused(p);
                break;
            case QUIET_TIME:
                this.notifyPausedForQuietTime(p);
                break;
            case LOST_CONNECTION:
                this.notifyUnavailable(p, reasonStr);
                break;
        }
    }

}
