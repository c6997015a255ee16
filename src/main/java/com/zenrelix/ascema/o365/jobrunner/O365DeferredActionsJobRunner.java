/*
 * Runs a deferred Office 365 action after re-checking the original item. It connects, creates an
 * actionator for each area that has actions, and asks the area's confirmer whether the matches are
 * already resolved. Confirmers report each parsed item back through confirm, which folds the
 * outcomes into the OK flag. For a perform, resolved matches mean the action is skipped and a
 * confirm response is sent; otherwise the actions run. For an undo, the actions always run. The
 * outcome is reported through notifyActionResult.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionVerb;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.DeferredActionCommand;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.calendar.CalendarActionator;
import com.zenrelix.ascema.o365.jobrunner.calendar.CalendarConfirmer;
import com.zenrelix.ascema.o365.jobrunner.drive.DriveAndSharepointActionator;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.o365.jobrunner.drive.OneDriveConfirmer;
import com.zenrelix.ascema.o365.jobrunner.outlook.OutlookActionator;
import com.zenrelix.ascema.o365.jobrunner.outlook.OutlookConfirmer;
import com.zenrelix.ascema.o365.jobrunner.sharepoint.SharepointConfirmer;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365DeferredActionsJobRunner extends BaseConfirmJobRunner
		implements Runnable, IConfirmCallback {

	private static final Logger LOG = Logger.getLogger(O365DeferredActionsJobRunner.class.getName());

	/**
	 * Both OneDrive and SharePoint use this single field; when both areas have actions, the
	 * SharePoint actionator created later replaces the OneDrive one.
	 */
	private DriveAndSharepointActionator driveActionator = null;
	private OutlookActionator mailActionator = null;
	private CalendarActionator calendarActionator = null;
	private final DeferredActionCommand defCommand;
	private final boolean isPerform;
	/**
	 * Running AND of all confirm callbacks; it starts true and, once false, stays false for the
	 * rest of the run.
	 */
	private boolean OK = true;
	private final ActionsPerformedStore performedStore;
	private final O365PermissionUndoStore permissionsUndoStore;

	public O365DeferredActionsJobRunner(WorkPackage wp, SimpleUndoStore undo,
			ActionsPerformedStore performedStore, O365PermissionUndoStore permissionsUndoStore) {
		super(wp);
		this.performedStore = performedStore;
		this.permissionsUndoStore = permissionsUndoStore;
		defCommand = (DeferredActionCommand) super.job.command();
		ActionVerb method = defCommand.getMethod();
		// Any verb other than PERFORM_DEFERED is treated as an undo.
		isPerform = method.equals(ActionVerb.PERFORM_DEFERED);
	}

	@Override
	public void run() {

		O365Client client = new O365Client();
		client.connect();
		// Connection failure is reported before notifyStart, as FAILED with an empty result.
		if (!client.isConnected()) {
			LOG.warning("no client connection in Deferred Action Runner");
			notifyActionResult(JobState.FAILED, ActionResult.createEmptyResult());
			return;
		}
		List<Action> actions = defCommand.getActions()
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE));
		// An actionator is created only for areas that have actions; runPerform and runUndo test
		// these fields for null to decide what to execute.
		if (!actions.isEmpty()) {
			driveActionator = new DriveAndSharepointActionator(CloudPlatformAreaType.O365_ONE_DRIVE, workPack,
					performedStore, permissionsUndoStore, client);
		}
		actions = defCommand.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT));
		if (!actions.isEmpty()) {
			driveActionator = new DriveAndSharepointActionator(CloudPlatformAreaType.O365_SHAREPOINT, workPack,
					performedStore, permissionsUndoStore, client);
		}
		actions = defCommand.getActions()
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL));
		if (!actions.isEmpty()) {
			mailActionator = new OutlookActionator(workPack, performedStore, client);
		}
		actions = defCommand.getActions()
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR));
		if (!actions.isEmpty()) {
			calendarActionator = new CalendarActionator(workPack, performedStore, client);
		}
		
		super.notifyStart();
		// Stays ALL_FAILED_RESULTS_NOT_CHANGED when the confirm area matches no case, which counts
		// as not resolved, so the actions run.
		ConfirmResultType ret = ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
		ConfirmCommand confCommand = defCommand.getConfirmCommand();
		// The confirm path must parse into O365ConfirmInfo; otherwise the job fails after it has
		// already been started.
		Optional<O365ConfirmInfo> opt = O365ConfirmInfo.fromString(defCommand.getPaths().confirmPath());
		if (opt.isEmpty()) {
			LOG.warning("no confirm info in deferred action");
			notifyActionResult(JobState.FAILED, ActionResult.createEmptyResult());
			return;
		}
		
		switch (confCommand.getArea().getCloudAreaType()) {
		case O365_ONE_DRIVE:
			ret = OneDriveConfirmer.confirmRedacted(client, opt.get(), command,
					this);
			break;
		case O365_SHAREPOINT:
			ret = SharepointConfirmer.confirmRedacted(client, opt.get(), command,
					this);
			break;
		case O365_CALENDAR:
			ret = CalendarConfirmer.confirmRedacted(client, opt.get(), command, this);
			break;
		case O365_MAIL:
			ret = OutlookConfirmer.confirmRedacted(client, opt.get(), command, this);
			break;
		default:
			break;
		}
		// Matches count as resolved for ALL_OK, for ALL_OK_RESULTS_NOT_CHANGED, or for CHECK_FLAG
		// when every confirm callback passed. With callbacks returning true, false and true, OK
		// ends false, so CHECK_FLAG does not count as resolved.
		boolean gone = ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED) || ret.equals(ConfirmResultType.ALL_OK)
				|| (ret.equals(ConfirmResultType.CHECK_FLAG) && OK);
		if (gone) {
			if (isPerform) {
				LOG.log(Level.INFO, "Not performing deferred action on {0}, since the matches are resolved ",
						defCommand.getConfirmCommand().getFilePath());
				if (ret.equals(ConfirmResultType.CHECK_FLAG)) {
					// CHECK_FLAG is reported as ALL_OK, so the response carries a definite outcome
					// rather than the flag.
					ret = ConfirmResultType.ALL_OK;
				}
				super.respondFromConfirmResultType(ret);
				return;
			} else {
				LOG.log(Level.INFO, "Running undo for deferred action on {0}, the matches are resolved ",
						defCommand.getConfirmCommand().getFilePath());
				// An undo continues to runUndo below even when resolved; only the unchanged case
				// first marks everything redacted.
				if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED)) {
					setAllRedacted();
				}
			}
		}
		ActionResult sucess;
		if (isPerform) {
			sucess = runPerform();
		} else {
			sucess = runUndo();
		}
		if (sucess.getStatus().equals(ActionResult.ActionResultType.FAILED)) {
			// A failed action is still reported DONE when the confirmer found all matches
			// unchanged. The reported result is a fresh one built with the false flag, not the
			// failed result.
			if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED)) {
				ActionResult as = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE), false,
						defCommand.getActions().getActions(), defCommand.getConfirmCommand().getFilePath());
				notifyActionResult(JobState.DONE, as);
			} else {
				notifyActionResult(JobState.FAILED, sucess);
			}
		} else {
			notifyActionResult(JobState.DONE, sucess);
		}
	}

	@Override
	public boolean confirm(String fileName, ParseResult res) {
		OK = super.checkParsed(fileName, res, OK) && OK;
		return OK;
	}

	/**
	 * Runs the drive, mail and calendar actionators in that order. Each result overwrites sucess,
	 * so the last actionator that exists decides the returned result. If no actionator was
	 * created, an empty result is returned.
	 */
	private ActionResult runPerform() {
		ActionResult sucess=null;
		if (driveActionator == null && mailActionator == null && calendarActionator == null) {
			LOG.log(Level.WARNING, "No actions?");
			return ActionResult.createEmptyResult();
		}
		sucess = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE), true,
				defCommand.getActions().getActions(), defCommand.getConfirmCommand().getFilePath());
		if (driveActionator != null) {
			ActionData ad = defCommand.getPaths();
			// SharePoint and OneDrive actions are joined into one list because one actionator
			// field serves both areas.
			List<Action> actions = defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT));
			actions.addAll(defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE)));
			sucess = driveActionator.doActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(), ad,
					actions);
		}
		if (mailActionator != null) {
			ActionData ad = defCommand.getPaths();
			List<Action> actions = defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL));
			sucess = mailActionator.doActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(), ad, actions);
		}
		if (calendarActionator != null) {
			ActionData ad = defCommand.getPaths();
			List<Action> actions = defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR));
			sucess = calendarActionator.doActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(), ad,
					actions);
		}
		return sucess;
	}

	/**
	 * Same order and overwrite rule as runPerform, but it calls each actionator's undo method and
	 * builds the default result with false.
	 */
	private ActionResult runUndo() {
		ActionResult sucess = null;
		if (driveActionator == null && mailActionator == null && calendarActionator == null) {
			LOG.log(Level.WARNING, "No actions in undo?");
			return ActionResult.createEmptyResult();
		}
		sucess = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE), false,
				defCommand.getActions().getActions(), defCommand.getConfirmCommand().getFilePath());
		if (driveActionator != null) {
			ActionData ad = defCommand.getPaths();
			List<Action> actions = defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT));
			actions.addAll(defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE)));
			sucess = driveActionator.undoActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(), ad,
					actions);
		}
		if (mailActionator != null) {
			ActionData ad = defCommand.getPaths();
			List<Action> actions = defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL));
			sucess = mailActionator.undoActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(), ad, actions);
		}
		if (calendarActionator != null) {
			ActionData ad = defCommand.getPaths();
			List<Action> actions = defCommand.getActions()
					.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR));
			sucess = calendarActionator.undoActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(), ad,
					actions);
		}
		return sucess;
	}

}
