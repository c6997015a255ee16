/*
 * Talks to Jira Cloud's REST API v2 over the RestBase requests. login checks the credentials and
 * the deployment type, and the remaining methods build URLs under /rest/api/2 and turn JSON
 * answers into project, issue, comment, attachment, security and workflow types. Reads go through
 * getJson or getJsonArray, which fold missing or unparsable answers into an empty Optional while
 * connection loss and server errors propagate. Paged reads come in two styles: offset paging for
 * projects and workflows, token paging for issue search. Every edit to an issue goes through
 * editIssue as one PUT.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecurityLevel;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecurityScheme;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.IssueSecuritySchemeCollection;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraAttachment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraComment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraFullComment;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraWorkflow;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Project;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.ProjectCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ConnectionManagers;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ResponseJsonWithStatus;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jira Cloud client on Jira's public REST API v2 (base URL = the site, e.g.
 * https://example.atlassian.net). The on-prem flavour, JiraRestOnPrem, differs only where Server
 * and Data Center page differently.
 */
public class JiraRest extends RestBase {

    private static final Logger LOG = Logger.getLogger(JiraRest.class.getName());

    protected static final String CONTEXT = "/rest/api/2";
    /**
     * Results requested per page for projects, issue search and workflows.
     */
    protected static final int PAGE_SIZE = 50;
    /**
     * Every issue read for searching carries all fields, the html of rich text fields and the
     * changelog.
     */
    protected static final String ISSUE_PARAMS = "fields=*all&expand=renderedFields,changelog";

    /**
     * Message of login's last failure, read through getLastMessage; stays empty until one happens.
     */
    private String lasterror = "";

    public JiraRest(String host, IAtlassianAuthToken token) {
        super(host, token);
    }

    public boolean isOnPrem() {
        return false;
    }

    /**
     * The deployment type that serverInfo reports for this flavour.
     */
    protected boolean acceptsDeployment(String deploymentType) {
        // Case is ignored, so cloud or CLOUD pass too.
        return "Cloud".equalsIgnoreCase(deploymentType);
    }

