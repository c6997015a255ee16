/*
 * Builds Bitbucket Cloud REST URLs from apiBase, then context, then a resource path, and reads
 * them as JSON through the request methods it inherits from RestBase. Most lookups go through
 * getJsonObject, which turns a missing resource or a body that is not JSON into an empty Optional;
 * connection and server errors still reach the caller as exceptions. A paged answer is either
 * returned one page at a time, with getMore following its next link, or merged by
 * getJsonObjectCollection into one array. That merged array is then wrapped as a single page under
 * "values" for the collection types. apiBase is fixed once, in the constructor, from the host of
 * baseUrl; the protected context, lasterror and helper methods are what a subclass can change.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BBPagination;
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
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.PullRequest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.PullRequestCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.IAtlassianAuthToken;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.RestBase;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.parsers.CommonFileTypes;

import java.net.URI;
import java.net.URISyntaxException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Bitbucket REST client. This class talks to Bitbucket Cloud (REST API 2.0); its subclass
 * BitBucketRestOnPrem overrides the calls for Bitbucket Server. Every URL is the base URL, then
 * the context, then the resource path.
 */
public class BitBucketRest extends RestBase {

    private static final Logger LOG = Logger.getLogger(BitBucketRest.class.getName());

    /**
     * The API prefix after the base URL.
     */
    protected String context = "/2.0";
    /**
     * Why the last login failed.
     */
    protected String lasterror = "";
    /**
     * Where the cloud API is served: the "api." host for bitbucket.org, else the site itself.
     */
    private final String apiBase;

    /**
     * @param host the site, e.g. "https://bitbucket.org"
     */
    public BitBucketRest(String host, IAtlassianAuthToken token) {
        super(host, token);
        // A URL that cannot be parsed leaves site null, so it falls through to baseUrl below.
        String site = null;
        try {
            site = new URI(baseUrl).getHost();
        } catch (URISyntaxException ex) {
            LOG.log(Level.WARNING, "Bad Bitbucket url {0}", baseUrl);
        }
        // The call is made on the literal, so a null site just compares false; any host other than
        // bitbucket.org keeps baseUrl as the API base.
        if ("bitbucket.org".equalsIgnoreCase(site)) {
            apiBase = "https://api.bitbucket.org";
        } else {
            apiBase = baseUrl;
        }
    }

    /**
     * Fixed to false in this class.
     */
    public boolean isOnPrem() {
        return false;
    }

    /**
     * Checks the connection and credentials with the current user's account.
     */
    public boolean login() {
        // The current user's resource answers only for an account that authenticates, so one read
        // checks the host, the URL and the credentials together.
        String url = apiBase + context + "/user";
        try {
            String json = executeGet(url);
            // An empty body is taken as refused credentials; each failure path stores its reason
            // in lasterror, which getLastMessage hands back.
            if (json.isEmpty()) {
                lasterror = "Failed to login, bad username or password? " + url;
                return false;
            }
            return true;
        } catch (NotFoundException ex) {
            lasterror = "Failed to login, bad url? " + url;
        } catch (NoAtlassianConnectionException ex) {
            lasterror = "Unknown Host " + ex.getMessage();
        } catch (FiveHundredException ex) {
            lasterror = "Unknown error " + ex.getMessage();
        }
        return false;
    }

    public String getLastMessage() {
        return lasterror;
    }

    /**
     * The site the credentials name (on the server also the base of its REST API).
     */
    public String getServerUrl() {
        return baseUrl;
    }

    public String getContext() {
        return context;
    }

    /**
     * For example, workspace ws and slug app give apiBase + "/2.0/repositories/ws/app".
     */
    public String getRepositoryUrl(String workspace, String slug) {
        return apiBase + context + "/repositories/" + workspace + "/" + slug;
    }

    public String getWorkspaceUrl(String workspace) {
        return apiBase + context + "/workspaces/" + workspace;
    }

    /**
     * The repository's slug, not its name, is used in the path.
     */
    private String repoUrl(BitbucketRepository repo) {
        return getRepositoryUrl(repo.getWorkspaceName(), repo.getSlug());
    }

    // ---------------------------------------------------------------- repositories and users

