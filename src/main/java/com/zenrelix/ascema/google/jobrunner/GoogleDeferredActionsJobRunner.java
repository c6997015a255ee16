/*
 * Carries out a deferred Google Drive or Gmail action, or its undo, after the file it targets has
 * been checked again. The constructor reads the deferred command from the work package. It creates
 * at most one actionator, for the area named in the command's paths, and only when the command
 * holds actions for that area. run() re-confirms the file through the drive or mail confirmer,
 * which calls back into confirm() to update the shared OK flag. From that result it decides
 * whether the perform is skipped, whether undo first marks everything redacted, and which job
 * state the action's outcome is reported with.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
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
import com.zenrelix.ascema.google.jobrunner.actions.DriveActionator;
import com.zenrelix.ascema.google.jobrunner.actions.GMailActionator;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Make changes to google settings per a deffered action command
 *
 */
public class GoogleDeferredActionsJobRunner extends BaseConfirmJobRunner implements Runnable, IConfirmCallback {

    private final static Logger LOG = Logger.getLogger(GoogleDeferredActionsJobRunner.class.getName());

    /**
     * Null unless the constructor finds both a drive area and drive actions. runPerform and
     * runUndo test these two fields for null to choose which actionator runs.
     */
    private DriveActionator driveActionator = null;
    private GMailActionator mailActionator = null;
    private final DeferredActionCommand defCommand;
    /**
     * True only when the verb is PERFORM_DEFERED; every other verb is handled as an undo request.
     */
    private final boolean isPerform;

    /**
     * Running verdict from the confirm() callbacks made during re-confirmation. It starts true
     * and, once false, stays false for this runner. It only affects the outcome when the confirm
     * result is CHECK_FLAG.
     */
    private boolean OK = true;

