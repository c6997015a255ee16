/*
 * Runs the perform or undo step of an actions command against Confluence or Jira. The constructor
 * picks one actionator from the command's cloud area type. For Confluence it builds a
 * ConfluenceActionator from a REST client obtained from AtlassianRestFactory, and for Jira it
 * builds a JiraActionator; any other area gets neither. runPerform and runUndo filter the
 * command's actions to that product's area and hand them to the actionator, together with the
 * command's paths and original task template id. They return the actionator's result, or a failed
 * result when no actionator exists.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraActionator;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseActionsJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionsCommand;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It acts as parent to sub action runners.
 */
public class AtlassianActionsJobRunner extends BaseActionsJobRunner implements Runnable {

    private static final Logger LOG = Logger.getLogger(AtlassianActionsJobRunner.class.getName());


    /**
     * The constructor sets at most one of these two fields, chosen by area type. Both stay null
     * when the area is neither product or the Confluence connection fails, and runPerform and
     * runUndo treat that as no connection.
     */
    private ConfluenceActionator confluenceActionator = null;
    private JiraActionator jiraActionator = null;


    public AtlassianActionsJobRunner(WorkPackage wp, ConfluencePermissionsUndoStore undoStore, SimpleUndoStore secLevelUndoStore, ActionsPerformedStore performedStore) {
        // The job's command is cast to ActionsCommand, so a job carrying any other command type
        // throws ClassCastException during construction.
        super(wp, (ActionsCommand) wp.job().command());
        switch (this.getCommand().getPaths().area().getCloudAreaType()) {
            case ATLASSIAN_CONFLUENCE:
                // The REST client is opened in try-with-resources, so it is closed as soon as the
                // actionator has been constructed.
                try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
                    this.confluenceActionator = new ConfluenceActionator(rest, undoStore, performedStore, wp);
                } catch (NoAtlassianConnectionException ex) {
                    // A missing connection is only logged rather than rethrown; the null
                    // actionator makes runPerform and runUndo return a failed result later.
                    LOG.info(ex.getMessage());
                    confluenceActionator = null;
                }
                break;
            case ATLASSIAN_JIRA:
                // Jira needs no REST client here; the actionator gets the inherited workPack, the
                // security-level undo store and the performed store.
                this.jiraActionator = new JiraActionator(workPack, secLevelUndoStore, performedStore);
                break;
            default:
                LOG.warning("no jira or confluence results in AtlassianActionsJobRunner");
        }

    }

    @Override
    public ActionResult runPerform() {
        // This default result names the Confluence area and passes true, where runUndo passes
        // false. It is returned only when neither actionator exists; otherwise the actionator's
        // result replaces it.
        ActionResult sucess = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), true,
                        getCommand().getActions().getActions(), getCommand().getPaths().filePath());
        // Both fields being null means the constructor found no usable product. The factory's last
        // error is logged and the failed result is returned before notifyStart, so no start is
        // reported.
        if ((confluenceActionator == null) && (jiraActionator == null)) {
            LOG.log(Level.WARNING, "No rest service {0}", AtlassianRestFactory.getLasterror());
            sucess.fail("No connection");
            return sucess;
        }     

        notifyStart();

        if (confluenceActionator != null) {
            ActionData ad = getCommand().getPaths();
            // Only actions filed under the Confluence area are passed on; actions for other areas
            // in the same command are left out.
            List<Action> actions = this.getCommand().getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
            sucess = confluenceActionator.doActionFromPathAndConfirmPath(getCommand().getOriginalTaskTemplateId(),actions, ad);
        }
        // The constructor sets at most one actionator, so at most one of these two blocks runs,
        // and its result is the one returned.
        if (jiraActionator != null) {
            ActionData ad = getCommand().getPaths();
            List<Action> actions = this.getCommand().getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA));
            sucess = jiraActionator.doActionFromPathAndConfirmPath(actions, ad, getCommand().getOriginalTaskTemplateId());
        }

        return sucess;

    }

    @Override
    public ActionResult runUndo() {
        // Mirrors runPerform with the flag false and the undo calls, but sends no notifyStart.
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), false,
                        getCommand().getActions().getActions(), getCommand().getPaths().filePath());
        if ((confluenceActionator == null) && (jiraActionator == null)) {
            LOG.log(Level.WARNING, "No rest service {0}", AtlassianRestFactory.getLasterror());
            ret.fail("No connector set");
            return ret;
        }
        if (confluenceActionator != null) {
            ActionData ad = getCommand().getPaths();
            List<Action> actions = this.getCommand().getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
            ret = confluenceActionator.undoActionFromPathAndConfirmPath(getCommand().getOriginalTaskTemplateId(),
                            actions,
                            ad);
        }
        if (jiraActionator != null) {
            ActionData ad = getCommand().getPaths();
            List<Action> actions = this.getCommand().getActions().getActionsForArea(NamedArea
                            .fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA));
            ret = jiraActionator.undoActionFromPathAndConfirmPath(actions, ad,
                            getCommand().getOriginalTaskTemplateId());
        }

        return ret;
    }

}
