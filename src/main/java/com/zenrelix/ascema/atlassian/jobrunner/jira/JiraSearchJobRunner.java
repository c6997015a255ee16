/*
 * Runs a Jira search job. run opens one JiraRest client, gathers the projects to search and
 * submits one JiraRootFolderIterator per project to the inherited executor. It then waits on every
 * submitted future before shutting the executor down. Each iterator gets this runner as its
 * IJiraIterationCallback and the same rest client, so callback handles one issue item at a time:
 * it either sends embeddings or matches the item, may apply the configured Jira actions, and sends
 * each result to the endpoint client. The cache, the undo store, the performed-actions store and
 * the top-level tracker are shared by all project threads.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Project;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.ProjectCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class JiraSearchJobRunner extends BaseAtlassianSearchJobRunner implements IJiraIterationCallback {

    private final static Logger LOG = Logger.getLogger(JiraSearchJobRunner.class.getName());


    private final AtlassianSearchConfiguration config;
    private final JiraCache cache;
    /**
     * Used only to build the JiraActionator in doAction, which takes it as its undo store.
     */
    private final SimpleUndoStore secLevelUndoStore;
    /**
     * Supplies the root folder entry for each project key, created on first use, and each project
     * iterator receives it.
     */
    private final TopLevel topLevel;
    private final ActionsPerformedStore performedStore;

    public JiraSearchJobRunner(WorkPackage wp, JiraCache jc, SimpleUndoStore undo, ActionsPerformedStore performedStore, TopLevel topLevel) {
        super(wp);
        this.secLevelUndoStore = undo;
        this.cache = jc;
        this.performedStore = performedStore;
        this.topLevel = topLevel;
        // The job's command must be a SearchCommand, or this cast throws ClassCastException; only
        // its Atlassian section of the unified configuration is kept.
        SearchCommand command = (SearchCommand) this.job.command();
        UnifiedSearchConfiguration uConf = command.getConfig();
        this.config = uConf.getAtlassian();
    }


    @Override
    public void callback(Issue issue, JiraFileInfo fi, String email, NamedArea area, boolean onlySearchFileNamePatterns, JiraRest rest) {

        // A knowledge-base run sends an embedding for every sub-part and does no matching, so no
        // actions are applied and no results are sent on this path.
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
        } else {
            // The lambda gives getMatches a RetrievalResult for a sub-part and part name;
            // getMatches returns the search results to send for this file.
            List<SearchResult> toSend = getMatches((subPart, partName) -> {

                byte[] content = "".getBytes();

                // An attachment's content is downloaded through its link. If there is no link, or
                // the download throws, the failure is only logged and the content stays empty.
                if (fi.isIsAttachment()) {
                    Optional<String> downloadLink = fi.getDownloadLink();
                    if (downloadLink.isPresent()) {
                        try {
                            content = rest.downloadFileContent(downloadLink.get());
                        } catch (NoAtlassianConnectionException | FiveHundredException | NotFoundException ex1) {
                            Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, null, ex1);
                        }
                    }

                } else {
                    // Non-attachment content is the sub-part body text, encoded with the platform
                    // default charset because getBytes is called without a charset.
                    content = subPart.getBodyText().getBytes();
                }

                RetrievalResult rr = createRetrievalResult(credentials.getHost(), fi, subPart, area, partName);
                rr.setContent(content);
                rr.setStoredFilename(generateStoredFilename(partName, fi));
                rr.setIsEmail(false);

                return Optional.of(rr);
            }, fi, area, email, onlySearchFileNamePatterns);

            if (!toSend.isEmpty()) {

                // Perform actions
                if (!isRunningRetrievalJob) {

                    try {

                        // Each result is tagged with the issue id only when an issue is present
                        // and the Jira area asks for actionable ids.
                        if (issue != null && shouldSetActionableId(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA))) {
                            for (SearchResult res : toSend) {
                                res.setActionableId(issue.getId());
                            }
                        }

                        // The initial result is built from every configured action and the file
                        // path. doAction may return a different ActionResult that replaces it.
                        ActionResult done = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), true, searchCommon.getActions().getActions(), fi.getPath());
                        try {
                            done = doAction(issue, fi, rest, done);
                        } catch (FiveHundredException ex) {
                            // A server error while acting marks the result as failed instead of
                            // dropping it, so the failure still travels with the results.
                            done.fail(ex.getMessage());
                            Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
                        }
                        // An empty action result is not attached, so the results carry no action
                        // outcome.
                        if (!done.isEmpty()) {
                            for (SearchResult res : toSend) {
                                res.setActionResult(done);
                            }
                        }
                    } catch (NoAtlassianConnectionException ex) {
                        Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
                    }
                }

            // getClientOrWait may return empty, and then none of these results are sent. Each
            // result is sent on its own, and a rejected one is logged without stopping the rest.
            Optional<IEndpointClient> client = this.con.getClientOrWait();
            if (client.isPresent()) {
                for (SearchResult res : toSend) {
                    boolean ok = client.get().sendResult(res);
                    if (!ok) {
                        // TODO error handling
                        LOG.log(Level.WARNING,"add result failed");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void run() {

        // The thread is named after the task instance id so log lines from concurrent runners can
        // be told apart.
        Thread.currentThread().setName("Jira Search Runner " + this.job.getTaskInstanceId());
        LOG.info("Starting jira search");

        // Do search
        try (JiraRest rest = AtlassianRestFactory.getJira();) {

            // One WorkflowHelper is shared by all project iterators. It gets this runner and the
            // workflow-search flag.
            WorkflowHelper wf = new WorkflowHelper(rest, this.config.isSearchJiraWorkflows(), this);

            // Jira
            if (this.config.isSearchJira()) {
                addJiraJobs(rest, wf);
            }

            //wait for all jobs to finish
            this.allJobs.forEach((f) -> {
                // Waiting goes through allJobs in order. An interrupted wait or a job that threw
                // is logged, and the loop goes on to the next job.
                try {
                    f.getKey().get();
                } catch (InterruptedException | ExecutionException ex1) {
                    LOG.log(Level.WARNING, null, ex1);
                }
            });

            LOG.info("Finished jira search");

            // The executor is shut down only on this success path. A connection or server error
            // thrown while collecting projects skips it and goes to onNoCloudConnection.
            this.executor.shutdown();
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
            super.onNoCloudConnection(ex.getMessage());
        }

        LOG.info("Finished Jira");
    }

    /**
     * Builds the list of root projects in one of two ways and submits one job per project. A
     * connection or server error is passed up to run.
     */
    private void addJiraJobs(JiraRest rest, WorkflowHelper helper) throws NoAtlassianConnectionException, FiveHundredException {

        LOG.log(Level.INFO, "Start Jira Search");

        List<Project> rootProjects = new ArrayList<>();

        if (this.config.isSearchAllProjects()) {

            // Projects come back in pages. getMore is called until a page reports it is the last
            // one or getMore returns empty.
            Optional<ProjectCollection> projects = rest.getAllProjects();

            // When even the first page is missing, the method returns before submitting any job,
            // so run finds nothing to wait on.
            if (!projects.isPresent()) {
                Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, "Failed to get projects");
                return;
            }

            while (projects.isPresent()) {
                projects.get().getProjects().forEach((p) -> {
                    rootProjects.add(p);
                });

                if (!projects.get().isIsLast()) {
                    projects = rest.getMore(projects.get());
                } else {
                    projects = Optional.empty();
                }
            }
        } else {
            // only get specific projects
            String host = this.credentials.getHost();
            // Only configured projects whose hostname equals the credentials host are looked up.
            // An id the server cannot resolve is skipped without logging.
            for (JiraProject jp : this.config.getSpecificProjects()) {

                if (jp.getHostname().equals(host)) {
                    Optional<Project> proj = rest.getProjectFromId(jp.getId());
                    if (proj.isPresent()) {
                        rootProjects.add(proj.get());
                    }
                }
            }
        }

        LOG.log(Level.INFO, "Found {0} projects", rootProjects.size());
        // Start one thread per project to search within

        for (Project p : rootProjects) {
            // Each project gets its own root folder entry keyed by its project key. The future is
            // kept with its iterator in allJobs so run can wait on it.
            JiraRootFolderIterator iter = new JiraRootFolderIterator(rest, cache, p, this.sleepBetweenFilesMs, this, this.config, this.searchCommon, topLevel.addOrGetRootFolder(p.getKey()), helper);
            allJobs.add(Pair.of(executor.submit(iter), iter));
        }

    }

    /**
     * Backslashes in the path become underscores, and only non-attachments get a .txt suffix. For
     * example, path A\B with part x.pdf gives A_B_x.pdf for an attachment, and part body gives
     * A_B_body.txt otherwise.
     */
    private String generateStoredFilename(String partName, JiraFileInfo info) {
        String pre = info.getPath().replace("\\", "_");
        if (info.isIsAttachment()) {
            return pre + "_" + partName;
        } else {
            return pre + "_" + partName + ".txt";
        }
    }

    private ActionResult doAction(Issue issue, JiraFileInfo fileInfo, JiraRest rest, ActionResult ret) throws NoAtlassianConnectionException, FiveHundredException {

        // Actions run here only when they are set to apply automatically and are not deferred.
        // Otherwise the result is marked not applicable.
        if (this.searchCommon.getActions().isApplyAutomatically() && !this.searchCommon.getActions().isApplyActionsDeferred()) {

            // Actions need the issue, so a null issue fails the result instead of throwing.
            if (issue == null) {
                ret.fail("no issue found");
                return ret;
            }

            List<Action> actions = this.searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA));
            // If no actions are configured for the Jira area, the incoming result is returned
            // unchanged. Otherwise the result JiraActionator returns replaces it.
            if (!actions.isEmpty()) {
                JiraActionator actionator = new JiraActionator(this.workPack, this.secLevelUndoStore, this.performedStore);
                ret = actionator.doActionFromIssue(issue, fileInfo.getPath(), actions, rest, this.job.getTaskTemplateId());
            }

            return ret;

        } else {
            ret.na();
        }

        return ret;
    }

}