    /**
     * The first page of the repositories the user is a member of; further pages through getMore.
     */
    public Optional<RepositoryCollection> getAllRepositories() throws NoAtlassianConnectionException, FiveHundredException {
        // role=member lists only the repositories the user belongs to. The URL is kept in the
        // collection so later pages can be reached from it.
        String url = apiBase + context + "/repositories?role=member&pagelen=100";
        return getJsonObject(url).map(obj -> new RepositoryCollection(obj, url));
    }

    /**
     * The repository named by its workspace and slug.
     */
    public Optional<BitbucketRepository> getRepository(BitbucketRepo repo) throws NoAtlassianConnectionException, FiveHundredException {
        // The repo's name goes where getRepositoryUrl takes the slug.
        return getJsonObject(getRepositoryUrl(repo.getWorkspaceName(), repo.getName())).map(BitbucketRepository::new);
    }

    /**
     * The next page of a paged collection, or empty after the last one.
     */
    public <T extends BBPagination<T>> Optional<T> getMore(T from) throws NoAtlassianConnectionException, FiveHundredException {
        // No request is made when there is no next link; otherwise the next page is wrapped by
        // from.create, so the result has the same collection type as from.
        if (!from.hasNext()) {
            return Optional.empty();
        }
        String url = from.getNextUrl();
        return getJsonObject(url).map(obj -> from.create(obj, url));
    }

    /**
     * The users with a permission on the repository, each with that permission ("admin", "write",
     * "read").
     */
    public Optional<UserCollection> getUsersForRepository(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // Only the first page of the workspace's repository permissions is read here, while
        // getUsersForWorkspace follows every page.
        String url = getWorkspaceUrl(repo.getWorkspaceName()) + "/permissions/repositories/" + repo.getSlug();
        return getJsonObject(url).map(obj -> new UserCollection(obj, url));
    }

    public Optional<GroupCollection> getGroupsForRepository(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        String url = repoUrl(repo) + "/permissions-config/groups";
        return getJsonObject(url).map(obj -> new GroupCollection(obj, url));
    }

    /**
     * The users of a repository's workspace permissions: the admins are the owner, every user
     * gets a permission.
     */
    public Optional<OwnerPermission> getUsersForWorkspace(String workspace, String slug) throws NoAtlassianConnectionException, FiveHundredException {
        // Every page is merged first and then wrapped under "values", so it has the same shape as
        // a single API page.
        String url = getWorkspaceUrl(workspace) + "/permissions/repositories/" + slug;
        Optional<JSONArray> arr = getJsonObjectCollection(url);
        if (arr.isEmpty()) {
            return Optional.empty();
        }
        return toOwnerPermission(new UserCollection(new JSONObject().put("values", arr.get()), url));
    }

    /**
     * Cloud projects are not asked for: they take the owners of their workspace (see
     * getUsersForWorkspace).
     */
    public Optional<OwnerPermission> getUsersForProject(String projectKey) throws NoAtlassianConnectionException, FiveHundredException {
        return Optional.empty();
    }

    /**
     * Every user is a permission; those whose permission names admin form the owner list.
     */
    protected static Optional<OwnerPermission> toOwnerPermission(UserCollection users) {
        // Owners are kept by display name in a set, so two admins with the same display name
        // appear once in the owner list.
        Set<FilePermission> ret = new HashSet<>();
        Set<String> admin = new HashSet<>();
        for (BitbucketUser u : users.getUsers()) {
            ret.add(FilePermission.newUser(u.getName(), u.getDisplayName(), u.getAccountId()));
            // Any permission text that contains "admin", in any case, makes an owner; for example,
            // users A with admin and B with write give the owner "A" and two permissions.
            if (u.getPermission() != null && u.getPermission().toLowerCase().contains("admin")) {
                admin.add(u.getDisplayName());
            }
        }
        // With no users the result is empty, rather than an OwnerPermission with nothing in it.
        if (ret.isEmpty()) {
            return Optional.empty();
        }
        // The names come in HashSet order, so their order in the comma list is not fixed.
        return Optional.of(new OwnerPermission(admin.stream().collect(Collectors.joining(",")), ret));
    }

    public String getProjectDescription(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // The description field of the project in the repo's workspace; empty text when the
        // project is not found.
        return getDataFromUrl(getWorkspaceUrl(repo.getWorkspaceName()) + "/projects/" + repo.getProjectKey(), "description");
    }

