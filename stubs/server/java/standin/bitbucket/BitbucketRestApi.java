/*
 * STAND-IN (part of BitbucketStandIn, not of this project): the /rest/api/1.0 calls of an
 * on-premises Bitbucket server that the agent's connector makes, answered from the stand-in's git
 * repositories and bitbucket.json: projects and their user permissions, repositories with their
 * clone links, users by repository permission, branches, commits with their diffs and comments,
 * file contents (raw), pull requests and their activities. Lists are paged (start, limit).
 */
package standin.bitbucket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.bitbucket.BitbucketStandIn.Repo;

class BitbucketRestApi extends HttpServlet {

    private static final Pattern PROJECT = Pattern.compile("/projects/([^/]+)(/permissions/users)?");
    private static final Pattern REPO = Pattern.compile("/projects/([^/]+)/repos/([^/]+)(/.*)?");
    private static final Pattern COMMIT = Pattern.compile("/commits/([0-9a-f]+)(/diff|/comments(?:/(\\d+))?)?");
    private static final Pattern PULL_REQUEST = Pattern.compile("/pull-requests(?:/(\\d+)(/activities)?)?");

    private final transient BitbucketStandIn bb;

    BitbucketRestApi(BitbucketStandIn bb) {
        this.bb = bb;
    }

