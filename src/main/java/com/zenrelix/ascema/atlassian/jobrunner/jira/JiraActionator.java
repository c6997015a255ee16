/*
 * Performs and reverts two Jira actions on single issues: adding a label and setting the issue
 * security level. doActionFromIssue does the work on an issue that has already been downloaded.
 * doActionFromPathAndConfirmPath opens a JiraRest from AtlassianRestFactory, turns the confirm
 * string into an issue URL with issueUrlFromConfirmString, downloads the issue and delegates.
 * undoActionFromPathAndConfirmPath uses the same lookup before removing labels and restoring
 * levels. Label progress is kept in the inherited actionsPerformedStore, keyed by task id, issue
 * id and action text, and security-level progress in secLevelUndoStore, keyed by task id and path,
 * so repeated runs of one task skip work already done.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecurityLevel;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.BaseActionator;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JiraActionator extends BaseActionator {

    private static final Logger LOG = Logger.getLogger(JiraActionator.class.getName());
    /**
     * Holds, per task id and path, the security level id the issue had when it was restricted, or
     * an empty string if it had none. The presence of an entry also marks the path as already
     * restricted, and a successful undo removes it.
     */
    private final SimpleUndoStore secLevelUndoStore;

    public JiraActionator(  WorkPackage wp, 
                            SimpleUndoStore secUndo,
                            ActionsPerformedStore performedStore){
        super(wp, performedStore);
        this.secLevelUndoStore = secUndo;
    }
    
    

    /**
     * Applies every action in order to the issue and gathers each outcome on one ActionResult
     * through ok() or fail(). Only JIRA_LABEL and JIRA_RESTRICT_TO_SEC_LEVEL are handled; other
     * action types add nothing to the result. Connection and server errors from the REST calls are
     * not caught here and reach the caller.
     */
    public ActionResult doActionFromIssue(Issue issue, String path, List<Action> actions, JiraRest rest, String origTaskId) throws NoAtlassianConnectionException, FiveHundredException {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), true, actions, path);
        
        // Paths on the action ignore list are never changed
        if(isActionIgnorePath(rest.getHost(), path)){
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
            return ret;
        }
       
        // Posted once per issue, before any action runs and whether or not an action later
        // succeeds; ignored paths return before this point and post nothing.
        EventBus.eventBus.post(new ActionChangingEvent(issue.getId(), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA)));
        for (Action act : actions) {
            
            if (act.getType().equals(ActionType.JIRA_LABEL)) {
                // The key is the task id, issue id and action text, so rerunning the same task
                // does not add the label again, while a run under a different task id will.
                if(actionsPerformedStore.isAlreadyPerformed(origTaskId, issue.getId(), act.toString())){
                    LOG.log(Level.INFO, "Already labeled {0}", act.getValue());
                    ret.ok();
                } else {
                    boolean ok = rest.addLabel(issue, act.getValue());
                    if (ok) {
                        ret.ok();
                        LOG.log(Level.INFO, "added label {0}", act.getValue());
                        // Recorded only after the label call succeeds, so a failed attempt is
                        // tried again on the next run of the task.
                        actionsPerformedStore.putPerformed(origTaskId, issue.getId(), act.toString());
                    } else {
                        ret.fail("Failed to add label");
                        LOG.log(Level.WARNING, "failed to add label {0}", act.getValue());
                    }
                }
            }
            
            if (act.getType().equals(ActionType.JIRA_RESTRICT_TO_SEC_LEVEL)) {
                
                // Unlike the label check, this one is keyed by task id and path rather than issue
                // id, and it ignores which level the action asks for.
                if(isAlreadyResticted(origTaskId, path)){
                    LOG.log(Level.INFO, "{0} already restricted for this search task", path);
                    ret.ok();
                } else {
                
                    boolean ok = rest.restrictToSecurityLevel(issue, act.getValue());
                    if (ok) {
                        // remember the original level (empty if none) for undo
                        String id = "";
                        Optional<IssueSecurityLevel> orig = issue.getSecurityLevel();
                        if(orig.isPresent()){
                            id = orig.get().getId();
                        }
                        // The stored id comes from the Issue object passed in, not from a fresh
                        // download. It is written only after a successful restrict, so a failure
                        // leaves no entry and the next run tries again.
                        this.secLevelUndoStore.put(origTaskId, path, id);
                        LOG.log(Level.INFO, "added sec level {0}", act.getValue());
                        ret.ok();
                    } else {
                        ret.fail("Failed to add security level");
                        LOG.log(Level.WARNING, "failed to add sec level {0}", act.getValue());
                    }
                }
            }

        }
        return ret;
    }
    
    /**
     * Used when only the action data is at hand: templateId serves as the task id for the
     * deduplication and undo records. If the issue cannot be found, the result is marked na.
     * Connection and server errors are logged and turned into a failed result instead of
     * propagating. The REST client is closed after doActionFromIssue returns.
     */
    public ActionResult doActionFromPathAndConfirmPath(List<Action> actions, ActionData ad, String templateId) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), false, actions, ad.filePath());
        
        String issueUrl = issueUrlFromConfirmString(ad.confirmPath());
        try (JiraRest rest = AtlassianRestFactory.<JiraRest>getJira()) {
            Optional<Issue> issueOpt = rest.downloadIssueFromUrl(issueUrl);
            if (issueOpt.isPresent()) {
                Issue issue = issueOpt.get();
                
                return doActionFromIssue(issue, ad.filePath(), actions, rest, templateId);
                
                
            } else {
                LOG.log(Level.WARNING, "Failed to find issue from {0}", ad.confirmPath());
                ret.na();
                return ret;
                
            }
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(JiraActionator.class.getName()).log(Level.WARNING, null, ex);
            ret.fail(ex.getMessage());
            return ret;
        }
    }

    /**
     * Reverses actions for the issue named by the confirm path, using origTaskId to find what that
     * task recorded. Labels already undone are marked na rather than ok, and errors are caught and
     * returned as a failed result, as in the forward path.
     */
    public ActionResult undoActionFromPathAndConfirmPath(List<Action> actions, ActionData ad, String origTaskId) {        
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), false, actions, ad.filePath());

        String issueUrl = issueUrlFromConfirmString(ad.confirmPath());
        
        try (JiraRest rest = AtlassianRestFactory.<JiraRest>getJira()) {
            Optional<Issue> issueOpt = rest.downloadIssueFromUrl(issueUrl);
            if (issueOpt.isPresent()) {
                Issue issue = issueOpt.get();
                EventBus.eventBus.post(new ActionChangingEvent(issue.getId(), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA)));
                for (Action act : actions) {
                    
                    if (act.getType().equals(ActionType.JIRA_LABEL)) {                        
                        // Uses the same key as the forward path, task id, issue id and action
                        // text, to tell whether this label removal was already done.
                        Boolean check = actionsPerformedStore.isAlreadyUndone(origTaskId, issue.getId(), act.toString());
                        if(!check){
                            
                            boolean ok = rest.removeLabel(issue, act.getValue());
                            if (ok) {
                                ret.ok();
                                LOG.log(Level.INFO, "Removed label {0}", act.getValue());
                                actionsPerformedStore.putUndo(origTaskId, issue.getId(), act.toString());
                            } else {
                                ret.fail("failed to remove label");
                                LOG.log(Level.WARNING, "failed to removed label {0}", act.getValue());
                            }
                            
                        } else {
                            ret.na();
                            LOG.log(Level.INFO, "Already removed label {0}", act.getValue());
                        }
                    } 
                    
                    if (act.getType().equals(ActionType.JIRA_RESTRICT_TO_SEC_LEVEL)) {
                        String confirm = ad.confirmPath();
                        // Undoing the security level needs decodable confirm info. A plain self
                        // link still finds the issue through issueUrlFromConfirmString but fails
                        // at this step.
                        Optional<JiraConfirmInfo> opt = JiraConfirmInfo.fromString(confirm);
                        if(opt.isEmpty()){
                            LOG.warning("no confirm info in ActionData ");
                            ret.fail("failed to decode message");
                            
                        } else {
                            
                            // The level saved when this task restricted the path takes priority;
                            // the level carried in the confirm info is used only when no undo
                            // entry exists.
                            Optional<String> exitingopt = secLevelUndoStore.get(origTaskId, ad.filePath());
                            String secId; 
                            if(exitingopt.isPresent()){
                                secId = exitingopt.get();
                            } else {
                                secId = opt.get().getSecLevel();
                            }
                            // an empty id means the issue had no security level
                            if(secId.isEmpty())
                                secId = null;
                            boolean ok = rest.restrictToSecurityLevel(issue, secId);
                            if (ok) {
                                ret.ok();
                                LOG.log(Level.INFO, "undo restrict issue security {0}", secId);
                                // Clearing the entry also clears the already-restricted marker, so
                                // a later forward run of the same task and path will restrict the
                                // issue again.
                                secLevelUndoStore.removeEntry(origTaskId, ad.filePath());
                            } else {
                                ret.fail("failed to undo issue security");
                                LOG.log(Level.WARNING, "failed to undo issue security  {0}", secId);
                            }
                            
                        }
                        
                    }

                }

            } else {
                LOG.log(Level.WARNING, "Failed to find issue from {0}", ad.confirmPath());
                ret.na();
            }
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(JiraActionator.class.getName()).log(Level.WARNING, null, ex);
            ret.fail(ex.getMessage());
        }
        
        return ret;
    }

    /**
     * Returns the issue self link from decodable confirm info. Otherwise, when the string contains
     * /comment after its first character, only the part before it is kept, so X/comment/55 becomes
     * X. Any other string is returned unchanged, including one where comment appears without a
     * preceding slash.
     */
    private String issueUrlFromConfirmString(String confirmInfo) {
        Optional<JiraConfirmInfo> copt = JiraConfirmInfo.fromString(confirmInfo);
        if(copt.isPresent()){
            return copt.get().getIssueSelf();
        }
        if(confirmInfo.contains("comment")){            
            int index = confirmInfo.indexOf("/comment");
            if(index>0){
                return confirmInfo.substring(0, index);
            }
        }
        return confirmInfo;
    }
    
    /**
     * Any stored value counts, including the empty string recorded for an issue that had no level.
     */
    private boolean isAlreadyResticted(String origTaskId, String filePath) {
        Optional<String> opt = secLevelUndoStore.get(origTaskId, filePath);
        return opt.isPresent();
    }
    
}
