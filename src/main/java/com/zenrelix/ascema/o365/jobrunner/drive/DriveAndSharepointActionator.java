/*
 * Applies and reverts permission-restricting actions on OneDrive and SharePoint drive items. The
 * two FromPathAndConfirmPath entry points parse the serialised confirm info in ActionData and then
 * hand off to doAction or undoAction. Those methods resolve a drive id, build a key from the drive
 * id and item id, post an ActionChangingEvent, and then loop over the actions. Each action is
 * checked against the inherited actionsPerformedStore so that repeats are skipped. Otherwise it is
 * sent to PermissionsActionsHelper and recorded if it succeeded. Every outcome is written into the
 * one ActionResult that the method returns.
 */
package com.zenrelix.ascema.o365.jobrunner.drive;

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
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.microsoft.graph.beta.models.Drive;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

// post process actionator:
// read actions - possibilities are:
//  - restrict sharing to the organisation
//  - restrict sharing to the owner(s) of the drive
//  - do nothing
//  - ignore actions for specific paths
public class DriveAndSharepointActionator extends BaseActionator {

    private static final Logger LOG
            = Logger.getLogger(DriveAndSharepointActionator.class.getName());
    /**
     * Used both by the permissions helper and to look up the drive behind a SharePoint site id.
     */
    private final O365Client client;

    /**
     * Built from the same client and the undo store passed in; every recognised action type in
     * doAction and undoAction goes through it.
     */
    private final PermissionsActionsHelper permissionsHelper;
    private final CloudPlatformAreaType area;

    public DriveAndSharepointActionator(
            CloudPlatformAreaType cp,
            WorkPackage wp,
            IActionsPerformedStore store,
            O365PermissionUndoStore permissionsUndoStore,
            O365Client client) {
        super(wp, store);
        this.client = client;
        this.area = cp;
        this.permissionsHelper = new PermissionsActionsHelper(
                permissionsUndoStore, client);
    }