    // ---------------------------------------------------------------- pull requests

    public Optional<PullRequestCollection> getPullRequests(BitbucketRepository repo, PullRequest.PullRequestType pullRequestType) throws NoAtlassianConnectionException, FiveHundredException {
        // ALL repeats the state parameter once for each state; any other type is written with the
        // enum's string form as the state value.
        String state = pullRequestType == PullRequest.PullRequestType.ALL
                ? "state=OPEN&state=MERGED&state=DECLINED&state=SUPERSEDED"
                : "state=" + pullRequestType;
        String url = repoUrl(repo) + "/pullrequests?" + state;
        // Every page of pull requests is fetched and merged before it is wrapped.
        Optional<JSONArray> arr = getJsonObjectCollection(url);
        return arr.map(a -> new PullRequestCollection(new JSONObject().put("values", a), url));
    }

    /**
     * The text of all comments of one pull request, joined.
     *
     * @param workspace the workspace (the project key on the server)
     */
    public String getCommentInPullRequest(String workspace, String repoSlug, String pullRequestId) throws NoAtlassianConnectionException, FiveHundredException {
        String url = getRepositoryUrl(workspace, repoSlug) + "/pullrequests/" + pullRequestId + "/comments";
        StringBuilder sb = new StringBuilder();
        Optional<JSONArray> arr = getJsonObjectCollection(url);
        if (arr.isPresent()) {
            // The raw text of each comment is appended with nothing between them. A comment
            // without a content object is skipped, and a pull request that can't be read gives "".
            for (int i = 0; i < arr.get().length(); i++) {
                JSONObject content = arr.get().getJSONObject(i).optJSONObject("content");
                if (content != null) {
                    sb.append(content.optString("raw"));
                }
            }
        }
        return sb.toString();
    }

    public ConcurrentHashMap<PullRequest, String> getCommentsInPullRequests(BitbucketRepository repo,
            PullRequest.PullRequestType pullRequestType) throws NoAtlassianConnectionException, FiveHundredException {
        // One request for comments is made per pull request, one after another.
        ConcurrentHashMap<PullRequest, String> ret = new ConcurrentHashMap<>();
        Optional<PullRequestCollection> opt = getPullRequests(repo, pullRequestType);
        if (opt.isPresent()) {
            for (PullRequest req : opt.get().getPullRequests()) {
                ret.put(req, getCommentInPullRequest(repo.getWorkspaceName(), repo.getSlug(), req.getPullRequestId()));
            }
        }
        return ret;
    }

    // ---------------------------------------------------------------- branches and commits

    public Optional<BranchCollection> getRepoBranches(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        String url = repoUrl(repo) + "/refs/branches";
        Optional<JSONArray> arr = getJsonObjectCollection(url);
        // Every page of branches is merged into one collection.
        return arr.map(a -> new BranchCollection(new JSONObject().put("values", a), url));
    }

    public Optional<String> getDefaultBranch(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // The default branch is the name inside mainbranch of the repository object; a repository
        // without one, or one not found, gives empty.
        Optional<JSONObject> obj = getJsonObject(repoUrl(repo));
        if (obj.isPresent() && obj.get().optJSONObject("mainbranch") != null) {
            return Optional.of(obj.get().getJSONObject("mainbranch").optString("name"));
        }
        return Optional.empty();
    }

    /**
     * The newest commits of the repository, newest first.
     */
    public Optional<CommitCollection> getCommitsForRepo(BitbucketRepository repo) throws NoAtlassianConnectionException, FiveHundredException {
        // pagelen=10 keeps this to one short page; later pages come through getMore.
        return executeAndGetCommitCollection(repoUrl(repo) + "/commits?pagelen=10");
    }

    public Map<Branch, Optional<CommitCollection>> getCommitsForRepoBranches(BitbucketRepository repo, Optional<BranchCollection> optBranches) throws NoAtlassianConnectionException, FiveHundredException {
        HashMap<Branch, Optional<CommitCollection>> ret = new HashMap<>();
        if (optBranches.isPresent()) {
            for (Branch branch : optBranches.get().getBranches()) {
                // Each branch costs its own request; a branch whose commits can't be read maps to
                // an empty Optional and is still in the map.
                ret.put(branch, getCommitsForRepoBranch(repo, branch.getName()));
            }
        }
        return ret;
    }