    public GoogleDeferredActionsJobRunner(final WorkPackage wp, final GoogleFileCache cache,
            final IActionsPerformedStore store, final SimpleUndoStore undo, final GooglePermissionsUndoStore permissionsStore) {
        super(wp);

        // The cast requires the work package to carry a DeferredActionCommand; any other command
        // type throws ClassCastException here.
        defCommand = (DeferredActionCommand) job.command();

        final ActionVerb method = defCommand.getMethod();

        isPerform = method.equals(ActionVerb.PERFORM_DEFERED);

        NamedArea ad = defCommand.getPaths().area();

        List<Action> actions = defCommand.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE));

        // Both the area of the paths and a non-empty action list are required. A command whose
        // paths point at Gmail never gets a drive actionator, even if it lists drive actions.
        // Because the area can equal only one type, at most one actionator is created.
        if (ad.getCloudAreaType().equals(CloudPlatformAreaType.GOOGLE_DRIVE)
                && (!actions.isEmpty())) {
            driveActionator = new DriveActionator(wp, store, undo, permissionsStore);
        }

        actions = defCommand.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL));
        if (ad.getCloudAreaType().equals(CloudPlatformAreaType.GOOGLE_MAIL)
                && (!actions.isEmpty())) {
            mailActionator = new GMailActionator(wp, store, undo);
        }

    }

    @Override
    public void run() {
        notifyStart();

        // Stays ALL_FAILED_RESULTS_NOT_CHANGED when the confirm area is neither drive nor mail,
        // because the switch has no other case.
        ConfirmResultType ret = ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;

        final ConfirmCommand confCommand = defCommand.getConfirmCommand();

        
        final Optional<GoogleConfirmInfo> opt = GoogleConfirmInfo.fromString(defCommand.getPaths().confirmPath());

        // Without parseable confirm info the file cannot be re-checked, so the job fails with an
        // empty result and no action or undo is attempted.
        if (opt.isEmpty()) {
            LOG.warning("no confirm info in deferred action");
            notifyActionResult(JobState.FAILED, ActionResult.createEmptyResult());
            return;
        }

        switch (confCommand.getArea().getCloudAreaType()) {
            case GOOGLE_DRIVE -> {
                ret = GDriveConfirmer.confirmRedacted(opt.get(),
                        command,
                        this);
            }

            case GOOGLE_MAIL -> {
                ret = GMailConfirmer.confirmRedacted(opt.get(),
                        command,
                        this);
            }
        }

        // The file counts as resolved when the confirmer reports all OK, changed or not, or
        // reports CHECK_FLAG while every confirm() callback passed. For example, CHECK_FLAG after
        // one failed callback leaves OK false, so gone is false and the action still runs.
        final boolean gone = ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED)
                || ret.equals(ConfirmResultType.ALL_OK)
                || (ret.equals(ConfirmResultType.CHECK_FLAG) && (OK));

        if (gone) {//file has been resolved from the time action was created

            if (isPerform) {
                //"Not performing deferred action on book docx, since all the matches are resolved or acknowledged."
                LOG.log(Level.INFO,
                        "Not performing deferred action on {0}, since the matches are resolved ",
                        defCommand.getConfirmCommand().getFilePath());

                // CHECK_FLAG is turned into ALL_OK before responding, so the base class reports a
                // plain success.
                if (ret.equals(ConfirmResultType.CHECK_FLAG)) {
                    ret = ConfirmResultType.ALL_OK;//if file has been changed but it shows the correct values for this guy
                }
                //return simple ok
                //this is bit dubious should we really replace the results.?
                super.respondFromConfirmResultType(ret);
                return;

            } else {
                //"Running Undo for deferred action on book docx, since all the matches are resolved or acknowledged."
                LOG.log(Level.INFO,
                        "Running undo for deferred action on {0}, the matches are resolved ",
                        defCommand.getConfirmCommand().getFilePath());

                 
                // For undo, the resolved state is recorded as all redacted only when results were
                // unchanged; the undo itself still runs below in every case that reaches here.
                if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED)) {
                    setAllRedacted();
                }
 
                //continue on and run the undo action
            }
        }

        ActionResult sucess;

        if (isPerform) {
            sucess = runPerform();
        } else {
            sucess = runUndo();
        }

        // A failed action keeps the job's earlier outcome. With ALL_OK_RESULTS_NOT_CHANGED the
        // result is flipped to ok and reported DONE; otherwise it is reported FAILED. For example,
        // an undo that fails after an unchanged all-OK confirm still reports DONE.
        if (sucess.getStatus().equals(ActionResult.ActionResultType.FAILED)) {
            //failure does not change anything
            //failure honours whatever the original state was of pass/fail part of job

            if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED)) {
                sucess.ok();
                notifyActionResult(JobState.DONE, sucess);
            } else {
                notifyActionResult(JobState.FAILED, sucess);
            }
        } else {
            //success
            notifyActionResult(JobState.DONE, sucess);
        }
    }

    @Override
    public boolean confirm(String fileName, ParseResult res) {
        // checkParsed receives the current flag, and the trailing && OK stops a later passing file
        // from clearing an earlier failure.
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }

    /**
     * Builds a default result first so that a failure can be returned when no actionator exists;
     * otherwise the actionator's own result replaces it.
     */
    private ActionResult runPerform() {
        // The default result is tagged with the drive area even when the job concerns mail.
        ActionResult sucess = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE),
                isPerform,
                defCommand.getActions().getActions(),
                defCommand.getConfirmCommand().getFilePath());

        if (driveActionator == null && mailActionator == null) {
            LOG.log(Level.WARNING, "No actions?");
            sucess.fail("no connection");
            return sucess;
        }

        if (driveActionator != null) {
            ActionData ad = defCommand.getPaths();

            List<Action> actions = defCommand.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE));

            sucess = driveActionator.doActionFromPathAndConfirmPath(
                    defCommand.getOriginalTaskTemplateId(),
                    ad,
                    actions);
        }

        if (mailActionator != null) {
            ActionData ad = defCommand.getPaths();

            List<Action> actions = defCommand.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL));

            sucess = mailActionator.doActionFromPathAndConfirmPath(
                    defCommand.getOriginalTaskTemplateId(),
                    ad,
                    actions);
        }

        return sucess;
    }

    /**
     * Mirrors runPerform but calls the actionators' undo methods, passing the same template id,
     * paths and per-area actions.
     */
    private ActionResult runUndo() {
        ActionResult sucess = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE),
                isPerform,
                defCommand.getActions().getActions(),
                defCommand.getConfirmCommand().getFilePath());

        if (driveActionator == null && mailActionator == null) {
            LOG.log(Level.WARNING, "No actions in undo?");
            sucess.fail("no connection");
            return sucess;
        }

        if (driveActionator != null) {
            ActionData ad = defCommand.getPaths();

            List<Action> actions = defCommand.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE));

            sucess = driveActionator.undoActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(),
                    ad,
                    actions);
        }

        if (mailActionator != null) {
            ActionData ad = defCommand.getPaths();

            List<Action> actions = defCommand.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL));

            sucess = mailActionator.undoActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(),
                    ad,
                    actions);
        }

        return sucess;
    }
}
