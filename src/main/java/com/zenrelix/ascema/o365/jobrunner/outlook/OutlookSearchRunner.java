/*
 * Searches the mailboxes of a list of users in parallel. run submits one OutlookIterator per user
 * to the inherited executor, giving each its own resume state from the shared TopLevel keyed by
 * user id. It then waits on every submitted job in turn and shuts the executor down. A failure in
 * one job is logged and does not stop the wait for the others.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.o365.jobrunner.BaseO365JobRunner;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Actionator;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class OutlookSearchRunner extends BaseO365JobRunner implements IOneDriveIterationCallback, Runnable {

    private final static Logger LOG = Logger.getLogger(OutlookSearchRunner.class.getName());

    private final List<User> users;
    private final List<Group> groups;
    private final TopLevel topLevel;

    public OutlookSearchRunner(WorkPackage wp, O365Client client, O365Actionator actionator, List<User> users, List<Group> groups, TopLevel topLevel) {

        super(wp, client, actionator);
        
        this.users = users;
        this.groups = groups;
        this.topLevel = topLevel;
        
    }

    @Override
    public void run() {

        // Every iterator is submitted before any is awaited, so users are searched concurrently up
        // to the executor's capacity.
        for (User user : this.users) {
            
            final OutlookIterator iter = new OutlookIterator(this.client, user, this.sleepBetweenFilesMs, this, this.searchCommon, this.topLevel.addOrGetRootFolder(user.getId()));
            this.allJobs.add(Pair.of(this.executor.submit(iter), iter));
        }

        this.allJobs.forEach(job -> {

            try {
                // get blocks until that job ends; an exception from one iterator is only logged,
                // and the next job is still awaited.
                job.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }


        });

        // Reached only after all jobs were awaited; after shutdown the executor accepts no new
        // submissions, so run works for a single call.
        executor.shutdown();
        LOG.log(Level.INFO, "Finished outlook Search");

    }

}
