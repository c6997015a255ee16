/*
 * Starts one GMailIterator per listed user and per listed group on the inherited executor, waits
 * for all of them, then shuts the executor down. Each iterator gets delegated credentials for its
 * mailbox, the shared mail cache, and its own SearchFolderState from the TopLevel record, keyed by
 * user id or by "group" plus the group id. The runner is itself the iterators' callback, and
 * doAction applies the configured Gmail actions to each reported message when actions run
 * automatically and are not deferred.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.google.jobrunner.actions.GMailActionator;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleMailCache;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
import com.google.api.services.directory.model.Group;
import com.google.api.services.directory.model.User;
import com.google.api.services.gmail.Gmail;
import com.google.auth.oauth2.GoogleCredentials;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class GMailSearchRunner extends BaseGoogleJobRunner implements Runnable {
  private static final Logger LOG = Logger.getLogger(GMailSearchRunner.class.getName());
  private final List<User> users;
  private final List<Group> groups;
   private final GoogleMailCache mailCache;
  private final TopLevel topLevel;
  private final GMailActionator actionator;

    public GMailSearchRunner(WorkPackage wp, List<User> users, List<Group> g, GoogleMailCache mail, IActionsPerformedStore store, SimpleUndoStore undo, TopLevel tl) {
        super(wp);        
        this.users = users;
        this.groups = g;
        this.mailCache= mail;
        topLevel = tl;
        actionator = new GMailActionator(wp, store, undo);
    }

    @Override
    public void run() {
        for (User user: users) {
            // A mailbox whose credentials can't be obtained is logged and skipped; the remaining
            // mailboxes still run.
            Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(user.getPrimaryEmail());
            if (credOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to get credentials for user {0}", user);
                continue;
            }
            
            Gmail gmail = ServiceFactory.getInstance().getGmailFromCredentials(credOpt.get());
          
            // Each iterator is kept beside its future so both stay reachable in allJobs.
            GMailIterator iter = new GMailIterator(new UserOrGroup(user), gmail, sleepBetweenFilesMs, this, searchCommon, mailCache, topLevel.addOrGetRootFolder(user.getId()));
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }
        for (Group group: groups) {
            Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(group.getEmail());
            if (credOpt.isEmpty()) {
                LOG.log(Level.WARNING, "Failed to get credentials for group {0}", group);
                continue;
            }
            
            Gmail gmail = ServiceFactory.getInstance().getGmailFromCredentials(credOpt.get());
            // Group state keys carry a group prefix, which keeps group entries apart from user
            // entries keyed by the raw id.
            GMailIterator iter = new GMailIterator(new UserOrGroup(group), gmail, sleepBetweenFilesMs, this, searchCommon, mailCache,  topLevel.addOrGetRootFolder("group" + group.getId()));
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }
        
        // Waits on each future in turn; a failure in one is logged and the wait moves on, so
        // shutdown comes after every future has been waited on.
        allJobs.forEach(f -> {            
            try {
                                
                f.getKey().get();   
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        });
        executor.shutdown();
        LOG.log(Level.INFO, "Finished gmail Search");
    }

    @Override
    ActionResult doAction(GoogleFileInfo fi, String origTaskInstanceId, GoogleConfirmInfo confirm) {
        // Returns an empty result unless actions are automatic, not deferred, and at least one is
        // configured for the Google Mail area.
        if (searchCommon.getActions().isApplyAutomatically() && !searchCommon.getActions().isApplyActionsDeferred() ) {
            List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL));
            if (!actions.isEmpty()) {
                ActionResult res = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL), true, actions, fi.getConfirmPath());
                return this.actionator.doAction(fi.getPath(), origTaskInstanceId, actions, confirm, res);
            }
        }
        return ActionResult.createEmptyResult();
    }

}
