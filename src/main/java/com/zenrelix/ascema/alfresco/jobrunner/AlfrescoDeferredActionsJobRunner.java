/*
 * Decides whether a deferred Alfresco action still has to run. run first confirms the file through
 * AlfrescoConfirmer, passing this object as the callback, so confirm feeds parse results into the
 * OK flag while the check is under way. The confirm result and that flag then decide whether a
 * perform is skipped or whether perform or undo runs. The outcome goes back through
 * notifyActionResult, or through respondFromConfirmResultType when a perform is skipped. The
 * Actionator is built in the constructor on the shared session and is used only by run.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AlfrescoDeferredActionsJobRunner confirms whether the matches in a file are resolved
 * and then performs or undoes a deferred Alfresco action.
 * A deferred perform is skipped when the matches are resolved.
 */
public class AlfrescoDeferredActionsJobRunner extends BaseConfirmJobRunner
    implements Runnable, IConfirmCallback
{

    private final static Logger LOG = Logger.getLogger(AlfrescoDeferredActionsJobRunner.class.getName());
    
    private final DeferredActionCommand defCommand;
    private final Actionator act;
    /**
     * Starts true and is only ever ANDed down. run reads it after confirmation returns, so it
     * reflects every file parsed during that check.
     */
    private boolean OK = true;
    private final boolean isPerform;

    public AlfrescoDeferredActionsJobRunner(WorkPackage wp, ActionsPerformedStore performedStore)
    {
        super(wp);
        defCommand = (DeferredActionCommand) job.command();
        ActionVerb method = defCommand.getMethod();
        // Any verb other than PERFORM_DEFERED is treated as an undo.
        isPerform = method.equals(ActionVerb.PERFORM_DEFERED);
        act = Actionator.fromBuiltInSession(wp, performedStore);
    }
    
    @Override
    public void stopJob(StopReason sr, String s)
    {
        //empty
    }
    
    @Override
    public boolean confirm(String fileName, ParseResult res)
    {
        // Once false it stays false; checkParsed also receives the current value.
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }

    @Override
    public void run()
    {
        notifyStart();
        
        AlfrescoConfirmer conf = new AlfrescoConfirmer(defCommand.getConfirmCommand(), this);
        ConfirmResultType ret = conf.confirm();
        
        // Resolved means the file has gone, every result is ok, or the confirmer left the decision
        // to the callback flag and that flag stayed true.
        boolean gone = ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED) 
               || ret.equals(ConfirmResultType.ALL_OK)
               || (ret.equals(ConfirmResultType.CHECK_FLAG) && OK);
        
        if (gone)
        {
            if (isPerform)
            {
                LOG.log(Level.INFO, "Not performing deferred action on {0}, "
                        + "since the matches are resolved ", defCommand.getConfirmCommand().getFilePath());
                
                // Once the flag has settled a CHECK_FLAG result, it is reported as ALL_OK.
                if (ret.equals(ConfirmResultType.CHECK_FLAG))
                {
                    ret = ConfirmResultType.ALL_OK;
                }
                
                super.respondFromConfirmResultType(ret);
                return;
            }
            else
            {
                LOG.log(Level.INFO, "Running undo for deferred action on {0}, "
                        + "the matches are resolved ", defCommand.getConfirmCommand().getFilePath());
                
                // The file having gone marks everything redacted, and the undo still runs
                // afterwards.
                if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED))//file has gone
                {
                    setAllRedacted();
                }
            }
        }
        
        ActionResult ok;
        
        if (isPerform)
            ok = runPerform();
        else
            ok = runUndo();
        
        // Only an undo can reach this point with ALL_OK_RESULTS_NOT_CHANGED, because a perform
        // returned earlier on that value. A failed undo on a file that has gone is then reported
        // as done, with a new ok result for the same actions and path.
        if (ok.getStatus().equals(ActionResult.ActionResultType.FAILED))
        {
            if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED))
            {
                ActionResult res = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO),
                        isPerform, defCommand
                        .getActions()
                        .getActionsForArea(
                                NamedArea.fromCloud(
                                        CloudPlatformAreaType.ALFRESCO
                                        )
                        ),
                        defCommand.getPaths().filePath());

                res.ok();
                notifyActionResult(JobState.DONE, res);
            }
            else
                notifyActionResult(JobState.FAILED, ok);
        }
        else
            notifyActionResult(JobState.DONE, ok);
    }

    /**
     * Same selection as the plain actions runner, but taken from the deferred command.
     */
    private ActionResult runPerform()
    {
        String path = defCommand.getPaths().filePath();
        List<Action> actions = defCommand.getActions().getActionsForArea(
                NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO));
        return act.doActionFromPath(actions, path);
    }

    private ActionResult runUndo()
    {
        String path = defCommand.getPaths().filePath();
        List<Action> actions = defCommand.getActions().getActionsForArea(
                NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO));
        return act.undoActionFromPath(actions, path);
    }
}
