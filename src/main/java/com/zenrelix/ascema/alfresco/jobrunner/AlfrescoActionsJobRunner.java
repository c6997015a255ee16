/*
 * Runs an immediate Alfresco actions job. The constructor casts the job's command to
 * ActionsCommand and builds an Actionator on the shared CMIS session. runPerform and runUndo each
 * take the command's file path and its Alfresco-area actions, then hand them to the Actionator's
 * perform or undo entry point and return its result.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseActionsJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.List;

public class AlfrescoActionsJobRunner extends BaseActionsJobRunner implements Runnable
{
    private final Actionator act;

    public AlfrescoActionsJobRunner(WorkPackage wp, ActionsPerformedStore performedStore)
    {
        // The cast assumes the work package carries an ActionsCommand; any other command type
        // throws here.
        super(wp, (ActionsCommand) wp.job().command());
        act = Actionator.fromBuiltInSession(wp, performedStore);
    }

    @Override
    public ActionResult runPerform()
    {
        String path = getCommand().getPaths().filePath();
        // Only actions for the Alfresco area are passed on; an empty selection yields a
        // not-applicable result.
        List<Action> actions = getCommand().getActions().getActionsForArea(
                NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO));
        return act.doActionFromPath(actions, path);
    }

    @Override
    public ActionResult runUndo()
    {
        String path = getCommand().getPaths().filePath();
        List<Action> actions = getCommand().getActions().getActionsForArea(
                NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO));
        return act.undoActionFromPath(actions, path);
    }
}
