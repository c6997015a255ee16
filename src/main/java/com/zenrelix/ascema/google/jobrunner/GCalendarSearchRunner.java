/*
 * Starts one GCalendarIterator per user and per group on the base runner's executor. Each iterator
 * gets its own Calendar and Drive clients and its own pause/resume state under the top-level
 * state. The runner then waits for every submitted job and shuts the executor down. Users or
 * groups whose credentials can't be obtained are logged and skipped. The runner also serves as the
 * iterators' callback for found events, and doAction returns an empty result for every request.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.directory.model.Group;
import com.google.api.services.directory.model.User;
import com.google.api.services.drive.Drive;
import com.google.auth.oauth2.GoogleCredentials;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class GCalendarSearchRunner extends BaseGoogleJobRunner implements Runnable {
    private static final Logger LOG = Logger.getLogger(GCalendarSearchRunner.class.getName());

    private final List<User> users;
    private final List<Group> groups;
    private final TopLevel topLevelState;

    public GCalendarSearchRunner(WorkPackage wp, List<User> users, List<Group> groups, TopLevel topLevelState) {
        super(wp);
        this.users = users;
        this.groups = groups;
        this.topLevelState = topLevelState;
    }

    @Override
    public void run() {
        for (User user : users) {
            Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(user.getPrimaryEmail());
            if (credOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to get credentials for user {0}", user);
                continue;
            }
            Calendar calService = ServiceFactory.getInstance().getCalendarFromCredentials(credOpt.get());
            Drive drive = ServiceFactory.getInstance().getDriveFromCredentials(credOpt.get());
            // A user's resume state is keyed by the user id. Group keys carry a "group" prefix, so
            // a group and a user with the same id never share state.
            GCalendarIterator iter = new GCalendarIterator(new UserOrGroup(user), drive, calService, sleepBetweenFilesMs, this, searchCommon, topLevelState.addOrGetRootFolder(user.getId()));
            // The iterator is kept next to its future, so the job and the object that runs it stay
            // paired.
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }
        for (Group group : groups) {
            Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(group.getEmail());
            if (credOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to get credentials for group {0}", group);
                continue;
            }
            Calendar calService = ServiceFactory.getInstance().getCalendarFromCredentials(credOpt.get());
            Drive drive = ServiceFactory.getInstance().getDriveFromCredentials(credOpt.get());
            GCalendarIterator iter = new GCalendarIterator(new UserOrGroup(group), drive, calService, sleepBetweenFilesMs, this, searchCommon, topLevelState.addOrGetRootFolder("group"+group.getId()));
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }

        // Jobs are awaited in submission order. A job that failed or was interrupted is logged,
        // and waiting continues with the next one.
        allJobs.forEach((f) -> {
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        });
        // Shutdown happens only after every future has completed, so no running iterator is cut
        // off.
        executor.shutdown();
        LOG.log(Level.INFO, "Finished calendar Search");
    }

    @Override
    ActionResult doAction(GoogleFileInfo fi, String origTaskInstanceId, GoogleConfirmInfo confirm) {
        return ActionResult.createEmptyResult();
    }
}
