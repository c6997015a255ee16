/*
 * Wraps the on-premises Bitbucket REST API, building every request URL as the inherited baseUrl
 * plus the context set in the constructor plus an endpoint path, and handing the request to
 * inherited helpers that return JSON as an Optional. Lists are fetched as a JSONArray and put into
 * a new object under the "values" key before being passed to a collection type's constructor with
 * the URL. Some methods are built on others: getRepository filters getAllRepositories,
 * getCommentsInPullRequests makes one activities request per result of getPullRequests, and
 * getCommitsForRepoBranches calls getCommitsForRepoBranch once for each branch. Failures in login
 * are reported through the inherited lasterror field rather than by throwing.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitBucketProject;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketCommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUser;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Branch;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Commit;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.FileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.GroupCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.ProjectCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.PullRequest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.PullRequestCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepoPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ConnectionManagers;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-premises variant of BitBucketRest; isOnPrem reports true so shared code can tell it apart
 * from other variants.
 */
public class BitBucketRestOnPrem extends BitBucketRest {

    private static final Logger LOG = Logger.getLogger(BitBucketRestOnPrem.class.getName());

    /**
     * Calls the parent constructor first and then sets the API path prefix, so the value set here
     * is the one in effect for every later request.
     */
    public BitBucketRestOnPrem(String host, IAtlassianAuthToken token) {
        super(host,token);
        // Every endpoint below is appended to baseUrl + context, so a request made before this
        // assignment would use whatever prefix the parent left.
        context = "/rest/api/1.0";
    }

    @Override
    public boolean isOnPrem() {
        return true;
    }

