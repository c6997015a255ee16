/*
 * Job runner for immediate Office 365 actions: it takes the ActionsCommand carried by the work
 * package and hands its template id, actions and paths to an O365Actionator. Perform and undo
 * differ only in which actionator method they call. Both signal the start of the job first.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseActionsJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

public class O365ActionsJobRunner extends BaseActionsJobRunner implements Runnable {

	private final O365Actionator act;

	public O365ActionsJobRunner(WorkPackage wp, ActionsPerformedStore performedStore,
			O365PermissionUndoStore permissionsUndo) {
		// The cast means a work package whose job command is not an ActionsCommand fails here with
		// a ClassCastException.
		super(wp, (ActionsCommand) wp.job().command());
		act = new O365Actionator(wp, performedStore, permissionsUndo);
	}

	@Override
	public ActionResult runPerform() {
		// Start is reported before any connection attempt, so a connection failure inside the
		// actionator still follows a start notification.
		notifyStart();
		ActionData ad = getCommand().getPaths();
		return act.doActionFromPathAndConfirmPath(getCommand().getOriginalTaskTemplateId(), getCommand().getActions(),
				ad);
	}

	@Override
	public ActionResult runUndo() {
		notifyStart();
		ActionData ad = getCommand().getPaths();
		return act.undoActionFromPathAndConfirmPath(getCommand().getOriginalTaskTemplateId(), getCommand().getActions(),
				ad);
	}

}
