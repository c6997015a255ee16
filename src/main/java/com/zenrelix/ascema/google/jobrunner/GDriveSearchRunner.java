/*
 * Starts one GDriveIterator for each user and each group on the inherited executor, then waits for
 * all of them. Each iterator gets a Drive service built from credentials for that account's email,
 * and its own root resume state taken from TopLevel. An account whose credentials cannot be
 * obtained is logged and skipped. The runner is also the callback passed to every iterator.
 * doAction applies the configured Google Drive actions to a found file through a DriveActionator,
 * but only when actions are applied automatically and not deferred.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.google.jobrunner.actions.DriveActionator;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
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

public class GDriveSearchRunner extends BaseGoogleJobRunner implements Runnable {

    private static final Logger LOG = Logger.getLogger(GDriveSearchRunner.class.getName());

    private final List<User> users;
    private final List<Group> groups;
    private final GoogleFileCache cache;

    private final TopLevel topLevel;
    private final DriveActionator actionator;

    public GDriveSearchRunner(WorkPackage wp, List<User> users,
            List<Group> groups,
            GoogleFileCache cache, IActionsPerformedStore store, SimpleUndoStore undo,
            GooglePermissionsUndoStore permissionsStore, TopLevel topLevel) {
        super(wp);
        this.users = users;
        this.groups = groups;
        this.cache = cache;
        this.topLevel = topLevel;
        // A single actionator, built here with the shared stores, serves every file this runner
        // acts on.
        this.actionator = new DriveActionator(wp, store, undo, permissionsStore);
    }

    @Override
    public void run() {
        // One FileHelpers instance is shared by all the iterators this run starts.
        FileHelpers helper = new FileHelpers();

        for (User user : users) {
            Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(user.getPrimaryEmail());

            if (credOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to get credentials for user {0}", user);
                continue;
            }

            // User Drive
            Drive drive = ServiceFactory.getInstance().getDriveFromCredentials(credOpt.get());

            GDriveIterator iter = new GDriveIterator(new UserOrGroup(user), drive,
                    cache, sleepBetweenFilesMs, this, this.config, searchCommon, helper,
                    this.topLevel.addOrGetRootFolder(user.getId()));
            // The future is kept with its iterator in allJobs, which the base class holds.
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }

        for (Group group : groups) {
            Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(group.getEmail());

            if (credOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to get credentials for group {0}", group);
                continue;
            }

            // Group Drive
            Drive drive = ServiceFactory.getInstance().getDriveFromCredentials(credOpt.get());

            GDriveIterator iter = new GDriveIterator(new UserOrGroup(group), drive,
                    cache, sleepBetweenFilesMs, this, this.config, searchCommon, helper,
                    this.topLevel.addOrGetRootFolder("group" + group.getId()));
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }

        // Waits on each future in the order it was submitted. An interruption or a failed iterator
        // is logged, and waiting moves on to the next one.
        allJobs.forEach((f) -> {
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        });

        // shutdown runs only after every wait has returned, so no submitted search is still
        // pending here.
        executor.shutdown();
        LOG.log(Level.INFO, "Finished gdrive Search");
    }

    @Override
    ActionResult doAction(GoogleFileInfo fi, String origTaskInstanceId, GoogleConfirmInfo confirm) {

        if (this.searchCommon.getActions().isApplyAutomatically() && !this.searchCommon.getActions().isApplyActionsDeferred()) {
            List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(
                    CloudPlatformAreaType.GOOGLE_DRIVE));

            if (!actions.isEmpty()) {
                ActionResult ret = new ActionResult(NamedArea.fromCloud(
                        CloudPlatformAreaType.GOOGLE_DRIVE), true, actions, fi.getPath());
                return actionator.doAction(fi.getPath(), origTaskInstanceId, actions, confirm, ret);
            } else {
                return ActionResult.createEmptyResult();
            }
        } else {
            return ActionResult.createEmptyResult();
        }
    }
}
