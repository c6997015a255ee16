/*
 * Applies and reverses Outlook category actions on one mail message, found by its user, folder and
 * message ids. The two entry points that take a confirm path build an ActionResult for the O365
 * mail area, parse the confirm path into an O365ConfirmInfo, and pass it to doAction or
 * undoAction. Both loops check the inherited actionsPerformedStore under a key built from the
 * three ids. An action already recorded there is reported ok without calling the server, and each
 * successful change is recorded afterwards. The CategoryHelper built from the O365Client makes the
 * actual add and remove calls.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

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
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365Category;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365CategorySerialisation;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inherits the work package and the performed-actions store from BaseActionator, and adds only the
 * category helper that mail actions need.
 */
public class OutlookActionator extends BaseActionator {

    private static final Logger LOG = Logger.getLogger(OutlookActionator.class.getName());

    /**
     * Built once per actionator and reused for every message and action it handles.
     */
    private final CategoryHelper categoryHelper;

    public OutlookActionator(WorkPackage wp, IActionsPerformedStore actionsPerformedStore, O365Client client) {
        super(wp, actionsPerformedStore);

        this.categoryHelper = new CategoryHelper(client);
    }

    /**
     * Entry point for applying actions. The result is created with true, where the undo entry
     * point passes false, and carries the file path. A confirm path that cannot be parsed fails
     * the result before any action runs.
     */
    public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {

        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL),
                true,
                actions,
                ad.filePath());

        // The confirm path holds the serialised ids needed to find the message; an empty Optional
        // means it could not be parsed.
        Optional<O365ConfirmInfo> confirmInfoOpt = O365ConfirmInfo.fromString(ad.confirmPath());
        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to desirialese");
            return ret;
        }

        O365ConfirmInfo info = confirmInfoOpt.get();

        return doAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);

    }

    /**
     * Mirror of doActionFromPathAndConfirmPath that builds the result with false and hands over to
     * undoAction instead.
     */
    public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {
     
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL),
                false,
                actions,
                ad.filePath());

        Optional<O365ConfirmInfo> confirmInfoOpt = O365ConfirmInfo.fromString(ad.confirmPath());
        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to desirialese");
            return ret;
        }

        O365ConfirmInfo info = confirmInfoOpt.get();

        return undoAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);
     
    }
    
    /**
     * Removes each category in actions from the message. Unlike doAction, it neither reads cloud
     * credentials nor checks the action ignore list. Each action adds its own ok or fail to ret,
     * so one call can record mixed outcomes across several actions.
     */
    public ActionResult undoAction(String path, String originalTaskTemplateId, Collection<Action> actions, O365ConfirmInfo info, ActionResult ret) {

        Optional<String> userOpt = info.getUserId();
        Optional<String> folderOpt = info.getFolderId();
        Optional<String> messageOpt = info.getMessageId();

        if (userOpt.isEmpty()
                || folderOpt.isEmpty()
                || messageOpt.isEmpty()) {
            LOG.warning("Not enough info in O365ConfirmInfo - doAction");
            ret.fail("Not enough info in O365ConfirmInfo");
            return ret;
        }

        String userId = userOpt.get();
        String folderId = folderOpt.get();
        String messageId = messageOpt.get();

        // Plain concatenation with no separator: ids u1, f2 and m3 give the key u1f2m3. The same
        // key is used for the event and for every store lookup and write, so doAction and
        // undoAction must build it the same way.
        String key = userId + folderId + messageId;

        // The change for this key is announced before any category is touched, and it is posted
        // even when every action later proves to be a duplicate.
        EventBus.eventBus.post(new ActionChangingEvent(key, NamedArea.fromCloud(
                        CloudPlatformAreaType.O365_MAIL)));

        Boolean check;
        for (Action act : actions) {

            // The duplicate check uses the action's toString, so two actions with the same string
            // form count as one.
            check = actionsPerformedStore.isAlreadyUndone(originalTaskTemplateId, key, act.toString());

            if (check) {
                LOG.log(Level.INFO, "Ignoring duplicate undo action on object {0}",
                        path);
                ret.ok();
                continue;
            }

            try {
                boolean actionTaken = false;

                // Only category actions do anything here. Any other type leaves actionTaken false
                // and is therefore reported as a failed undo.
                switch (act.getType()) {
                    case O365_OUTLOOK_CATEGORY:
                        Optional<O365Category> optcat = O365CategorySerialisation.fromJson(act.getValue());
                        if (optcat.isEmpty()) {
                            LOG.log(Level.WARNING, "failed to deserialise category {0}", act.getValue());
                            actionTaken = false;
                        } else {
                            actionTaken = categoryHelper.removeCategoryFromMessage(userId,
                                    folderId,
                                    messageId,
                                    optcat.get());
                        }
                        break;

                    default:
                        LOG.warning("Unknown action type");
                        break;
                }

                if (actionTaken) {
                    LOG.log(Level.INFO, "{0} undo action taken on {1} ", new Object[]{act, path});
                    // The undo is recorded only after the helper reports success, so a failed
                    // removal is not marked done and is attempted again on a later call.
                    actionsPerformedStore.putUndo(originalTaskTemplateId, key, act.toString());
                    ret.ok();

                } else {
                    ret.fail("undo failed");
                    LOG.log(Level.INFO, "{0} undo action failed on {1}", new Object[]{act, path});
                }

            } catch (Exception ex) {
                // An exception from one action fails that action, but the loop carries on with the
                // remaining actions.
                ret.fail(ex.getMessage());
                LOG.warning(ex.getMessage());
            }

        }

        return ret;

    }
    
    
    /**
     * Adds each category in actions to the message. It returns early when ids or cloud credentials
     * are missing. When the path is on the action ignore list for the configured host, it marks
     * the result ignored and contacts nothing.
     */
    public ActionResult doAction(String path, String originalTaskTemplateId, Collection<Action> actions, O365ConfirmInfo info, ActionResult ret) {

        Optional<String> userOpt = info.getUserId();
        Optional<String> folderOpt = info.getFolderId();
        Optional<String> messageOpt = info.getMessageId();

        if (userOpt.isEmpty()
                || folderOpt.isEmpty()
                || messageOpt.isEmpty()) {
            LOG.warning("Not enough info in O365ConfirmInfo - doAction");
            ret.fail("Not enough info in O365ConfirmInfo ");
            return ret;
        }

        String userId = userOpt.get();
        String folderId = folderOpt.get();
        String messageId = messageOpt.get();

        String key = userId + folderId + messageId;

        Optional<CloudCredentials> creds = SettingsFile.getInstance().getCloudCredentials();
        if (creds.isEmpty()) {
            LOG.warning("No credentials in doAction");
            ret.fail("No credentials in doAction");
            return ret;
        }

        String host = creds.get().getHost();

        // The host from the stored credentials scopes the ignore-list check. In the ignored branch
        // no event is posted and nothing is recorded in the store.
        if (isActionIgnorePath(host, path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action",
                    path);
            ret.ignore();

        } else {

            EventBus.eventBus.post(new ActionChangingEvent(key, NamedArea.fromCloud(
                            CloudPlatformAreaType.O365_MAIL)));

            Boolean check;
            for (Action act : actions) {

                // A match in the performed store is reported ok and skipped, so rerunning the same
                // template over the same message does not add the category again.
                check = actionsPerformedStore.isAlreadyPerformed(originalTaskTemplateId, key, act.toString());

                if (check) {
                    ret.ok();
                    LOG.log(Level.INFO, "Ignoring duplicate action on object {0}",
                            path);
                    continue;
                }

                try {
                    boolean actionTaken = false;

               
                    // As in undoAction, any type other than a category leaves actionTaken false
                    // and counts as a failure.
                    switch (act.getType()) {
                        case O365_OUTLOOK_CATEGORY:
                            
                            Optional<O365Category> optcat = O365CategorySerialisation.fromJson(act.getValue());
                            if (optcat.isEmpty()) {
                                LOG.log(Level.WARNING, "failed to deserialise category {0}", act.getValue());
                                actionTaken = false;
                            } else {

                                actionTaken = categoryHelper.addCategoryToMessage(userId,
                                        folderId,
                                        messageId,
                                        optcat.get());

                            }

                            break;

                        default:
                            LOG.warning("Unknown action type");
                            break;

                    }

                    if (actionTaken) {
                        // Recorded before ok is reported, so a later call with the same template
                        // id, key and action string takes the duplicate branch.
                        actionsPerformedStore.putPerformed(originalTaskTemplateId, key, act.toString());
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