    /**
     * Only GET is answered; other methods get the servlet's default 405, whereas Bitbucket's REST
     * API also takes writes such as comments and pull request changes.
     */
    @Override
    protected void doGet(HttpServletRequest q, HttpServletResponse res) throws IOException {
        Object body = answer((String) q.getAttribute("user"), q.getPathInfo() == null ? "" : q.getPathInfo(), q);
        if (body == null) {
            res.setStatus(404);
            // Errors carry only a message here, whereas Bitbucket's error entries also hold
            // context and exceptionName.
            body = new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", q.getRequestURI() + " does not exist")));
        }
        res.setContentType(body instanceof byte[] ? "application/octet-stream" : "application/json;charset=UTF-8");
        res.getOutputStream().write(body instanceof byte[] b ? b : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The answer to a GET: JSON, the bytes of a file, or null for 404. */
    private Object answer(String user, String path, HttpServletRequest q) throws IOException {
        if (path.equals("/projects")) {
            // Query filters such as name or permission are ignored for the project and repository
            // lists, whereas Bitbucket narrows these lists by them.
            return page(bb.projects.stream().filter(p -> canRead(user, p)).map(this::project).toList(), q);
        }
        if (path.equals("/repos")) {
            return page(bb.repos.values().stream().filter(r -> canRead(user, r.project)).map(r -> repo(r, user)).toList(), q);
        }
        if (path.equals("/users")) {
            return users(q);
        }
        Matcher m = PROJECT.matcher(path);
        if (m.matches()) {
            JSONObject p = bb.projects.stream().filter(x -> x.getString("key").equals(m.group(1)) && canRead(user, x)).findFirst().orElse(null);
            if (p == null || m.group(2) == null) {
                return p == null ? null : project(p);
            }
            // Any reader of the project may list its permissions here, and only PROJECT_ADMIN or
            // PROJECT_READ is ever given, whereas Bitbucket requires project admin rights for this
            // call and also grants PROJECT_WRITE.
            List<JSONObject> perms = new ArrayList<>();
            members(p, false).forEach(u -> perms.add(new JSONObject().put("user", user(u))
                    .put("permission", members(p, true).contains(u) ? "PROJECT_ADMIN" : "PROJECT_READ")));
            return page(perms, q);
        }
        Matcher rm = REPO.matcher(path);
        Repo r = rm.matches() ? bb.repos.get((rm.group(1) + "/" + rm.group(2)).toLowerCase()) : null;
        if (r == null || !canRead(user, r.project)) {
            return null;
        }
        String sub = rm.group(3) == null ? "" : rm.group(3);
        try (RevWalk rw = new RevWalk(r.git)) {
            switch (sub) {
                case "" -> {
                    return repo(r, user);
                }
                case "/branches", "/branches/default" -> {
                    List<JSONObject> all = new ArrayList<>();
                    for (Ref ref : r.git.getRefDatabase().getRefsByPrefix(Constants.R_HEADS)) {
                        String name = ref.getName().substring(Constants.R_HEADS.length());
                        if (name.contains(q.getParameter("filterText") == null ? "" : q.getParameter("filterText"))) {
                            all.add(new JSONObject().put("id", ref.getName()).put("displayId", name).put("type", "BRANCH")
                                    .put("latestCommit", ref.getObjectId().name()).put("latestChangeset", ref.getObjectId().name())
                                    .put("isDefault", name.equals(r.defaultBranch)));
                        }
                    }
                    return sub.equals("/branches") ? page(all, q) : all.stream().filter(b -> b.getBoolean("isDefault")).findFirst().orElse(null);
                }
                case "/commits" -> {
                    ObjectId until = r.git.resolve(q.getParameter("until") == null ? Constants.R_HEADS + r.defaultBranch : q.getParameter("until"));
                    if (until == null) {
                        return null;
                    }
                    // The path filter and merge options of Bitbucket's commit list are ignored;
                    // every commit reachable from until and not from since is listed in RevWalk's
                    // default order.
                    rw.markStart(rw.parseCommit(until));
                    if (q.getParameter("since") != null) {
                        rw.markUninteresting(rw.parseCommit(r.git.resolve(q.getParameter("since"))));
                    }
                    List<JSONObject> all = new ArrayList<>();
                    rw.forEach(c -> all.add(commit(c)));
                    return page(all, q);
                }
                default -> {
                }
            }
            if (sub.startsWith("/raw/")) {
                ObjectId at = r.git.resolve(q.getParameter("at") == null ? Constants.R_HEADS + r.defaultBranch : q.getParameter("at"));
                TreeWalk tw = at == null ? null : TreeWalk.forPath(r.git, sub.substring(5), rw.parseCommit(at).getTree());
                return tw == null ? null : r.git.open(tw.getObjectId(0)).getBytes();
            }
            Matcher cm = COMMIT.matcher(sub);
            if (cm.matches()) {
                ObjectId id = r.git.resolve(cm.group(1));
                if (id == null) {
                    return null;
                }
                RevCommit c = rw.parseCommit(id);
                if (cm.group(2) == null) {
                    return commit(c);
                }
                if (cm.group(2).equals("/diff")) {
                    return diff(r, rw, c);
                }
                String path2 = q.getParameter("path");
                List<JSONObject> comments = r.comments.stream().filter(x -> x.getString("commitId").equals(c.name())
                        && (cm.group(3) == null ? path2 == null || path2.equals(x.getString("path")) : cm.group(3).equals(x.get("id").toString())))
                        .map(x -> new JSONObject().put("id", x.getInt("id")).put("version", 0).put("text", x.getString("text"))
                        .put("author", user(x.getString("author"))).put("createdDate", date(x)).put("updatedDate", date(x)).put("comments", new JSONArray())
                        .put("anchor", new JSONObject().put("path", x.getString("path")).put("commitId", c.name()))).toList();
                return cm.group(3) == null ? page(comments, q) : comments.stream().findFirst().orElse(null);
            }
        }
        Matcher pm = PULL_REQUEST.matcher(sub);
        if (!pm.matches()) {
            return null;
        }
        JSONArray prs = r.meta.optJSONArray("pullRequests", new JSONArray());
        if (pm.group(1) == null) {
            String state = q.getParameter("state") == null ? "OPEN" : q.getParameter("state");
            List<JSONObject> all = new ArrayList<>();
            for (int i = prs.length(); i > 0; i--) {
                if (state.equals("ALL") || state.equals(prs.getJSONObject(i - 1).optString("state", "OPEN"))) {
                    all.add(pullRequest(r, i));
                }
            }
            return page(all, q);
        }
        int id = Integer.parseInt(pm.group(1));
        if (id < 1 || id > prs.length()) {
            return null;
        }
        if (pm.group(2) == null) {
            return pullRequest(r, id);
        }
        JSONObject pr = prs.getJSONObject(id - 1);
        JSONArray comments = pr.optJSONArray("comments", new JSONArray());
        List<JSONObject> activities = new ArrayList<>();
        long at = date(pr);
        for (int i = comments.length(); i > 0; i--) {
            JSONObject c = comments.getJSONObject(i - 1);
            JSONObject comment = new JSONObject().put("id", id * 100 + i).put("version", 0).put("text", c.getString("text"))
                    .put("author", user(c.getString("author"))).put("createdDate", at + i).put("updatedDate", at + i).put("comments", new JSONArray());
            activities.add(new JSONObject().put("id", id * 100 + i).put("createdDate", at + i).put("user", user(c.getString("author")))
                    .put("action", "COMMENTED").put("commentAction", "ADDED").put("comment", comment));
        }
        activities.add(new JSONObject().put("id", id * 100).put("createdDate", at).put("user", user(pr.getString("author"))).put("action", "OPENED"));
        return page(activities, q);
    }

    /** /users?permission.1=REPO_ADMIN|REPO_READ&permission.1.projectKey=K&permission.1.repositorySlug=S */
    private JSONObject users(HttpServletRequest q) {
        String perm = q.getParameter("permission.1");
        List<String> names = new ArrayList<>(bb.users.keySet());
        if (perm != null) {
            Repo r = bb.repos.get((q.getParameter("permission.1.projectKey") + "/" + q.getParameter("permission.1.repositorySlug")).toLowerCase());
            names = r == null ? List.of() : members(r.project, perm.equals("REPO_ADMIN"));
        }
        return page(names.stream().map(this::user).toList(), q);
    }

    /** The project's admins, or everyone who may read it (admins and readers). */
    private static List<String> members(JSONObject project, boolean adminsOnly) {
        List<String> ret = new ArrayList<>();
        project.getJSONArray("admins").forEach(u -> ret.add(u.toString()));
        if (!adminsOnly) {
            project.optJSONArray("readers", new JSONArray()).forEach(u -> ret.add(u.toString()));
        }
        return ret;
    }

    private static boolean canRead(String user, JSONObject project) {
        return members(project, false).contains(user);
    }

    private JSONObject page(List<JSONObject> all, HttpServletRequest q) {
        int start = q.getParameter("start") == null ? 0 : Integer.parseInt(q.getParameter("start"));
        int limit = q.getParameter("limit") == null ? 25 : Integer.parseInt(q.getParameter("limit"));
        List<JSONObject> values = all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()));
        JSONObject ret = new JSONObject().put("size", values.size()).put("limit", limit).put("start", start)
                .put("isLastPage", start + limit >= all.size()).put("values", new JSONArray(values));
        return start + limit >= all.size() ? ret : ret.put("nextPageStart", start + limit);
    }

