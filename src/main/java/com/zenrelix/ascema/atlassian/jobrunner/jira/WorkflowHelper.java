/*
 * Sends the Jira server's workflows to the search callback as text items, once per helper
 * instance. processWorkflows is called by each project iterator; an atomic flag lets exactly one
 * call through and the rest return at once. Each workflow becomes one item whose sub-parts are its
 * name, its description when present and each transition.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraWorkflow;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Searches the server's workflows (names, descriptions, transitions) once per search job; they
 * belong to no project, so only the first project iterator that asks does the work. Each workflow
 * goes to the callback with no issue.
 */
public class WorkflowHelper {

    private static final Logger LOG = Logger.getLogger(WorkflowHelper.class.getName());

    private final JiraRest rest;
    private final boolean searchWorkflows;
    private final IJiraIterationCallback callback;
    /**
     * Shared by every iterator thread; getAndSet makes the check and the claim one step, so two
     * threads cannot both fetch.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);

    public WorkflowHelper(JiraRest rest, boolean searchWorkflows, IJiraIterationCallback callback) {
        this.rest = rest;
        this.searchWorkflows = searchWorkflows;
        this.callback = callback;
    }

    public void processWorkflows() throws NoAtlassianConnectionException {
        // The flag is set before the fetch, so a failed fetch is not retried by a later project.
        if (!searchWorkflows || done.getAndSet(true)) {
            return;
        }
        List<JiraWorkflow> workflows;
        try {
            workflows = rest.getWorkflows();
        } catch (FiveHundredException ex) {
            callback.onServerFiveHundred("workflows", ex.getMessage(), NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA));
            return;
        }
        LOG.log(Level.INFO, "Found {0} workflows", workflows.size());
        for (JiraWorkflow wf : workflows) {
            // Workflows have no dates, owner, size or permissions, so those are null, empty or
            // zero; the path and confirm info use the workflow name.
            JiraFileInfo info = new JiraFileInfo("", "", new JiraConfirmInfo(wf.getName()), "workflows/" + wf.getName(),
                    new FileDates(null, null, null), 0, wf.getName(), MimeType.TEXT, Collections.emptySet(), "", false);
            List<FileInfoSubPart> parts = new ArrayList<>();
            parts.add(new FileInfoSubPart(info, "name", wf.getName()));
            if (!wf.getDescription().isEmpty()) {
                parts.add(new FileInfoSubPart(info, "description", wf.getDescription()));
            }
            for (String t : wf.getTransitions()) {
                parts.add(new FileInfoSubPart(info, "transition", t));
            }
            info.setSubParts(parts);
            // The issue is null because a workflow belongs to no issue.
            callback.callback(null, info, "", NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), false, rest);
        }
    }
}