    public Optional<CommitCollection> getCommitsForRepoBranch(BitbucketRepository repo, String branchName) throws NoAtlassianConnectionException, FiveHundredException {
        // The branch name is put into the path as it stands.
        return executeAndGetCommitCollection(repoUrl(repo) + "/commits/" + branchName);
    }

    public Optional<Commit> getCommit(BitbucketRepository repo, String commitHash) throws NoAtlassianConnectionException, FiveHundredException {
        return getJsonObject(repoUrl(repo) + "/commit/" + commitHash).map(Commit::new);
    }

    /**
     * True when the commit has at least one comment.
     */
    public boolean doesCommitHasComment(BitbucketRepository repo, CommitInfo info) throws NoAtlassianConnectionException, FiveHundredException {
        // pagelen=1 fetches at most one comment, which is enough to tell whether there are any. A
        // missing values array, or an answer that can't be read, counts as no comments.
        Optional<JSONObject> obj = getJsonObject(repoUrl(repo) + "/commit/" + info.getCommitHash() + "/comments?pagelen=1");
        return obj.isPresent() && obj.get().optJSONArray("values") != null && !obj.get().getJSONArray("values").isEmpty();
    }

    /**
     * The comments of a commit made on one file (the inline comments with that path).
     */
    public BitbucketCommentCollection getCommentsForCommit(BitbucketRepository repo, CommitInfo info, String filePath) throws NoAtlassianConnectionException, FiveHundredException {
        // Every page of the commit's comments is read. Only inline comments whose path equals
        // filePath exactly are kept; a general comment has no inline object and drops out.
        String url = repoUrl(repo) + "/commit/" + info.getCommitHash() + "/comments";
        Optional<JSONArray> arr = getJsonObjectCollection(url);
        if (arr.isEmpty()) {
            // A list that can't be read gives an empty collection, never null.
            return new BitbucketCommentCollection(url);
        }
        JSONArray onFile = new JSONArray();
        for (int i = 0; i < arr.get().length(); i++) {
            JSONObject c = arr.get().getJSONObject(i);
            JSONObject inline = c.optJSONObject("inline");
            if (inline != null && filePath.equals(inline.optString("path"))) {
                onFile.put(c);
            }
        }
        return new BitbucketCommentCollection(new JSONObject().put("values", onFile), url);
    }

    // ---------------------------------------------------------------- confirm

    public String getCommitMessageFromUrl(String url) throws NoAtlassianConnectionException, FiveHundredException {
        return getDataFromUrl(url, "message");
    }

    /**
     * The text of the comment at the URL: "text" on the server, "content.raw" in the cloud.
     */
    public String getCommentFromUrl(String url) throws NoAtlassianConnectionException, FiveHundredException {
        Optional<JSONObject> obj = getJsonObject(url);
        if (obj.isEmpty()) {
            return "";
        }
        // A cloud comment carries content.raw; without it the top-level text field is used, and
        // optString gives "" when that is absent too.
        JSONObject content = obj.get().optJSONObject("content");
        if (content != null) {
            return content.optString("raw");
        }
        return obj.get().optString("text");
    }

    /**
     * One field of the JSON object at the URL, as text; "" when absent.
     */
    public String getDataFromUrl(String url, String field) throws NoAtlassianConnectionException, FiveHundredException {
        Optional<JSONObject> obj = getJsonObject(url);
        if (obj.isEmpty()) {
            return "";
        }
        // optString gives "" for an absent field.
        return obj.get().optString(field);
    }

    /**
     * The content of the file at a "/src/{commit}/{path}" link.
     */
    public Optional<FileInfo> getFileforConfirm(String confirmPath) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException {
        // NotFoundException is not caught here, so a missing file reaches the caller instead of
        // becoming empty.
        Optional<byte[]> bytes = getFileContent(confirmPath);
        if (bytes.isEmpty()) {
            return Optional.empty();
        }
        FileInfo ret = new FileInfo();
        ret.setContent(bytes.get());
        return Optional.of(ret);
    }