    private JSONObject user(String name) {
        JSONObject u = bb.users.get(name);
        return new JSONObject().put("name", name).put("emailAddress", u.optString("email")).put("displayName", u.optString("displayName", name))
                .put("id", new ArrayList<>(bb.users.keySet()).indexOf(name) + 1).put("slug", name).put("active", true).put("type", "NORMAL");
    }

    /** The user whose e-mail the commit names, else its name and e-mail as git has them. */
    private JSONObject user(PersonIdent who) {
        return bb.users.values().stream().filter(u -> u.optString("email").equalsIgnoreCase(who.getEmailAddress())).findFirst()
                .map(u -> user(u.getString("name"))).orElse(new JSONObject().put("name", who.getName()).put("emailAddress", who.getEmailAddress()));
    }

    private JSONObject project(JSONObject p) {
        return new JSONObject().put("key", p.getString("key")).put("id", bb.projects.indexOf(p) + 1).put("name", p.optString("name", p.getString("key")))
                .put("description", p.optString("description")).put("public", false).put("type", "NORMAL");
    }

    private JSONObject repo(Repo r, String user) {
        String path = r.key().toLowerCase() + "/" + r.slug() + ".git";
        JSONObject links = new JSONObject()
                .put("clone", new JSONArray().put(new JSONObject().put("name", "http").put("href", "http://" + user + "@" + bb.base().substring(7) + "/scm/" + path)))
                .put("self", new JSONArray().put(new JSONObject().put("href", bb.base() + "/projects/" + r.key() + "/repos/" + r.slug() + "/browse")));
        return new JSONObject().put("slug", r.slug()).put("id", new ArrayList<>(bb.repos.values()).indexOf(r) + 1).put("name", r.meta.optString("name", r.slug()))
                .put("description", r.meta.optString("description")).put("scmId", "git").put("state", "AVAILABLE").put("forkable", true)
                .put("project", project(r.project)).put("public", false).put("links", links);
    }

    private JSONObject commit(RevCommit c) {
        JSONArray parents = new JSONArray();
        for (RevCommit p : c.getParents()) {
            parents.put(new JSONObject().put("id", p.name()).put("displayId", p.name().substring(0, 11)));
        }
        return new JSONObject().put("id", c.name()).put("displayId", c.name().substring(0, 11)).put("message", c.getFullMessage())
                .put("author", user(c.getAuthorIdent())).put("authorTimestamp", c.getAuthorIdent().getWhenAsInstant().toEpochMilli())
                .put("committer", user(c.getCommitterIdent())).put("committerTimestamp", c.getCommitterIdent().getWhenAsInstant().toEpochMilli())
                .put("parents", parents);
    }

