/*
 * Applies and reverses Gmail label actions on one message for the job runner. The two public path
 * methods decode the confirm string into a GoogleConfirmInfo and pass it to doAction or
 * undoAction. Those pull the message id, user email and user id from it, get per-user Google
 * credentials and a Gmail client, then walk the actions and hand each label change to
 * GmailLabelAction. The inherited actions-performed store is checked before each action and
 * written after it, so repeated runs skip work already recorded. All outcomes collect on the
 * single ActionResult passed along the chain.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.BaseActionator;
import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.google.jobrunner.GoogleCredentialsFactory;
import com.zenrelix.ascema.google.jobrunner.ServiceFactory;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;
import com.google.api.services.gmail.Gmail;
import com.google.auth.oauth2.GoogleCredentials;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * perform and undo the actions on gmail messages
 */
public class GMailActionator extends BaseActionator {

    private final static Logger LOG = Logger.getLogger(GMailActionator.class.getName());

    /**
     * Shared with GmailLabelAction, which caches created label ids here under the "mail_label"
     * group so later messages find the same label.
     */
    private final SimpleUndoStore undoStore;

    /**
     * The work package and performed-actions store go to BaseActionator; actionsPerformedStore and
     * isActionIgnorePath used below are inherited from it.
     */
    public GMailActionator(WorkPackage wp, IActionsPerformedStore store, SimpleUndoStore undo) {
        super(wp, store);
        undoStore = undo;
    }

