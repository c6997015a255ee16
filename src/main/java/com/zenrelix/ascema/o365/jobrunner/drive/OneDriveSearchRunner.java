/*
 * Starts one OneDriveIterator on the inherited executor for each drive of each user and group,
 * with this runner as the file callback. It then waits for all of them and shuts the executor
 * down. Each iterator gets its own root folder state from topLevel under a key that keeps user and
 * group drives apart, so a paused search can resume drive by drive.
 */
package com.zenrelix.ascema.o365.jobrunner.drive;

import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.o365.jobrunner.BaseO365JobRunner;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Actionator;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class OneDriveSearchRunner extends BaseO365JobRunner implements
        IOneDriveIterationCallback, Runnable {

    private static final Logger LOG
            = Logger.getLogger(OneDriveSearchRunner.class.getName());

    private final O365FileCache cache;
    private final List<User> users;
    private final List<Group> groups;
    private final TopLevel topLevel;

    
    public OneDriveSearchRunner(WorkPackage wp, O365Client client, O365Actionator actionator,
            List<User> users, List<Group> groups, O365FileCache cache,             
            TopLevel topLevel) {
        super(wp, client, actionator);
        this.users = users;
        this.groups = groups;
        this.cache = cache;
        
        this.topLevel = topLevel;
    }

    @Override
    public void run() {
        for (User user : users) {
            List<Drive> drives = client.getDrives(new UserOrGroup(user));
            for (Drive d : drives) {
                OneDriveIterator iter
                        = new OneDriveIterator(client,
                                new UserOrGroup(user),
                                d,
                                cache,
                                this.sleepBetweenFilesMs,
                                this, searchCommon,
                                topLevel.addOrGetRootFolder(user.getId() + "_" + d.getId()));
                // The future and its iterator are kept together in the inherited allJobs list.
                allJobs.add(Pair.of(executor.submit(iter), iter));
            }
        }


        for (Group group : groups) {
            List<Drive> drives = client.getDrives(new UserOrGroup(group));
            for (Drive d : drives) {
                OneDriveIterator iter
                        = new OneDriveIterator(client,
                                new UserOrGroup(group),
                                d,
                                cache,
                                this.sleepBetweenFilesMs,
                                this, searchCommon,
                                topLevel.addOrGetRootFolder("group" + group.getId() + "_" + d.getId()));
                allJobs.add(Pair.of(executor.submit(iter), iter));
            }
        }
        
        // Waits in submission order. A failed or interrupted iterator is only logged, and the
        // remaining ones are still awaited.
        allJobs.forEach(f -> {
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        });
        // Runs only after every future has finished. No further tasks can be submitted to this
        // executor afterwards.
        executor.shutdown();
        LOG.log(Level.INFO, "Finished onedrive Search");
    }

}