    /**
     * The content of a binary file at a "/src/{commit}/{path}" link, when its type is one the
     * agent reads.
     */
    public Optional<byte[]> getFileContentOfBinaryDocs(String apiLink) throws NoAtlassianConnectionException, FiveHundredException {
        // The path starts at the slash after the commit; for "…/src/abc123/docs/a.pdf" it is
        // "/docs/a.pdf". A link without "/src/" is checked whole.
        int src = apiLink.indexOf("/src/");
        String filePath = src < 0 ? apiLink : apiLink.substring(apiLink.indexOf('/', src + 5));
        // A type that is not recognised by its extension returns empty without any request.
        if (!isPermittedExtension(filePath)) {
            return Optional.empty();
        }
        try {
            return getFileContent(apiLink);
        } catch (NotFoundException ex) {
            return Optional.empty();
        }
    }

    /**
     * The files changed by a commit, read from its unified diff.
     */
    public List<FileInfo> getFileDiffsInCommit(BitbucketRepository repo, String commitHash) throws NoAtlassianConnectionException, FiveHundredException {
        String urlPrefix = repoUrl(repo);
        try {
            // The whole commit diff comes back as one text, which DiffProcessor splits into file
            // entries using this client and the repository URL. An empty diff, or a missing
            // commit, gives an empty list.
            String diff = executeGet(urlPrefix + "/diff/" + commitHash);
            if (diff.isEmpty()) {
                return List.of();
            }
            return DiffProcessor.processDiffsCloud(this, urlPrefix, commitHash, diff);
        } catch (NotFoundException ex) {
            LOG.log(Level.INFO, "No diff for {0}", commitHash);
            return List.of();
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A file the agent can read, told by its extension.
     */
    protected boolean isPermittedExtension(String filePath) {
        // Only the extension decides, not the content.
        return CommonFileTypes.getType(filePath).isPresent();
    }

    protected Optional<byte[]> getFileContent(String url) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException {
        // Fetched with basic auth as raw bytes; whenever this returns, the Optional holds a value,
        // and failures arrive as exceptions.
        byte[] bytes = executeStreamGetWithBasicAuth(url);
        return Optional.of(bytes);
    }

    /**
     * The JSON object at the URL; empty when it is missing or not JSON.
     */
    protected Optional<JSONObject> getJsonObject(String url) throws NoAtlassianConnectionException, FiveHundredException {
        try {
            String json = executeGet(url);
            // An empty body counts as absent.
            if (json.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new JSONObject(json));
        } catch (NotFoundException ex) {
            LOG.log(Level.INFO, "Not found {0}", url);
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "Not JSON at {0}: {1}", new Object[]{url, ex.getMessage()});
        }
        return Optional.empty();
    }

    /**
     * The "values" of every page of a paged answer, in order; empty when the first page can't be
     * had.
     */
    protected Optional<JSONArray> getJsonObjectCollection(String url) throws NoAtlassianConnectionException, FiveHundredException {
        // Only a failed first page empties the result; a later page that can't be read ends the
        // loop and keeps what was gathered so far.
        Optional<JSONObject> page = getJsonObject(url);
        if (page.isEmpty()) {
            return Optional.empty();
        }
        JSONArray ret = new JSONArray();
        String pageUrl = url;
        while (page.isPresent()) {
            JSONArray values = page.get().optJSONArray("values");
            if (values != null) {
                values.forEach(ret::put);
            }
            // The page is wrapped only so that BBPagination can read its next link.
            RawPage p = new RawPage(page.get(), pageUrl);
            if (!p.hasNext()) {
                break;
            }
            pageUrl = p.getNextUrl();
            page = getJsonObject(pageUrl);
        }
        return Optional.of(ret);
    }

    protected Optional<CommitCollection> executeAndGetCommitCollection(String url) throws NoAtlassianConnectionException, FiveHundredException {
        return getJsonObject(url).map(obj -> new CommitCollection(obj, url));
    }

    /**
     * A page read only for its paging fields.
     */
    private static class RawPage extends BBPagination<RawPage> {
        private static final long serialVersionUID = 1L;

        RawPage(JSONObject obj, String url) {
            super(obj, url);
        }

        @Override
        public RawPage create(JSONObject obj, String url) {
            // Lets BBPagination build the next page as another RawPage.
            return new RawPage(obj, url);
        }

        @Override
        public int getSize() {
            // A raw page keeps no items of its own, so its size is 0.
            return 0;
        }
    }
}