    /**
     * Entry point for applying actions: the result is built first with the Gmail area, a true flag
     * (the undo path passes false) and the object path, so even a decode failure returns a
     * filled-in result.
     */
    public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {
        // given the list of actions for the decision from the template
        // go through the actions and apply them as necessary
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL), true, actions, ad.filePath());

        // The confirm path carries a serialised GoogleConfirmInfo rather than a location; a string
        // that does not parse ends the call with a failed result and no Gmail calls.
        Optional<GoogleConfirmInfo> confirmInfoOpt = GoogleConfirmInfo.fromString(ad.confirmPath());

        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("deserialisation error");
            return ret;
        }
        GoogleConfirmInfo info = confirmInfoOpt.get();

        return doAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);
    }

    /**
     * Mirrors the apply entry point, differing only in the false flag on the result and in
     * delegating to undoAction.
     */
    public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {
        // given the list of actions for the decision from the template
        // go through the actions and undo them as necessary
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL), false, actions,ad.filePath());

        Optional<GoogleConfirmInfo> confirmInfoOpt = GoogleConfirmInfo.fromString(ad.confirmPath());

        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to deserialise");
            return ret;
        }
        GoogleConfirmInfo info = confirmInfoOpt.get();

        return undoAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);
    }

    /**
     * Undo needs, in order, a message id, a user or group email for credentials, and a user or
     * group id for the Gmail calls; the first missing one fails the result and returns before any
     * network work. Unlike doAction it reads no cloud settings and does not check the ignore list.
     */
    public ActionResult undoAction(String path, String originalTaskTemplateId, Collection<Action> actions, GoogleConfirmInfo info, ActionResult ret) {

        Optional<String> msgIdOpt = info.getMessageId();

        if (msgIdOpt.isEmpty()) {
            LOG.warning("no message id in confirm info");
            ret.fail("no message id in confirm info");
            return ret;
        }

        String msgId = msgIdOpt.get();

        Optional<String> email = info.getUserOrGroupEmail();

        if (email.isEmpty()) {
            LOG.info("no user/group email in confirm info");
            ret.fail("no user/group email in confirm info");
            return ret;
        }

        Optional<String> ugOpt = info.getUserOrGroupId();

        if (ugOpt.isEmpty()) {
            LOG.warning("no user or group in confirm info");
            ret.fail("no user/group email in confirm info");
            return ret;
        }

        String userId = ugOpt.get();

        // Credentials are resolved per email, so the Gmail client acts as that user or group.
        Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(email.get());

        if (credOpt.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to get credentials for undo {0}", email.get());
            ret.fail("Failed to get credentials for undo " + email.get());
            return ret;
        }

        Gmail gmail = ServiceFactory.getInstance().getGmailFromCredentials(credOpt.get());

        // Posted once before the loop and keyed by message id, so listeners hear of the change
        // even if every action is then skipped as a duplicate.
        EventBus.eventBus.post(new ActionChangingEvent(msgId, NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL)));

        for (Action act : actions) {

            // Duplicates are keyed on template id, message id and the action's string form; an
            // action already undone counts as ok without touching Gmail, so rerunning the same
            // undo repeats no Gmail work.
            Boolean check = actionsPerformedStore.isAlreadyUndone(originalTaskTemplateId, msgId, act.toString());
            if (check) {
                LOG.log(Level.INFO, "Ignoring duplicate undo action on object {0}", path);
                ret.ok();
                continue;
            }
            try {
                boolean actionTaken = false;
                // Only label actions are handled; any other type just logs, leaves actionTaken
                // false and so records an undo failure.
                switch (act.getType()) {
                    case GOOGLE_MAIL_LABEL -> actionTaken = GmailLabelAction.removeLabel(info, act, userId, gmail, undoStore);
                    default -> LOG.warning("Unknown action type");
                }
                if (actionTaken) {
                    LOG.log(Level.INFO, "{0} undo action taken on {1} ", new Object[]{act, path});
                    // Recorded only after Gmail reports success, so a failed or thrown action is
                    // tried again on the next run.
                    actionsPerformedStore.putUndo(originalTaskTemplateId, msgId, act.toString());
                    ret.ok();
                } else {
                    ret.fail("undo failed");
                    LOG.log(Level.INFO, "{0} undo action failed on {1}", new Object[]{act, path});
                }
            } catch (Exception ex) {
                // Exceptions are caught per action, so one failure marks the result but the later
                // actions still run.
                ret.fail(ex.getMessage());
                LOG.warning(ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Runs the same checks as undoAction, plus the configured cloud credentials, whose host is
     * needed only for the ignore-path test. A path on that list marks the result ignored and skips
     * both the change event and every action.
     */
    public ActionResult doAction(String path, String originalTaskTemplateId, Collection<Action> actions, GoogleConfirmInfo info, ActionResult ret) {

        Optional<String> msgIdOpt = info.getMessageId();

        if (msgIdOpt.isEmpty()) {
            LOG.warning("no message id in confirm info");
            ret.fail("no message id in confirm info");
            return ret;
        }

        String msgId = msgIdOpt.get();

        Optional<CloudCredentials> creds = SettingsFile.getInstance().getCloudCredentials();

        if (creds.isEmpty()) {
            LOG.warning("No credentials in doAction");
            ret.fail("No credentials in doAction");
            return ret;
        }
        String host = creds.get().getHost();

        Optional<String> email = info.getUserOrGroupEmail();

        if (email.isEmpty()) {
            LOG.info("no user/group email in confirm info");
            ret.fail("no user/group email in confirm info");
            return ret;
        }

        Optional<String> ugOpt = info.getUserOrGroupId();

        if (ugOpt.isEmpty()) {
            LOG.warning("no user or group in confirm info");
            ret.fail("no user/group email in confirm info");
            return ret;
        }

        String userId = ugOpt.get();

        Optional<GoogleCredentials> credOpt = GoogleCredentialsFactory.getCredentailsForUser(email.get());

        if (credOpt.isEmpty()) {
            LOG.log(Level.WARNING, "Failed to get credentials for undo {0}", email.get());
            ret.fail("Failed to get credentials for undo");
            return ret;
        }

        Gmail gmail = ServiceFactory.getInstance().getGmailFromCredentials(credOpt.get());

        // This test runs only after credentials and the Gmail client are built, so a missing
        // credential fails the result even for a path that would be ignored.
        if (isActionIgnorePath(host,path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
        } else {
            EventBus.eventBus.post(new ActionChangingEvent(msgId, NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL)));
            for (Action act : actions) {

                Boolean check = actionsPerformedStore.isAlreadyPerformed(originalTaskTemplateId, msgId, act.toString());
                if (check) {
                    LOG.log(Level.INFO, "Ignoring duplicate action on object {0}", path);
                    ret.ok();
                    continue;
                }
                try {
                    boolean actionTaken = false;
                    switch (act.getType()) {
                        case GOOGLE_MAIL_LABEL -> actionTaken = GmailLabelAction.setLabel(info, act, userId, gmail, undoStore);
                        default -> LOG.warning("Unknown action type");
                    }
                    if (actionTaken) {
                        // Written only on success: with two label actions where the second throws,
                        // one performed record is left and a rerun applies just the second.
                        actionsPerformedStore.putPerformed(originalTaskTemplateId, msgId, act.toString());
                        LOG.log(Level.INFO, "{0} action taken on {1} ", new Object[]{act, path});
                        ret.ok();
                    } else {
                        LOG.log(Level.INFO, "{0} action failed on {1} ", new Object[]{act, path});
                        ret.fail("action failed");
                    }
                } catch (Exception ex) {
                    ret.fail(ex.getMessage());
                    LOG.warning(ex.getMessage());
                }
            }
        }
        return ret;
    }
}