    /**
     * Checks credentials by asking for the project list; returns true only for a 200 response
     * without an authentication-denied marker, otherwise sets lasterror and returns false.
     */
    @Override
    public final boolean login() {
        String url = baseUrl + context + "/projects";
        HttpGet get = new HttpGet(url);
        addRequestHeaders(get);
        // Both the client and the response are closed when the block ends; the relaxed cookie spec
        // only affects how cookies in the response are parsed.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(ConnectionManagers.getLoginManager())
                .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec("relaxed").build())
                .build();
                CloseableHttpResponse response = httpClient.execute(get)) {
            // The login-reason header is checked before the status code, so a denial is reported
            // as a CAPTCHA problem whatever status comes with it.
            Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
            if (anyErr != null && anyErr.getValue().equals("AUTHENTICATION_DENIED")) {
                lasterror = "API asked for CAPTCHA, you need to log in via a browser";
                return false;
            } else if (response.getCode() != 200) {
                // A 404 points to a wrong base URL, while any other non-200 code is reported as
                // bad credentials, with the code and reason phrase added.
                if (response.getCode() == 404) {
                    lasterror = "Failed to login, bad url? " + response.getCode() + " " + response.getReasonPhrase();
                } else {
                    lasterror = "Failed to login, bad username or password?" + response.getCode() + " " + response.getReasonPhrase();
                }
                return false;
            }
            return true;
        } catch (UnknownHostException e) {
            lasterror = "Unknown Host " + e.getMessage();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            lasterror = "Unknown error " + ex.getMessage();
        }
        return false;
    }

    @Override
    public Optional<RepositoryCollection> getAllRepositories() throws NoAtlassianConnectionException, FiveHundredException {
        // Returns empty when the helper yields no array; otherwise the array is wrapped under
        // "values" for the collection constructor.
        String url = baseUrl + context + "/repos";
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            return Optional.of(new RepositoryCollection(new JSONObject().put("values", optJSONArray.get()), url));
        }
        return Optional.empty();
    }

    @Override
    public Optional<BitbucketRepository> getRepository(BitbucketRepo repo) throws NoAtlassianConnectionException, FiveHundredException { 
        // Loads every repository and returns the first one in list order whose slug equals the
        // given repo's name; the project is not compared, and no match gives empty.
        Optional<RepositoryCollection> optRepoCol = getAllRepositories();
        if (optRepoCol.isPresent()) {
            Optional<BitbucketRepository> optRepo = optRepoCol.get().getRepositories().parallelStream().filter(
                    lambdaRepo -> lambdaRepo.getSlug().equals(repo.getName())).findFirst();
            return optRepo;
        }
        return Optional.empty();
    }

    /**
     * Returns the key of the first project whose name exactly equals projectName, or an empty
     * string when there are no projects or no name matches.
     */
    public String getProjectKey(String projectName) throws NoAtlassianConnectionException, FiveHundredException {
        String projectKey = "";
        Optional<ProjectCollection> optProjCol = getAllProjects();
        if (optProjCol.isPresent()) {
            Optional<BitBucketProject> optProj = optProjCol.get().getProjects().stream().filter(lambdaProject
                    -> lambdaProject.getName().equals(projectName)).findFirst();
            if (optProj.isPresent()) {
                projectKey = optProj.get().getKey();
            }
        }
        return projectKey;
    }

    private Optional<ProjectCollection> getAllProjects() throws NoAtlassianConnectionException, FiveHundredException {
        String url = baseUrl + context + "/projects";
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            return Optional.of(new ProjectCollection(new JSONObject().put("values", optJSONArray.get()), url));
        }
        return Optional.empty();
    }

    @Override
    public Optional<UserCollection> getUsersForRepository(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // Asks for users who hold REPO_READ on the given project key and slug; both values are put
        // into the query string without escaping.
        String url = baseUrl + context + "/users?permission.1=REPO_READ&permission.1.projectKey=" + repo.getProject().getKey() + "&permission.1.repositorySlug=" + repo.getSlug();
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            return Optional.of(new UserCollection(new JSONObject().put("values", optJSONArray.get()), url));
        }
        return Optional.empty();
    }

    public Optional<UserCollection> getUsersForRepositoryWithPermission(BitbucketRepository repo, RepoPermission permission) throws NoAtlassianConnectionException, FiveHundredException {
        // Same query as getUsersForRepository but with the caller's permission, sent as the enum
        // constant's name.
        String url = baseUrl + context + "/users?permission.1=" + permission.name() + "&permission.1.projectKey=" + repo.getProject().getKey() + "&permission.1.repositorySlug=" + repo.getSlug();
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            return Optional.of(new UserCollection(new JSONObject().put("values", optJSONArray.get()), url));
        }
        return Optional.empty();
    }

    @Override
    public Optional<GroupCollection> getGroupsForRepository(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // Lists the group permissions set directly on one repository, addressed by project key and
        // slug.
        String url = baseUrl + context + "/projects/" + repo.getProject().getKey() + "/repos/" + repo.getSlug() + "/permissions/groups";
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            return Optional.of(new GroupCollection(new JSONObject().put("values", optJSONArray.get()), url));
        }
        return Optional.empty();
    }

    @Override
    public Optional<OwnerPermission> getUsersForProject(String projectKey) throws NoAtlassianConnectionException, FiveHundredException {
        // Builds a FilePermission for every user with project permissions and collects as admins
        // the names whose permission string contains "admin" in any case; e.g. alice PROJECT_ADMIN
        // and bob PROJECT_READ give two permissions and the admin list "alice". Empty when no
        // users come back.
        Set<FilePermission> ret = new HashSet<>(); //name:displayName:accountId
        Set<String> admin = new HashSet<>(); //usernames
        String url = baseUrl + context + "/projects/" + projectKey + "/permissions/users";
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            UserCollection userCol = new UserCollection(new JSONObject().put("values", optJSONArray.get()), url);
            for (BitbucketUser u : userCol.getUsers()) {
                ret.add(FilePermission.newUser(u.getName(), u.getDisplayName(), u.getAccountId()));
                if (u.getPermission() != null && u.getPermission().toLowerCase().contains("admin")) {
                    admin.add(u.getName());
                }
            }
            // Stays an empty string when nobody is an admin; with several admins the names are
            // joined by commas in the HashSet's iteration order, which is unspecified.
            String csvAdmins = "";
            if (!admin.isEmpty()) {
                csvAdmins = admin.stream().collect(Collectors.joining(","));
            }
            // A response with no users yields empty instead of an owner with no permissions.
            if(!ret.isEmpty()) {
                return Optional.of(new OwnerPermission(csvAdmins,ret));
            }
        }
        return Optional.empty();
    }

    @Override
    public String getProjectDescription(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // Reads one project by the repository's project key and lets the inherited helper pull out
        // the "description" field.
        String url = baseUrl + context + "/projects/" + repo.getProjectKey() + "?pagelen=1000";
        return getDataFromUrl(url, "description");
    }

    @Override
    public String getCommentInPullRequest(String projectKey, String repoSlug, String pullRequestId) throws NoAtlassianConnectionException, FiveHundredException {
        // Concatenates the text of every comment found in a pull request's activities, in response
        // order and with no separator, so comments "ok" and "done" give "okdone"; returns an empty
        // string when nothing comes back.
        StringBuilder sbAllCommentsText = new StringBuilder();

        String url = baseUrl + context + "/projects/" + projectKey + "/repos/" + repoSlug + "/pull-requests/" + pullRequestId + "/activities?pagelen=100";

        Optional<JSONArray> optJsonArrComments = getJsonObjectCollection(url);

        if (optJsonArrComments.isPresent()) {
            sbAllCommentsText.setLength(0);

            JSONObject jsonObjContent;
            //Loop through the activities and collect the text of those that contain a comment
            for (int i = 0; i < optJsonArrComments.get().length(); i++) {
                // The try sits inside the loop, so an activity without a comment is logged and
                // skipped while the rest are still read.
                try {
                    jsonObjContent = optJsonArrComments.get().getJSONObject(i).getJSONObject("comment");

                    if (jsonObjContent != null) {
                        sbAllCommentsText.append(jsonObjContent.getString("text"));
                    }
                } catch (JSONException jsonEx) {
                    //Expected behavior: If the JSON object field(comment) is not available, the activity is only logged and skipped
                    LOG.log(Level.INFO, "{0}for {1}/{2}/{3}", new Object[]{jsonEx.getMessage(), projectKey, repoSlug, pullRequestId});
                }
            }
        }

        return sbAllCommentsText.toString();
    }

    /**
     * Fetch All Comments in All Pull Request based on the pullRequestType
     *
     * @param repo
     * @param pullRequestType
     * @return
     * @throws NoAtlassianConnectionException
     * @throws FiveHundredException
     */
    @Override
    public ConcurrentHashMap<PullRequest, String> getCommentsInPullRequests(BitbucketRepository repo,
            PullRequest.PullRequestType pullRequestType) throws NoAtlassianConnectionException, FiveHundredException {
        // Fetches the pull requests in the given state, then makes one activities request per pull
        // request, one after another, mapping each to its concatenated comment text; empty map
        // when none are found.
        ConcurrentHashMap<PullRequest, String> pullReqVsCommentMap = new ConcurrentHashMap<>();
        List<PullRequest> pullReqList;
        Optional<PullRequestCollection> optPullReqCollection = getPullRequests(repo, pullRequestType);
        if (optPullReqCollection.isPresent()) {
            pullReqList = optPullReqCollection.get().getPullRequests();
            for (PullRequest req : pullReqList) {
                // Project key and slug come from the repository, so every pull request in the list
                // must belong to it.
                String s = getCommentInPullRequest(repo.getProjectKey(), repo.getSlug(), req.getPullRequestId());
                pullReqVsCommentMap.put(req, s);
            }
        }
        return pullReqVsCommentMap;
    }

    @Override
    public Optional<PullRequestCollection> getPullRequests(BitbucketRepository repo, PullRequest.PullRequestType pullRequestType) throws NoAtlassianConnectionException, FiveHundredException {
        // The state filter is the text of pullRequestType.toString(), so that text has to be a
        // state name the server accepts.
        String url = baseUrl + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug() + "/pull-requests?state=" + pullRequestType.toString();
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            return Optional.of(new PullRequestCollection(new JSONObject().put("values", optJSONArray.get()), url));
        }
        return Optional.empty();
    }

    @Override
    public Optional<BranchCollection> getRepoBranches(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // Branches of one repository, addressed by project key and slug.
        String url = baseUrl + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug() + "/branches";
        Optional<JSONArray> optJSONArray = getJsonObjectCollection(url);
        if (optJSONArray.isPresent()) {
            return Optional.of(new BranchCollection(new JSONObject().put("values", optJSONArray.get()), url));
        }
        return Optional.empty();
    }

    @Override
    public Optional<CommitCollection> getCommitsForRepo(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // Same request shape as the per-branch lookup but without an until ref, with pagelen=10
        // added to the query.
        String url = baseUrl + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug() + "/commits?pagelen=10";
        return executeAndGetCommitCollection(url);
    }

    @Override
    public Map<Branch, Optional<CommitCollection>> getCommitsForRepoBranches(BitbucketRepository repo, Optional<BranchCollection> optBranches) throws NoAtlassianConnectionException, FiveHundredException {
        Optional<CommitCollection> optCommitsForBranch;
        HashMap<Branch, Optional<CommitCollection>> commitsInBranch = new HashMap<>();
        if (optBranches.isPresent()) {
            BranchCollection branchCollection = optBranches.get();
            for (Branch branch : branchCollection.getBranches()) {
                optCommitsForBranch = getCommitsForRepoBranch(repo, branch.getName());
                commitsInBranch.put(branch, optCommitsForBranch);
            }
        }
        return commitsInBranch;

    }

    @Override
    public Optional<CommitCollection> getCommitsForRepoBranch(BitbucketRepository repo, String branchName) throws NoAtlassianConnectionException, FiveHundredException {
        // The until parameter names the branch whose commits are listed; the branch name is put
        // into the URL unescaped.
        String restUrl = baseUrl
                + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug() + "/commits?until=" + branchName;
        return executeAndGetCommitCollection(restUrl);
    }

    @Override
    public Optional<Commit> getCommit(BitbucketRepository repo, String commitHash) throws NoAtlassianConnectionException, FiveHundredException {
        // Reads a single commit by hash as one JSON object, not a collection.
        String url = baseUrl + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug() + "/commits/" + commitHash;
        Optional<JSONObject> opt = getJsonObject(url);
        if (opt.isPresent()) {
            return Optional.of(new Commit(opt.get()));
        }
        return Optional.empty();
    }

    @Override
    public Optional<FileInfo> getFileforConfirm(String confirmPath) throws NoAtlassianConnectionException, FiveHundredException {
        // Links containing "diff?path=" are read as JSON diffs and turned into a FileInfo by
        // DiffProcessor; any other link is read as raw file bytes.
        if (confirmPath.contains("diff?path=")) {
            Optional<JSONObject> optDiffObj = getJsonObject(confirmPath);
            if (optDiffObj.isEmpty()) {
                return Optional.empty();
            }
            return DiffProcessor.processSingleDiffOnPremForConfirm(optDiffObj.get());
        } else {
            Optional<byte[]> bytesOpt = getFileContentOfBinaryDocs(confirmPath);
            if (bytesOpt.isPresent()) {
                // For raw links only the content is set on the returned FileInfo.
                FileInfo ret = new FileInfo();
                ret.setContent(bytesOpt.get());
                return Optional.of(ret);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<byte[]> getFileContentOfBinaryDocs(String apiLink) throws NoAtlassianConnectionException, FiveHundredException {
        // Expects a link holding "/raw/" followed later by a "?" query; adding 4 keeps the leading
        // slash, so ".../raw/docs/a.pdf?at=x" gives "/docs/a.pdf".
        int startIndex = apiLink.lastIndexOf("/raw/") + 4;
        int endIndex = apiLink.lastIndexOf("?");
        String filePath = apiLink.substring(startIndex, endIndex);
        Optional<byte[]> optFileContentBytes = Optional.empty();
        // Files whose extension is not permitted return empty without any request, and a
        // NotFoundException while fetching also gives empty.
        if (isPermittedExtension(filePath)) {
            try {
                optFileContentBytes = getFileContent(apiLink);
            } catch (NotFoundException ex) {
                return Optional.empty();
            }
        }
        return optFileContentBytes;
    }

    @Override
    public List<FileInfo> getFileDiffsInCommit(BitbucketRepository repo, String commitHash) throws NoAtlassianConnectionException, FiveHundredException {
        // Two prefixes are built: urlPrefix with the REST context for API calls, and
        // bitbucketUrlPrefix without it; both go to DiffProcessor with this client.
        String urlPrefix = baseUrl + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug();
        String url = urlPrefix + "/commits/" + commitHash + "/diff";
        Optional<JSONObject> optDiffObj = getJsonObject(url);
        // A diff request that yields nothing gives an empty list rather than an empty Optional.
        if (optDiffObj.isEmpty()) {
            return Collections.emptyList();
        }
        String bitbucketUrlPrefix = baseUrl + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug();
        return DiffProcessor.processDiffsOnPrem(this, bitbucketUrlPrefix, commitHash, optDiffObj.get(), urlPrefix);
    }

    
    
    @Override
    public Optional<String> getDefaultBranch(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // Returns the raw response body of the default-branch endpoint as a string, unparsed; a
        // NotFoundException is logged as a warning and gives empty.
        Optional<String> optDefBranch = Optional.empty();
        try {
            String restUrl = baseUrl + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug() + "/branches/default";
            optDefBranch = Optional.of(executeGet(restUrl));
        } catch (NotFoundException ex) {
            LOG.log(Level.WARNING, "getting commits failed", ex);
        }
        return optDefBranch;
    }

    @Override
    public boolean doesCommitHasComment(BitbucketRepository repo, CommitInfo info) throws NoAtlassianConnectionException {
        // Always true here, so callers go on to request comments for every commit.
        return true; // just return true to get the comments from on prem
    }

    /**
     * Form-escapes the file path, turning a space into "+", before adding it as the path query
     * parameter, then asks for comments on that file in the commit.
     */
    @Override
    public BitbucketCommentCollection getCommentsForCommit(BitbucketRepository repo, CommitInfo info, String filePath) throws NoAtlassianConnectionException, FiveHundredException {
        //RepoProject,Repo,CommitHash,FilePath
        filePath = UrlEscapers.urlFormParameterEscaper().escape(filePath);
        String restUrl = baseUrl + context + "/projects/" + repo.getProjectKey() + "/repos/" + repo.getSlug()
                + "/commits/" + info.getCommitHash() + "/comments?path=" + filePath;
        Optional<JSONObject> opt = getJsonObject(restUrl);
        // A response whose "size" is above zero becomes a filled collection; a missing response or
        // size zero gives a collection built from the URL alone, so the result is never null.
        if (opt.isPresent() && opt.get().getInt("size") > 0) {
            return new BitbucketCommentCollection(opt.get(), restUrl);
        }
        return new BitbucketCommentCollection(restUrl);
    }

}
