/*
 * Performs or reverses a stored actions command on one Google item. The constructor casts the
 * job's command to ActionsCommand for the base class and builds a GoogleActionator from the given
 * stores. runPerform and runUndo each announce the start, read the target paths, seed an
 * ActionResult, and pass everything to that actionator.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseActionsJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.google.jobrunner.actions.GoogleActionator;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

public class GoogleActionsJobRunner extends BaseActionsJobRunner implements Runnable {


    private final GoogleActionator act;
    
    public GoogleActionsJobRunner(WorkPackage wp, SimpleUndoStore secLevelUndoStore, ActionsPerformedStore actionsStore, SimpleUndoStore undoStore, GooglePermissionsUndoStore permStore) {
        // The cast expects the job's command to be an ActionsCommand; any other command type
        // throws ClassCastException here.
        super(wp, (ActionsCommand)wp.job().command());
        act = new GoogleActionator(wp, actionsStore, undoStore, permStore);
    }

    @Override
    public ActionResult runPerform() {
        notifyStart();
        ActionData ad = getCommand().getPaths();
        // The seeded result is tagged with the Drive area and the perform flag, and starts from
        // the command's action list and the item's file path.
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE), true, getCommand().getActions().getActions(), ad.filePath());
        return act.doActionFromPathAndConfirmPath(getCommand().getOriginalTaskTemplateId(), getCommand().getActions(), ad, ret);
    }  

    @Override
    public ActionResult runUndo() {
        notifyStart();
        ActionData ad = getCommand().getPaths();
        // Identical to runPerform except for the false flag, which marks the result as an undo.
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE), false, getCommand().getActions().getActions(), ad.filePath());
        return act.undoActionFromPathAndConfirmPath(getCommand().getOriginalTaskTemplateId(), getCommand().getActions(), ad, ret);        
    }    
}
