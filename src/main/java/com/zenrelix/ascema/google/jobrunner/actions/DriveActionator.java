/*
 * Applies and reverts Drive label and permission actions on one Drive item, adding each outcome to
 * a caller-supplied ActionResult. The two entry points taking a confirm path decode a
 * GoogleConfirmInfo from it and hand off to doAction or undoAction. Those resolve the item id,
 * post an ActionChangingEvent, then dispatch each action by type to DriveLabelAction or
 * DrivePermissionAction. The inherited actionsPerformedStore, keyed by task template id, file id
 * and the action's string form, is checked first to skip repeats and is written after each
 * success.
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
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriveActionator extends BaseActionator {

    private static final Logger LOG = Logger.getLogger(DriveActionator.class.getName());
    /**
     * Holds the saved label state that DriveLabelAction writes when setting a label and reads back
     * on undo.
     */
    private final SimpleUndoStore undoStore;
    /**
     * Passed unchanged to DrivePermissionAction for the three permission action types.
     */
    private final GooglePermissionsUndoStore permissionsStore;

    public DriveActionator(WorkPackage wp, IActionsPerformedStore store, SimpleUndoStore undo,
        GooglePermissionsUndoStore perm) {
        super(wp, store);
        this.undoStore = undo;
        this.permissionsStore = perm;
    }

    public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad,
                                                       List<Action> actions) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE),
                true, actions, ad.filePath());

        // The confirm path carries an encoded GoogleConfirmInfo; if it cannot be decoded, the
        // result is failed and no action is attempted.
        Optional<GoogleConfirmInfo> confirmInfoOpt = GoogleConfirmInfo.fromString(ad.confirmPath());

        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("serialization error");
            return ret;
        }

        GoogleConfirmInfo info = confirmInfoOpt.get();
        return doAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);
    }

    public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad,
                                                         List<Action> actions) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE), false,
                actions, ad.filePath());

        Optional<GoogleConfirmInfo> confirmInfoOpt = GoogleConfirmInfo.fromString(ad.confirmPath());

        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to deserialise confirm info");
            return ret;
        }

        GoogleConfirmInfo info = confirmInfoOpt.get();
        return undoAction(ad.filePath(), originalTaskTemplateId, actions, info, ret);
    }

    /**
     * Reverts each action on the Drive item named in info, adding to the caller's ret and
     * returning it. Unlike doAction, it neither loads cloud credentials nor checks the action
     * ignore list.
     */
    public ActionResult undoAction(String path, String originalTaskTemplateId, Collection<Action> actions,
                                   GoogleConfirmInfo info, ActionResult ret) {

        Optional<String> fileIdOpt = info.getDriveItemId();
        if (fileIdOpt.isEmpty()) {
            LOG.warning("No fileId in GoogleConfirmInfo - undoAction");
            ret.fail("No fileId in GoogleConfirmInfo - undoAction");
            return ret;
        }
        String fileId = fileIdOpt.get();
        // The change event is posted once per item, before the loop, even when every action then
        // turns out to be already undone.
        EventBus.eventBus.post(new ActionChangingEvent(fileId, NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE)));

        for (Action act : actions) {
            // A repeat is reported as ok rather than failed. This lookup is outside the try, so an
            // exception from the store leaves the method instead of being recorded in ret.
            Boolean check = actionsPerformedStore.isAlreadyUndone(originalTaskTemplateId, fileId, act.toString());
            if (check) {
                LOG.log(Level.INFO, "Ignoring duplicate undo action on object {0}", path);
                ret.ok();
                continue;
            }
            try {
                // Stays false for any type not listed below, so an unknown type ends as an "undo
                // failed" result.
                boolean actionTaken = false;
                switch (act.getType()) {
                    case GOOGLE_DRIVE_LABEL:
                        actionTaken = DriveLabelAction.undoLabel(originalTaskTemplateId, info, act, undoStore);
                        break;

                    case GOOGLE_DRIVE_REMOVE_ANYONE:
                    case GOOGLE_DRIVE_REMOVE_DOMAIN:
                    case GOOGLE_DRIVE_RESTRICT_TO_OWNER:
                        actionTaken = DrivePermissionAction.revertPermissions(fileId, info, act, permissionsStore);
                        break;
                    default:
                        LOG.warning("Unknown action type");
                }

                // The undo is recorded only on success, so a failed undo is tried again on the
                // next call.
                if (actionTaken) {
                    LOG.log(Level.INFO, "{0} undo action taken on {1} ", new Object[]{act, path});
                    actionsPerformedStore.putUndo(originalTaskTemplateId, fileId, act.toString());
                    ret.ok();
                } else {
                    ret.fail("undo failed");
                    LOG.log(Level.INFO, "{0} undo action failed on {1}", new Object[]{act, path});
                }
            } catch (Exception ex) {
                // Each action is caught separately, so one failure is recorded and the loop goes
                // on with the remaining actions.
                ret.fail(ex.getMessage());
                LOG.warning(ex.getMessage());
            }
        }
        return ret;
    }

    /**
     * Applies each action to the Drive item named in info, recording outcomes into ret. Items on
     * the action ignore list for the configured host are marked ignored and left unchanged.
     */
    public ActionResult doAction(String path, String originalTaskTemplateId, Collection<Action> actions,
                                 GoogleConfirmInfo info, ActionResult ret) {

        Optional<String> fileIdOpt = info.getDriveItemId();
        if (fileIdOpt.isEmpty()) {
            LOG.warning("No fileId in GoogleConfirmInfo - doAction");
            ret.fail("no pathId in confirm info");
            return ret;
        }

        String fileId = fileIdOpt.get();

        // Credentials are checked before the ignore list, because the ignore check needs their
        // host; with no credentials the call fails even for a path that would be ignored.
        Optional<CloudCredentials> creds = SettingsFile.getInstance().getCloudCredentials();
        if (creds.isEmpty()) {
            LOG.warning("No credentials in doAction");
            ret.fail("No credentials in doAction");
            return ret;
        }
        String host = creds.get().getHost();

        if (isActionIgnorePath(host,path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
            return ret;
        }

        // Posted only after the ignore check, so ignored paths produce no change event.
        EventBus.eventBus.post(new ActionChangingEvent(fileId, NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE)));

        for (Action act : actions) {
            // Same key shape as the undo side, but checked against performed actions; a duplicate
            // counts as ok.
            Boolean check = actionsPerformedStore.isAlreadyPerformed(originalTaskTemplateId, fileId, act.toString());
            if (check) {
                LOG.log(Level.INFO, "Ignoring duplicate action on object {0}", path);
                ret.ok();
                continue;
            }
            try {
                boolean actionTaken = false;
                switch (act.getType()) {
                    case GOOGLE_DRIVE_LABEL:
                        actionTaken = DriveLabelAction.setLabel(originalTaskTemplateId, info, act, undoStore);
                        break;

                    case GOOGLE_DRIVE_REMOVE_ANYONE:
                    case GOOGLE_DRIVE_REMOVE_DOMAIN:
                    case GOOGLE_DRIVE_RESTRICT_TO_OWNER:
                        // Permission actions take the file id directly, while label actions read
                        // it from info themselves.
                        actionTaken = DrivePermissionAction.setPermissions(fileId, info, act, permissionsStore);
                        break;
                    default:
                        LOG.warning("Unknown action type");
                }

                if (actionTaken) {
                    // Recording happens only on success, so later calls skip this action but retry
                    // failed ones.
                    actionsPerformedStore.putPerformed(originalTaskTemplateId, fileId, act.toString());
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
        return ret;
    }
}
