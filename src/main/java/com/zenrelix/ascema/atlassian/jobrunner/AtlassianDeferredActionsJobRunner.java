/*
 * Handles a deferred action by first re-confirming the file the action targets, then deciding
 * whether the perform or undo is still needed. The constructor reads the verb to set isPerform
 * and, like the plain actions runner, builds a Confluence or Jira actionator from the command's
 * path area. run picks a confirmer by the confirm command's area and passes this object as the
 * callback, so confirm accumulates per-file checks into OK. The confirm result type and OK then
 * decide whether a perform is skipped or the action runs, and the action outcome is reported
 * through notifyActionResult.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.StopReason;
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
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AtlassianDeferredActionsJobRunner extends BaseConfirmJobRunner implements Runnable, IConfirmCallback {

    private static final Logger LOG = Logger.getLogger(AtlassianDeferredActionsJobRunner.class.getName());


    /**
     * Cast from the job's command, so a job carrying another command type throws
     * ClassCastException in the constructor.
     */
    private final DeferredActionCommand defCommand;
    private ConfluenceActionator confluenceActionator = null;
    private JiraActionator jiraActionator = null;

    /**
     * True only for PERFORM_DEFERED; run treats every other verb as an undo.
     */
    private final boolean isPerform;


    /**
     * Sticky across confirm calls: once any file fails it stays false. run reads it only when the
     * confirmer returns CHECK_FLAG.
     */
    private boolean OK = true;

    public AtlassianDeferredActionsJobRunner(WorkPackage wp, ConfluencePermissionsUndoStore undoStore,
                    SimpleUndoStore secUndo, ActionsPerformedStore performedStore) {
        super(wp);
        defCommand = (DeferredActionCommand) job.command();
        ActionVerb method = defCommand.getMethod();

        isPerform = method.equals(ActionVerb.PERFORM_DEFERED);

        switch (defCommand.getPaths().area().getCloudAreaType()) {
            case ATLASSIAN_CONFLUENCE:
                // The REST client is closed by try-with-resources right after the actionator is
                // constructed; a missing connection leaves confluenceActionator null and is only
                // logged.
                try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
                    this.confluenceActionator = new ConfluenceActionator(rest, undoStore, performedStore, wp);
                } catch (NoAtlassianConnectionException ex) {
                    LOG.info(ex.getMessage());
                    confluenceActionator = null;
                }
                break;
            case ATLASSIAN_JIRA:
                this.jiraActionator = new JiraActionator(workPack, secUndo, performedStore);
                break;
            default:
                LOG.warning("not a jira or confluence result in AtlassianDeferredActionsJobRunner");

        }
    }

    /**
     * Replaces the inherited stopJob with an empty body.
     */
    @Override
    public void stopJob(StopReason sr, String s) {

    }

    @Override
    public boolean confirm(String fileName, ParseResult res) {
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }

    @Override
    public void run() {
        this.notifyStart();

        // This value stands when the confirm area is none of the three products.
        ConfirmResultType ret = ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        ConfirmCommand confCommand = defCommand.getConfirmCommand();
        // The confirmer is chosen by the confirm command's area, while the actionator was chosen
        // by the area of defCommand.getPaths(), so the two are read from different objects.
        switch (confCommand.getArea().getCloudAreaType()) {
            case ATLASSIAN_CONFLUENCE:
                ConfluenceConfirmer confluenceConfirmer = new ConfluenceConfirmer(confCommand, this);
                ret = confluenceConfirmer.confirm();
                break;
            case ATLASSIAN_JIRA:
                JiraConfirmer jiraConfirmer = new JiraConfirmer(confCommand, this);
                ret = jiraConfirmer.confirm();
                break;
            case ATLASSIAN_BITBUCKET:
                BitbucketConfirmer bitbucketConfirmer = new BitbucketConfirmer(confCommand, this);
                ret = bitbucketConfirmer.confirm();
                break;
            default:

        }

        // The matches count as resolved when the confirmer reports ALL_OK or
        // ALL_OK_RESULTS_NOT_CHANGED, or reports CHECK_FLAG and every file passed through confirm.
        // For example, CHECK_FLAG with one failing file gives false.
        boolean gone = ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED) ||
                        ret.equals(ConfirmResultType.ALL_OK) ||
                        (ret.equals(ConfirmResultType.CHECK_FLAG) && OK);

        if (gone) {
            // A resolved perform is skipped entirely: CHECK_FLAG is mapped to ALL_OK for the
            // response, and run returns without calling the actionator or notifyActionResult.
            if (isPerform) {
                LOG.log(Level.INFO, "Not performing deferred action on {0}, since the matches are resolved ", defCommand
                                .getConfirmCommand().getFilePath());

                if (ret.equals(ConfirmResultType.CHECK_FLAG)) {
                    ret = ConfirmResultType.ALL_OK;
                }
                super.respondFromConfirmResultType(ret);
                return;
            } else {
                LOG.log(Level.INFO, "Running undo for deferred action on {0}, the matches are resolved ", defCommand
                                .getConfirmCommand().getFilePath());
                // A resolved undo still goes on to runUndo below, and ALL_OK_RESULTS_NOT_CHANGED
                // first marks everything redacted.
                if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED)) {
                    this.setAllRedacted();
                }
            }
        }

        // Reached when the matches are not resolved, or when they are resolved and the verb is an
        // undo.
        ActionResult sucess;
        if (isPerform) {
            sucess = runPerform();
        } else {
            sucess = runUndo();
        }
        if (sucess.getStatus().equals(ActionResult.ActionResultType.FAILED)) {
            // A failed action is still reported as DONE, with a fresh result marked ok, when the
            // confirmer returned ALL_OK_RESULTS_NOT_CHANGED; any other failure is reported as
            // FAILED with the actionator's own result.
            if (ret.equals(ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED)) {
                ActionResult res = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), isPerform,
                                defCommand.getActions().getActions(),
                                confCommand.getConfirmPath());
                res.ok();
                notifyActionResult(JobState.DONE, res);
            } else {
                notifyActionResult(JobState.FAILED, sucess);
            }
        } else {
            notifyActionResult(JobState.DONE, sucess);
        }

    }

    private ActionResult runPerform() {
        // The default result names the Jira area and the confirm path. It is returned, failed,
        // only when neither actionator exists, and its message is prefixed with "no rest service"
        // whereas runUndo uses the bare error.
        ActionResult res = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), isPerform,
                        defCommand.getActions().getActions(), defCommand.getConfirmCommand().getConfirmPath());
        if ((confluenceActionator == null) && (jiraActionator == null)) {
            String err = AtlassianRestFactory.getLasterror();
            LOG.log(Level.WARNING, "No rest service {0}", err);
            res.fail("no rest service " + err);
            return res;
        }

        if (confluenceActionator != null) {
            ActionData ad = defCommand.getPaths();
            List<Action> actions = this.defCommand.getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
            res = confluenceActionator.doActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(), actions, ad);
        }
        // At most one actionator is set, so at most one branch runs and supplies the returned
        // result. notifyStart was already sent by run.
        if (jiraActionator != null) {
            ActionData ad = defCommand.getPaths();
            List<Action> actions = this.defCommand.getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA));
            res = jiraActionator.doActionFromPathAndConfirmPath(actions, ad, defCommand.getOriginalTaskTemplateId());
        }

        return res;

    }

    private ActionResult runUndo() {
        // Same structure as runPerform, calling the undo methods; isPerform is false on this path,
        // so the default result carries false.
        ActionResult res = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), isPerform,
                        defCommand.getActions().getActions(), defCommand.getConfirmCommand().getConfirmPath());
        if ((confluenceActionator == null) && (jiraActionator == null)) {
            String err = AtlassianRestFactory.getLasterror();
            LOG.log(Level.WARNING, "No rest service {0}", err);
            res.fail(err);
            return res;
        }
        if (confluenceActionator != null) {
            ActionData ad = defCommand.getPaths();
            List<Action> actions = this.defCommand.getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
            res = confluenceActionator.undoActionFromPathAndConfirmPath(defCommand.getOriginalTaskTemplateId(),
                            actions, ad);
        }
        if (jiraActionator != null) {
            ActionData ad = defCommand.getPaths();
            List<Action> actions = this.defCommand.getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA));
            res = jiraActionator.undoActionFromPathAndConfirmPath(actions, ad, defCommand.getOriginalTaskTemplateId());
        }

        return res;
    }
}
