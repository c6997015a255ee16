/*
 * Applies and reverses calendar category actions on Office 365 events. The FromPathAndConfirmPath
 * entry points decode the action data's confirm string into an O365ConfirmInfo and pass it, with a
 * fresh ActionResult, to doAction or undoAction. Those methods need a user id and an event id,
 * announce the change on the event bus, and then run each action once. The actions-performed store
 * lets them skip work already done for the same task template, event and action. Category changes
 * go through a CategoryHelper built from the client given to the constructor, and outcomes are
 * recorded on the returned ActionResult.
 */
package com.zenrelix.ascema.o365.jobrunner.calendar;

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
import com.zenrelix.ascema.o365.jobrunner.outlook.CategoryHelper;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalendarActionator extends BaseActionator {

    private static final Logger LOG = Logger
            .getLogger(CalendarActionator.class.getName());
    private final CategoryHelper categoryHelper;

    public CalendarActionator(WorkPackage wp, IActionsPerformedStore store, O365Client client) {
        super(wp, store);
        this.categoryHelper = new CategoryHelper(client);
    }

    /**
     * This entry point builds its result with true where the undo entry point passes false. A
     * confirm string that cannot be decoded fails the result before any action runs.
     */
    public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR), true, actions, ad.filePath());
        Optional<O365ConfirmInfo> confirmInfoOpt = O365ConfirmInfo.fromString(ad.confirmPath());
        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to deserialise confirm info");
            return ret;
        }
        O365ConfirmInfo info = confirmInfoOpt.get();
        return doAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);
    }
    
    public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR), false, actions, ad.filePath());
        Optional<O365ConfirmInfo> confirmInfoOpt = O365ConfirmInfo.fromString(ad.confirmPath());
        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to deserialise confirm info");
            return ret;
        }
        O365ConfirmInfo info = confirmInfoOpt.get();
        return undoAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);
    }    

    /**
     * Unlike doAction, this method checks neither credentials nor the action ignore list. Only
     * USER_ID is read, so an entry made for a group calendar has no user id and fails here.
     */
    public ActionResult undoAction(String path, String originalTaskTemplateId, Collection<Action> actions, O365ConfirmInfo info, ActionResult ret) {
        Optional<String> userOpt = info.getUserId();
        Optional<String> eventOpt = info.getEventId();
        if (userOpt.isEmpty() || eventOpt.isEmpty()) {
            LOG.warning("Not enough info in O365ConfirmInfo - doAction");
            ret.fail("Not enough info in O365ConfirmInfo");
            return ret;
        }
        final String userId = userOpt.get();
        final String eventId = eventOpt.get();
        // The key is the plain concatenation of the two ids, so user "u1" and event "e9" give
        // "u1e9". The same key is used for the bus post and for the store, so doAction and
        // undoAction must build it the same way.
        final String key = userId + eventId;
        EventBus.eventBus.post(
                new ActionChangingEvent(
                        key,
                        NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR)));
        // Each action is checked and run on its own. An already undone action counts as ok, and a
        // failure or exception on one does not stop the rest, so the result can collect several ok
        // and fail calls.
        for (Action act : actions) {
            Boolean check = actionsPerformedStore.isAlreadyUndone(originalTaskTemplateId, key, act.toString());
            if (check) {
                LOG.log(Level.INFO, "Ignoring duplicate undo action on object {0}", path);
                ret.ok();
                continue;
            }
            try {
                boolean actionTaken = false;
                switch (act.getType()) {
                    // Only category actions are handled; any other type falls to default, leaves
                    // actionTaken false and so fails the result. A category value that does not
                    // deserialise also fails without calling the helper.
                    case O365_CALENDAR_CATEGORY:
                        Optional<O365Category> optcat = O365CategorySerialisation.fromJson(act.getValue());
                        if (optcat.isEmpty()) {
                            LOG.log(Level.WARNING, "failed to deserialise category {0}", act.getValue());
                            actionTaken = false;
                            break;
                        }
                        actionTaken = categoryHelper.removeCategoryFromEvent(userId, eventId, optcat.get());
                        break;

                    default:
                        LOG.warning("Unknown action type");
                }
                if (actionTaken) {
                    LOG.log(Level.INFO, "{0} undo action taken on {1} ", new Object[]{act, path});
                    // The undo is recorded only after the helper reports success, so a failed undo
                    // is tried again next time rather than skipped as a duplicate.
                    actionsPerformedStore.putUndo(originalTaskTemplateId, key, act.toString());
                    ret.ok();
                } else {
                    ret.fail("undo action failed");
                    LOG.log(Level.INFO, "{0} undo action failed on {1}", new Object[]{act, path});
                }

            } catch (Exception ex) {
                ret.fail(ex.getMessage());
                LOG.warning(ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Requires the user and event ids, then cloud credentials from the settings file, because the
     * ignore-path check is keyed on the credentials' host. An ignored path marks the result
     * ignored, posts no event and runs no action.
     */
    public ActionResult doAction(String path, String originalTaskTemplateId, Collection<Action> actions, O365ConfirmInfo info, ActionResult ret) {
        Optional<String> userOpt = info.getUserId();
        Optional<String> eventOpt = info.getEventId();
        if (userOpt.isEmpty() || eventOpt.isEmpty()) {
            LOG.warning("Not enough info in O365ConfirmInfo - doAction");
            ret.fail("Not enough info in O365ConfirmInfo");
            return ret;
        }
        final String userId = userOpt.get();
        final String eventId = eventOpt.get();
        final String key = userId + eventId;
        Optional<CloudCredentials> creds = SettingsFile.getInstance().getCloudCredentials();
        if (creds.isEmpty()) {
            LOG.warning("No credentials in doAction");
            ret.fail("No credentials in doAction");
            return ret;

        }
        String host = creds.get().getHost();
        if (isActionIgnorePath(host, path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
        } else {
            // Posted before the loop, even if every action then turns out to be a duplicate.
            EventBus.eventBus.post(
                    new ActionChangingEvent(
                            key,
                            NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR)));
            for (Action act : actions) {
                // The store is keyed by template id, event key and the action's string form, so
                // the same action under a different template id runs again.
                Boolean check = actionsPerformedStore.isAlreadyPerformed(originalTaskTemplateId, key, act.toString());
                if (check) {
                    LOG.log(Level.INFO, "Ignoring duplicate action on object {0}", path);
                    ret.ok();
                    continue;
                }
                try {
                    boolean actionTaken = false;
                    switch (act.getType()) {
                        case O365_CALENDAR_CATEGORY:
                            Optional<O365Category> optcat = O365CategorySerialisation.fromJson(act.getValue());
                            if (optcat.isEmpty()) {
                                LOG.log(Level.WARNING, "failed to deserialise category {0}", act.getValue());
                                actionTaken = false;
                                break;
                            }
                            actionTaken = categoryHelper.addCategoryToEvent(userId, eventId, optcat.get());
                            break;

                        default:
                            LOG.warning("Unknown action type");
                    }
                    if (actionTaken) {
                        // The action is stored before ok is set and only on success, so failed
                        // actions stay eligible for a later attempt.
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