    /** The changes of a commit against its first parent: per file its hunks of REMOVED and ADDED lines. */
    private JSONObject diff(Repo r, RevWalk rw, RevCommit c) throws IOException {
        JSONArray diffs = new JSONArray();
        try (DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            df.setRepository(r.git);
            // Renames are not detected, so a renamed file shows as a delete and an add, and the
            // since and contextLines parameters are ignored, whereas Bitbucket reports a rename as
            // one diff and diffs against since when it is given.
            List<DiffEntry> entries = df.scan(c.getParentCount() == 0 ? new EmptyTreeIterator()
                    : new CanonicalTreeParser(null, rw.getObjectReader(), rw.parseCommit(c.getParent(0)).getTree()),
                    new CanonicalTreeParser(null, rw.getObjectReader(), c.getTree()));
            for (DiffEntry e : entries) {
                JSONObject d = new JSONObject();
                byte[] a = new byte[0];
                byte[] b = new byte[0];
                if (e.getChangeType() != DiffEntry.ChangeType.ADD) {
                    d.put("source", new JSONObject().put("toString", e.getOldPath()).put("name", e.getOldPath().replaceAll(".*/", "")));
                    a = r.git.open(e.getOldId().toObjectId()).getBytes();
                }
                if (e.getChangeType() != DiffEntry.ChangeType.DELETE) {
                    d.put("destination", new JSONObject().put("toString", e.getNewPath()).put("name", e.getNewPath().replaceAll(".*/", "")));
                    b = r.git.open(e.getNewId().toObjectId()).getBytes();
                }
                if (RawText.isBinary(a) || RawText.isBinary(b)) {
                    diffs.put(d.put("binary", true));
                    continue;
                }
                RawText ta = new RawText(a);
                RawText tb = new RawText(b);
                JSONArray hunks = new JSONArray();
                // Each edit becomes its own hunk holding only REMOVED and ADDED segments, whereas
                // Bitbucket's diffs also carry CONTEXT segments of unchanged lines around the
                // changes and join nearby changes into one hunk.
                for (Edit ed : new HistogramDiff().diff(RawTextComparator.DEFAULT, ta, tb)) {
                    JSONArray segments = new JSONArray();
                    segment(segments, "REMOVED", ta, ed.getBeginA(), ed.getEndA(), ed.getBeginB());
                    segment(segments, "ADDED", tb, ed.getBeginB(), ed.getEndB(), ed.getBeginA());
                    hunks.put(new JSONObject().put("sourceLine", ed.getBeginA() + 1).put("sourceSpan", ed.getLengthA())
                            .put("destinationLine", ed.getBeginB() + 1).put("destinationSpan", ed.getLengthB()).put("segments", segments));
                }
                diffs.put(d.put("hunks", hunks));
            }
        }
        return new JSONObject().put("fromHash", c.getParentCount() == 0 ? JSONObject.NULL : c.getParent(0).name()).put("toHash", c.name()).put("diffs", diffs);
    }

    private static void segment(JSONArray segments, String type, RawText text, int from, int to, int other) {
        if (from < to) {
            JSONArray lines = new JSONArray();
            for (int i = from; i < to; i++) {
                boolean added = type.equals("ADDED");
                lines.put(new JSONObject().put("line", text.getString(i)).put(added ? "destination" : "source", i + 1).put(added ? "source" : "destination", other + 1));
            }
            segments.put(new JSONObject().put("type", type).put("lines", lines));
        }
    }

    /** Pull request id (1-based, in bitbucket.json order), its refs' latest commits read from git. */
    private JSONObject pullRequest(Repo r, int id) throws IOException {
        JSONObject pr = r.meta.getJSONArray("pullRequests").getJSONObject(id - 1);
        String state = pr.optString("state", "OPEN");
        // Reviewers and participants are always empty, the author is always unapproved and the
        // version is always 0, whereas Bitbucket fills these from the pull request's review state.
        return new JSONObject().put("id", id).put("version", 0).put("title", pr.getString("title")).put("description", pr.optString("description"))
                .put("state", state).put("open", state.equals("OPEN")).put("closed", !state.equals("OPEN"))
                .put("createdDate", date(pr)).put("updatedDate", date(pr)).put("fromRef", ref(r, pr.getString("from"))).put("toRef", ref(r, pr.optString("to", r.defaultBranch)))
                .put("author", new JSONObject().put("user", user(pr.getString("author"))).put("role", "AUTHOR").put("approved", false).put("status", "UNAPPROVED"))
                .put("reviewers", new JSONArray()).put("participants", new JSONArray()).put("locked", false);
    }

    private JSONObject ref(Repo r, String branch) throws IOException {
        ObjectId id = r.git.resolve(Constants.R_HEADS + branch);
        return new JSONObject().put("id", Constants.R_HEADS + branch).put("displayId", branch).put("latestCommit", id == null ? "" : id.name())
                .put("repository", new JSONObject().put("slug", r.slug()).put("project", new JSONObject().put("key", r.key())));
    }

    private long date(JSONObject item) {
        return item.has("date") ? LocalDate.parse(item.getString("date")).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() : bb.started.toEpochMilli();
    }
}
