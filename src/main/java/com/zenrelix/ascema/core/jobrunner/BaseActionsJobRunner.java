/*
 * Runs an action command as a job. run picks the perform or undo step from the command's verb,
 * then reports the job as FAILED when the result's status is FAILED and as DONE for any other
 * status, passing the result along. Subclasses supply both steps.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;

public abstract class BaseActionsJobRunner extends BaseJobRunner implements Runnable {

    private final ActionVerb method;
    private final ActionsCommand command; 

    public abstract ActionResult runPerform();
    public abstract ActionResult runUndo();
    
    public BaseActionsJobRunner(WorkPackage wp, ActionsCommand command) {
        super(wp);
        this.method = command.getMethod();
        this.command = command;
    }

    @Override
    public void run() {
        ActionResult sucess;
        // Any verb other than PERFORM runs the undo step.
        if (method.equals(ActionVerb.PERFORM)) {
            sucess = runPerform();
        } else {
            sucess = runUndo();
        }

        if (sucess.getStatus().equals(ActionResult.ActionResultType.FAILED)) {
            notifyActionResult(JobState.FAILED, sucess);
        } else {
            notifyActionResult(JobState.DONE, sucess);
        }
    }
    
    /**
     * Stopping does nothing here, so an action already running carries on to its result.
     */
    @Override
    public void stopJob(StopReason sr, String s) {
    }

    protected ActionsCommand getCommand() {
        return command;
    }
    
    
}
