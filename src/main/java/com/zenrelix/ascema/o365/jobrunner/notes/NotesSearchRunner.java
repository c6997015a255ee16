/*
 * Runs the OneNote search of one work package. It builds one NotesIterator per user and then per
 * group, submits each to the inherited executor, then blocks on each future in the order
 * submitted. Each iterator gets the pause and resume state that the top level keeps for its owner
 * id. After all futures have ended, the executor is shut down.
 */
package com.zenrelix.ascema.o365.jobrunner.notes;

import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.o365.jobrunner.BaseO365JobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365Actionator;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Starts one NotesIterator per user and group, then waits for all of them to end.
 */
public class NotesSearchRunner extends BaseO365JobRunner implements Runnable {

    private static final Logger LOG = Logger.getLogger(NotesSearchRunner.class.getName());

    private final List<User> users;
    private final List<Group> groups;
    private final TopLevel topLevel;

    public NotesSearchRunner(WorkPackage wp, O365Client client, O365Actionator actionator, List<User> users, List<Group> groups, TopLevel topLevel) {
        super(wp, client, actionator);
        this.users = users;
        this.groups = groups;
        this.topLevel = topLevel;
    }

    @Override
    public void run() {
        List<UserOrGroup> owners = new ArrayList<>();
        users.forEach(u -> owners.add(new UserOrGroup(u)));
        groups.forEach(g -> owners.add(new UserOrGroup(g)));
        for (UserOrGroup ug : owners) {
            NotesIterator iter = new NotesIterator(client, ug, sleepBetweenFilesMs, this, searchCommon, topLevel.addOrGetRootFolder(ug.getId()));
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }

        allJobs.forEach(f -> {
            // A failure or interruption of one iterator is logged and waiting moves on to the
            // next, so one owner does not end the whole search.
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        });
        // Called only once every future has been waited on.
        executor.shutdown();
        LOG.log(Level.INFO, "Finished notes Search");
    }
}