    public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {
        // The boolean is true here and false in the undo entry point. The named area on the result
        // is fixed to OneDrive, while the real area from ad is what doAction uses to pick how the
        // drive id is found.
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE), true, actions, ad.filePath());

        Optional<O365ConfirmInfo> confirmInfoOpt
                = O365ConfirmInfo.fromString(ad.confirmPath());
        // If the confirm path cannot be parsed, the result fails before any drive or store is
        // touched.
        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to deserialise confirm info");
            return ret;
        }

        O365ConfirmInfo info = confirmInfoOpt.get();
        return doAction(ad.filePath(), originalTaskTemplateId, actions, info, ad.area().getCloudAreaType(), ret);

    }

    /**
     * Mirrors doActionFromPathAndConfirmPath but builds an undo result and calls undoAction.
     */
    public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionData ad, List<Action> actions) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE), false, actions, ad.filePath());

        Optional<O365ConfirmInfo> confirmInfoOpt
                = O365ConfirmInfo.fromString(ad.confirmPath());
        if (confirmInfoOpt.isEmpty()) {
            LOG.log(Level.INFO, "Failed to deserialise confirm info {0}", ad.confirmPath());
            ret.fail("Failed to deserialise confirm info");
            return ret;
        }

        O365ConfirmInfo info = confirmInfoOpt.get();
        return undoAction(ad.filePath(), originalTaskTemplateId, actions, info, ad.area().getCloudAreaType(), ret);

    }

    /**
     * Reverts each action on one drive item and records the undo so that a repeat is skipped. The
     * key is the drive id and item id joined with no separator, so drive "d1" and item "i9" give
     * "d1i9". doAction builds the same key, so undo checks line up with what doAction recorded.
     */
    public ActionResult undoAction(String path,
            String originalTaskTemplateId,
            Collection<Action> actions,
            O365ConfirmInfo info,
            CloudPlatformAreaType area, ActionResult ret) {

        String driveId;
        String itemId;

        Optional<String> driveItemOpt = info.getDriveItemId();
        itemId = driveItemOpt.orElse(null);
        // OneDrive confirm info carries the drive id directly. Any other area looks up the site's
        // drive through the client, so a missing site id or a site with no drive fails here.
        if (area.equals(CloudPlatformAreaType.O365_ONE_DRIVE)) {
            Optional<String> driveOpt = info.getDriveId();
            if (driveOpt.isEmpty() || driveItemOpt.isEmpty()) {
                LOG.warning("Not enough info in O365ConfirmInfo - undoAction");
                ret.fail("Not enough info in O365ConfirmInfo");
                return ret;
            } else {
                driveId = driveOpt.get();
            }
        } else {
            Optional<String> siteOpt = info.getSiteId();
            // flatMap skips the client call entirely when there is no site id.
            Optional<Drive> driveOpt = siteOpt.flatMap(client::getDriveForSite);
            if (driveOpt.isEmpty() || driveItemOpt.isEmpty()) {
                LOG.warning("Not enough info in O365ConfirmInfo - undoAction");
                ret.fail("Not enough info in O365ConfirmInfo driveopt");
                return ret;
            } else {
                driveId = driveOpt.get().getId();
            }
        }
        String key = driveId + itemId;
        // The event is posted before any change, even if every action later turns out to be a
        // duplicate.
        EventBus.eventBus.post(new ActionChangingEvent(key, NamedArea.fromCloud(area)));

        for (Action act : actions) {
            // The lookup is keyed by template id, item key and act.toString(). A hit marks the
            // result OK and moves on, so running the same undo twice changes nothing the second
            // time.
            Boolean check = actionsPerformedStore.isAlreadyUndone(originalTaskTemplateId, key, act.toString());
            if (check) {
                LOG.log(Level.INFO, "Ignoring duplicate undo action on object {0}", path);
                ret.ok();
                continue;
            }

            try {
                // All four types revert the same way, so owner and domain actions share one undo
                // path. An unknown type is only logged and leaves ret as it was.
                switch (act.getType()) {
                    case O365_DRIVE_OWNER ->
                        permissionsHelper.revertPermissions(originalTaskTemplateId, driveId, itemId, ret);

                    case O365_SHAREPOINT_OWNER ->
                        permissionsHelper.revertPermissions(originalTaskTemplateId, driveId, itemId, ret);

                    case O365_DRIVE_DOMAIN ->
                        permissionsHelper.revertPermissions(originalTaskTemplateId, driveId, itemId, ret);

                    case O365_SHAREPOINT_DOMAIN ->
                        permissionsHelper.revertPermissions(originalTaskTemplateId, driveId, itemId, ret);

                    default ->
                        LOG.warning("Unknown action type");
                }
                // Only an OK status records the undo, so a revert that did not succeed is not
                // marked done and can be run again.
                if (ret.getStatus().equals(ActionResult.ActionResultType.OK)) {
                    LOG.log(Level.INFO, "{0} undo action taken on {1} ", new Object[]{act, path});
                    actionsPerformedStore.putUndo(originalTaskTemplateId, key, act.toString());
                }
            } catch (Exception ex) {
                // Exceptions are caught per action, so the remaining actions still run and the
                // message ends up in ret.
                ret.fail(ex.getMessage());
                LOG.warning(ex.getMessage());
            }
        }

        return ret;
    }

    /**
     * Resolves the drive id the same way as undoAction, then checks credentials and the ignore
     * list before restricting permissions.
     */
    public ActionResult doAction(String path,
            String originalTaskTemplateId,
            Collection<Action> actions,
            O365ConfirmInfo info,
            CloudPlatformAreaType area,
            ActionResult ret) {

        String driveId;
        String itemId;

        Optional<String> driveItemOpt = info.getDriveItemId();
        itemId = driveItemOpt.orElse(null);
        if (area.equals(CloudPlatformAreaType.O365_ONE_DRIVE)) {
            Optional<String> driveOpt = info.getDriveId();
            if (driveOpt.isEmpty() || driveItemOpt.isEmpty()) {
                LOG.warning("Not enough info in O365ConfirmInfo - doAction");
                ret.fail("Not enough info in O365ConfirmInfo");
                return ret;
            } else {
                driveId = driveOpt.get();
            }
        } else {
            Optional<String> siteOpt = info.getSiteId();
            Optional<Drive> driveOpt = siteOpt.flatMap(client::getDriveForSite);
            if (driveOpt.isEmpty() || driveItemOpt.isEmpty()) {
                LOG.warning("Not enough info in O365ConfirmInfo - doAction");
                ret.fail("Not enough info in O365ConfirmInfo");
                return ret;
            } else {
                driveId = driveOpt.get().getId();
            }
        }
        String key = driveId + itemId;

        // The host from the stored cloud credentials is needed by isActionIgnorePath. Without
        // credentials the action fails rather than risk acting on an ignored path.
        Optional<CloudCredentials> creds
                = SettingsFile.getInstance().getCloudCredentials();
        if (creds.isEmpty()) {
            LOG.warning("No credentials in doAction");
            ret.fail("No credentials in doAction");
            return ret;
        }
        String host = creds.get().getHost();

        // An ignored path marks the result ignored. It posts no event, runs no actions and writes
        // nothing to the store.
        if (isActionIgnorePath(host, path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
        } else {
            EventBus.eventBus.post(new ActionChangingEvent(key, NamedArea.fromCloud(area)));

            for (Action act : actions) {
                Boolean check = actionsPerformedStore.isAlreadyPerformed(originalTaskTemplateId, key, act.toString());
                if (check) {
                    LOG.log(Level.INFO, "Ignoring duplicate action on object {0}", path);
                    ret.ok();
                    continue;
                }
                try {
                    // Owner types restrict to the owners and domain types restrict to the
                    // organisation, for drive and SharePoint alike.
                    switch (act.getType()) {
                        case O365_DRIVE_OWNER ->
                            permissionsHelper.restrictToOwners(originalTaskTemplateId, driveId, itemId, ret);

                        case O365_SHAREPOINT_OWNER ->
                            permissionsHelper.restrictToOwners(originalTaskTemplateId, driveId, itemId, ret);

                        case O365_DRIVE_DOMAIN ->
                            permissionsHelper.restrictToOrganisation(originalTaskTemplateId, driveId, itemId, ret);

                        case O365_SHAREPOINT_DOMAIN ->
                            permissionsHelper.restrictToOrganisation(originalTaskTemplateId, driveId, itemId, ret);

                        default ->
                            LOG.warning("Unknown action type");
                    }
                    // Unlike undo, an NA result also counts as done, so an action the helper found
                    // not applicable is not retried.
                    if (ret.isNa() || ret.isOk()) {
                        actionsPerformedStore.putPerformed(originalTaskTemplateId, key, act.toString());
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