    /**
     * Checks the credentials (GET myself must answer 200) and that the server is of this flavour
     * (serverInfo.deploymentType), so the factory's fallback finds the right client.
     */
    public final boolean login() {
        // The client uses the login connection manager and is closed when login returns, as is
        // each response.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(ConnectionManagers.getLoginManager())
                .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(StandardCookieSpec.RELAXED).build())
                .build()) {

            // myself answers only for an authenticated caller, so it tests the credentials.
            HttpGet me = new HttpGet(baseUrl + CONTEXT + "/myself");
            addRequestHeaders(me);
            try (CloseableHttpResponse response = httpClient.execute(me)) {
                // This header is checked before the status code, so a login refused for a CAPTCHA
                // gets its own message whatever the code.
                Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
                if (anyErr != null && anyErr.getValue().equals("AUTHENTICATION_DENIED")) {
                    lasterror = "API asked for CAPTCHA, you need to log in via a browser";
                    return false;
                }
                if (response.getCode() != 200) {
                    // A 404 points at the URL, any other non-200 code at the credentials.
                    if (response.getCode() == 404) {
                        lasterror = "Failed to login, bad url? " + response.getCode() + " " + response.getReasonPhrase();
                    } else {
                        lasterror = "Failed to login, bad username or password? " + response.getCode() + " " + response.getReasonPhrase();
                    }
                    return false;
                }
            }

            HttpGet info = new HttpGet(baseUrl + CONTEXT + "/serverInfo");
            addRequestHeaders(info);
            try (CloseableHttpResponse response = httpClient.execute(info)) {
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
                // A failed or empty serverInfo answer does not fail login; only a deployment type
                // that this flavour rejects does.
                if (response.getCode() == 200 && !body.isEmpty()) {
                    String type = new JSONObject(body).optString("deploymentType", "");
                    // A missing deploymentType is accepted as well, e.g. {} passes while Server
                    // fails here.
                    if (!type.isEmpty() && !acceptsDeployment(type)) {
                        lasterror = "Jira deployment type is " + type;
                        return false;
                    }
                }
            }
            return true;
        } catch (UnknownHostException e) {
            lasterror = "Unknown Host " + e.getMessage();
        } catch (IOException | ParseException | JSONException ex) {
            LOG.log(Level.WARNING, null, ex);
            lasterror = "Unknown error " + ex.getMessage();
        }
        return false;
    }

    public final String getLastMessage() {
        return lasterror;
    }

    /**
     * GET of a JSON object; empty when the server answered nothing usable or 404.
     */
    protected Optional<JSONObject> getJson(String url) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            // Only JSON errors and not-found are absorbed here; NoAtlassianConnectionException and
            // FiveHundredException pass through to the caller.
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new JSONObject(json));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.log(Level.WARNING, "{0} {1}", new Object[]{url, ex.getMessage()});
        }
        return Optional.empty();
    }

    /**
     * Same rules as getJson, for answers that are a top-level JSON array.
     */
    protected Optional<JSONArray> getJsonArray(String url) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String json = executeGet(url);
            if (!json.isEmpty()) {
                return Optional.of(new JSONArray(json));
            }
        } catch (JSONException | NotFoundException ex) {
            LOG.log(Level.WARNING, "{0} {1}", new Object[]{url, ex.getMessage()});
        }
        return Optional.empty();
    }

    /**
     * Form encoding, so spaces become plus signs, e.g. project = "ABC" gives
     * project+%3D+%22ABC%22.
     */
    protected static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String withParams(String url, String params) {
        // Adds parameters with ? or &, e.g. .../comment/10010 gets ?expand=renderedBody while
        // .../issue/1?x=1 gets &fields=...
        return url + (url.contains("?") ? "&" : "?") + params;
    }

    /**
     * The first project page, from offset 0, with each project's lead expanded.
     */
    public Optional<ProjectCollection> getAllProjects() throws NoAtlassianConnectionException, FiveHundredException {
        return getProjectPage(0);
    }

    /**
     * The page after the given one; empty after the last.
     */
    public Optional<ProjectCollection> getMore(ProjectCollection from) throws NoAtlassianConnectionException, FiveHundredException {
        // Offset paging: the collection says whether it was last and where the next page starts.
        if (from.isIsLast()) {
            return Optional.empty();
        }
        return getProjectPage(from.getNextStart());
    }

    private Optional<ProjectCollection> getProjectPage(int startAt) throws NoAtlassianConnectionException, FiveHundredException {
        return getJson(baseUrl + CONTEXT + "/project/search?expand=lead&maxResults=" + PAGE_SIZE + "&startAt=" + startAt)
                .map(ProjectCollection::new);
    }

    public Optional<Project> getProjectFromId(String id) throws NoAtlassianConnectionException, FiveHundredException {
        return getJson(baseUrl + CONTEXT + "/project/" + encode(id)).map(Project::new);
    }

    /**
     * One page of a JQL search; previous is the page before, or empty for the first page. Cloud
     * pages with a token; empty once the previous page was the last.
     */
    public Optional<IssueCollection> searchIssues(String jql, Optional<IssueCollection> previous) throws NoAtlassianConnectionException, FiveHundredException {
        // Each page reads up to 50 issues with all fields, rendered html and changelog; a previous
        // page with an empty token means the search is done, and no request is made.
        String url = baseUrl + CONTEXT + "/search/jql?jql=" + encode(jql) + "&maxResults=" + PAGE_SIZE + "&" + ISSUE_PARAMS;
        if (previous.isPresent()) {
            if (previous.get().getNextPageToken().isEmpty()) {
                return Optional.empty();
            }
            url += "&nextPageToken=" + encode(previous.get().getNextPageToken());
        }
        return getJson(url).map(IssueCollection::new);
    }

    /**
     * The first page of issues updated in the last minute; a lost connection gives empty so the
     * monitor keeps polling.
     */
    public Optional<IssueCollection> getIssuesModifiedInLastMinute() throws FiveHundredException {
        try {
            // Only the first page is read; a 500 still reaches the caller.
            return searchIssues("updated >= \"-1m\" ORDER BY updated DESC", Optional.empty());
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }

    public Optional<Issue> downloadIssueFromUrl(String url) throws NoAtlassianConnectionException, FiveHundredException {
        // Single issues use the same expansions as the search, so they carry the same fields.
        return getJson(withParams(url, ISSUE_PARAMS)).map(Issue::new);
    }

    public Optional<JiraAttachment> getAttachmentFromUrl(String url) throws NoAtlassianConnectionException, FiveHundredException {
        // The url is used as given, e.g. an attachment or comment self link.
        return getJson(url).map(JiraAttachment::new);
    }

    public Optional<JiraComment> getCommentFromUrl(String url) throws NoAtlassianConnectionException, FiveHundredException {
        return getJson(url).map(JiraComment::new);
    }

    public Optional<JiraFullComment> getFullComment(JiraComment comment) throws NoAtlassianConnectionException, FiveHundredException {
        // The comment's self link is fetched again with its rendered html body expanded.
        return getJson(withParams(comment.getSelf(), "expand=renderedBody")).map(JiraFullComment::new);
    }

    public byte[] downloadFileContent(String url) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException {
        // Unlike the JSON reads, a not-found surfaces here as NotFoundException for the caller to
        // handle.
        return executeStreamGetWithBasicAuth(url);
    }

    public boolean addLabel(Issue issue, String label) throws NoAtlassianConnectionException, FiveHundredException {
        // The update form adds one label without replacing the others, e.g.
        // {"update":{"labels":[{"add":"x"}]}}.
        return editIssue(issue, new JSONObject().put("update", new JSONObject()
                .put("labels", new JSONArray().put(new JSONObject().put("add", label)))));
    }

    public boolean removeLabel(Issue issue, String label) throws NoAtlassianConnectionException, FiveHundredException {
        // The same form with remove drops only that label.
        return editIssue(issue, new JSONObject().put("update", new JSONObject()
                .put("labels", new JSONArray().put(new JSONObject().put("remove", label)))));
    }

    /**
     * Sets the issue's security level by id; a null id removes the level.
     */
    public boolean restrictToSecurityLevel(Issue issue, String levelId) throws NoAtlassianConnectionException, FiveHundredException {
        // JSONObject.NULL serialises as a JSON null, giving {"fields":{"security":null}}; a level
        // id gives {"security":{"id":"10000"}}.
        Object level = levelId == null ? JSONObject.NULL : new JSONObject().put("id", levelId);
        return editIssue(issue, new JSONObject().put("fields", new JSONObject().put("security", level)));
    }

    private boolean editIssue(Issue issue, JSONObject body) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            // The issue is addressed by id; a failed edit is logged with its status and body and
            // returns false, as does a not-found.
            ResponseJsonWithStatus res = executePutWithPayload(baseUrl + CONTEXT + "/issue/" + issue.getId(), body.toString());
            if (!res.success()) {
                LOG.log(Level.WARNING, "Edit of {0} failed {1} {2}", new Object[]{issue.getKey(), res.status(), res.json()});
            }
            return res.success();
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, "Issue {0} not found", issue.getKey());
            return false;
        }
    }

    /**
     * Every issue security scheme with its levels (the list endpoint has no levels, so each
     * scheme is read once more).
     */
    public Optional<IssueSecuritySchemeCollection> getIssueSecuritySchemes() throws NoAtlassianConnectionException, FiveHundredException {
        // One request for the list plus one per scheme; a scheme whose detail request comes back
        // empty keeps whatever levels it had.
        Optional<IssueSecuritySchemeCollection> opt = getJson(baseUrl + CONTEXT + "/issuesecurityschemes").map(IssueSecuritySchemeCollection::new);
        if (opt.isPresent()) {
            for (IssueSecurityScheme scheme : opt.get().getSchemes()) {
                Optional<JSONObject> details = getJson(baseUrl + CONTEXT + "/issuesecurityschemes/" + scheme.getId());
                if (details.isPresent()) {
                    List<IssueSecurityLevel> levels = new ArrayList<>();
                    JSONArray arr = details.get().optJSONArray("levels");
                    // A detail without a levels array gives an empty list.
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        levels.add(new IssueSecurityLevel(arr.getJSONObject(i)));
                    }
                    scheme.setLevels(levels);
                }
            }
        }
        return opt;
    }

    /**
     * The project's permission scheme with its grants (permission, holder).
     */
    public Optional<JSONObject> getPermissionScheme(Project project) throws NoAtlassianConnectionException, FiveHundredException {
        // Holders of type user, group and project role are expanded inline.
        return getJson(baseUrl + CONTEXT + "/project/" + encode(project.getKey()) + "/permissionscheme?expand=permissions,user,group,projectRole");
    }

    /**
     * The users and groups in one role of the project ("actors").
     */
    public Optional<JSONObject> getProjectRole(Project project, String roleId) throws NoAtlassianConnectionException, FiveHundredException {
        return getJson(baseUrl + CONTEXT + "/project/" + encode(project.getKey()) + "/role/" + encode(roleId));
    }

    public List<JiraWorkflow> getWorkflows() throws NoAtlassianConnectionException, FiveHundredException {
        List<JiraWorkflow> ret = new ArrayList<>();
        int startAt = 0;
        while (true) {
            // Offset paging by hand: startAt moves by the count read, e.g. 0, then 50, then 100
            // for full pages.
            Optional<JSONObject> page = getJson(baseUrl + CONTEXT + "/workflow/search?expand=transitions&maxResults=" + PAGE_SIZE + "&startAt=" + startAt);
            // An empty or failed page ends the search, keeping the workflows read so far.
            if (page.isEmpty()) {
                break;
            }
            JSONArray arr = page.get().optJSONArray("values");
            // A missing values array counts as zero workflows and ends the loop.
            int n = arr == null ? 0 : arr.length();
            for (int i = 0; i < n; i++) {
                ret.add(new JiraWorkflow(arr.getJSONObject(i)));
            }
            // The loop also ends when isLast is true; a page without isLast counts as last, since
            // optBoolean defaults to true here.
            if (n == 0 || page.get().optBoolean("isLast", true)) {
                break;
            }
            startAt += n;
        }
        return ret;
    }
}
