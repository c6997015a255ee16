/*
 * Connects to a Jira Server or Data Center deployment through the JiraRest base class. Projects,
 * with their lead expanded, and workflows each come back as one JSON array. Issue search is paged
 * by offset: the caller passes in the previous page, and the next request starts at that page's
 * startAt plus its issue count. Paging stops once a page is empty or reaches the reported total.
 * isOnPrem and acceptsDeployment tell this client apart from the cloud variant.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraWorkflow;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.ProjectCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;

/**
 * Jira Server / Data Center: every project and workflow in one array, issue search paged by
 * startAt.
 */
public class JiraRestOnPrem extends JiraRest {

    public JiraRestOnPrem(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    @Override
    public boolean isOnPrem() {
        return true;
    }

    @Override
    protected boolean acceptsDeployment(String deploymentType) {
        // Every deployment type except "Cloud" is accepted, compared without regard to case. So
        // "Server", "DataCenter", an unknown string and null all pass.
        return !"Cloud".equalsIgnoreCase(deploymentType);
    }

    @Override
    public Optional<ProjectCollection> getAllProjects() throws NoAtlassianConnectionException, FiveHundredException {
        return getJsonArray(baseUrl + CONTEXT + "/project?expand=lead").map(ProjectCollection::new);
    }

    @Override
    public Optional<IssueCollection> searchIssues(String jql, Optional<IssueCollection> previous) throws NoAtlassianConnectionException, FiveHundredException {
        // Example: a previous page with startAt 50, 50 issues and total 120 gives startAt 100. A
        // page with startAt 100 and 20 issues reaches 120, which is not below the total, so empty
        // is returned and paging ends.
        int startAt = 0;
        if (previous.isPresent()) {
            if (!previous.get().hasMoreByCount()) {
                return Optional.empty();
            }
            startAt = previous.get().getNextStart();
        }
        return getJson(baseUrl + CONTEXT + "/search?jql=" + encode(jql) + "&startAt=" + startAt + "&maxResults=" + PAGE_SIZE + "&" + ISSUE_PARAMS)
                .map(IssueCollection::new);
    }

    @Override
    public List<JiraWorkflow> getWorkflows() throws NoAtlassianConnectionException, FiveHundredException {
        List<JiraWorkflow> ret = new ArrayList<>();
        // When the array is missing, the result is an empty list rather than an empty Optional, so
        // callers can always iterate it.
        Optional<JSONArray> arr = getJsonArray(baseUrl + CONTEXT + "/workflow");
        if (arr.isPresent()) {
            for (int i = 0; i < arr.get().length(); i++) {
                ret.add(new JiraWorkflow(arr.get().getJSONObject(i)));
            }
        }
        return ret;
    }
}
