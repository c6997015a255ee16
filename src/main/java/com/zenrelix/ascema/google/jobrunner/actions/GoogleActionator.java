/*
 * Routes an action request for one Google object to the Drive or Gmail actionator that matches the
 * object's area, both for applying and for undoing. The stores given at construction go to a fresh
 * actionator on each call, and the permissions undo store goes only to the Drive side.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;

/**
 * dispatch the actions to the google drive or gmail actionator depending on
 * the area of the object
 */
public class GoogleActionator {

    private final WorkPackage wp;
    private final IActionsPerformedStore store;
    private final SimpleUndoStore undo;
    private final GooglePermissionsUndoStore permissionsUndo;

    public GoogleActionator(
            WorkPackage wp,
            IActionsPerformedStore store,
            SimpleUndoStore undo,
            GooglePermissionsUndoStore permissionsUndo) {
        this.wp = wp;
        this.store = store;
        this.undo = undo;
        this.permissionsUndo = permissionsUndo;
    }

    /**
     * Actions are picked from the collection by area, and a branch runs only when the object's
     * area is that area and it has at least one action; an area is either Drive or Mail, so at
     * most one branch replaces ret. If neither runs, as for a Mail object whose template has only
     * Drive actions, the caller's ret is returned as it came in.
     */
    public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionCollection actionsCollection, ActionData ad, ActionResult ret) {
        // given the list of actions for the decision from the template
        // go through the actions and apply them as necessary

        List<Action> actions = actionsCollection.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE));

        if (ad.area().getCloudAreaType().equals(CloudPlatformAreaType.GOOGLE_DRIVE) && !actions.isEmpty()) {
            DriveActionator drive = new DriveActionator(wp, store, undo, permissionsUndo);
            ret = drive.doActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
        }

        actions = actionsCollection.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL));

        if (ad.area().getCloudAreaType().equals(CloudPlatformAreaType.GOOGLE_MAIL) && !actions.isEmpty()) {
            GMailActionator act = new GMailActionator(wp, store, undo);
            ret = act.doActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
        }
        return ret;
    }

    /**
     * Same routing as the apply path, calling the undo entry points instead.
     */
    public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId, ActionCollection actionsCollection, ActionData ad, ActionResult ret) {
        // given the list of actions for the decision from the template
        // go through the actions and undo them as necessary

        List<Action> actions = actionsCollection.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE));

        if (ad.area().getCloudAreaType().equals(CloudPlatformAreaType.GOOGLE_DRIVE) && !actions.isEmpty()) {
            DriveActionator drive = new DriveActionator(wp, store, undo, permissionsUndo);
            ret = drive.undoActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
        }

        actions = actionsCollection.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL));

        if (ad.area().getCloudAreaType().equals(CloudPlatformAreaType.GOOGLE_MAIL) && !actions.isEmpty()) {
            GMailActionator act = new GMailActionator(wp, store, undo);
            ret = act.undoActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
        }
        return ret;
    }
}
