/*
 * STAND-IN for an on-premises Bitbucket server (not part of this project: a host program that
 * isn't rebuilt here). On one port of 127.0.0.1 it serves real git repositories over smart HTTP
 * with JGit's GitServlet (clone and push at /scm/<key>/<slug>.git) and, beside them, the REST
 * calls of /rest/api/1.0 that the agent's Bitbucket connector makes (BitbucketRestApi), every
 * answer computed from those repositories and from bitbucket.json. Every request needs basic auth
 * (user and password, or a personal access token as the password) or a bearer token.
 * The repositories are made at start from a data folder: <data>/<PROJECT KEY>/<slug>/ holds one
 * folder per commit, named "<yyyy-mm-dd> <branch>" and taken in name order, with the files that
 * commit adds or changes on the branch (a new branch starts from the default branch, the branch of
 * the first commit) and an optional .message file ("Author: Name <email>", a blank line, then the
 * message). <data>/bitbucket.json names the users (password, token), the projects with their
 * admins and readers, and each repository's description, pull requests with their comments and
 * comments on a commit's file.
 * Console: commit <KEY/slug> <branch> <path> <text>   a new commit whose file holds the text
 *          log <KEY/slug> [branch]                     the branch's commits, newest first
 * Usage: BitbucketStandIn <port> [dataFolder]   (README, "Bitbucket")
 */
package standin.bitbucket;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.json.JSONArray;
import org.json.JSONObject;

public class BitbucketStandIn {

    /** A repository: its git objects and refs, its entry of bitbucket.json and its commit comments. */
    static final class Repo {
        final JSONObject project;
        final JSONObject meta;
        final InMemoryRepository git;
        String defaultBranch;
        /** commit comments: id, commitId, path, author, text, date */
        final List<JSONObject> comments = new CopyOnWriteArrayList<>();

        Repo(JSONObject project, JSONObject meta) {
            this.project = project;
            this.meta = meta;
            git = new InMemoryRepository(new DfsRepositoryDescription(key() + "/" + slug()));
        }

        String key() {
            return project.getString("key");
        }

        String slug() {
            return meta.getString("slug");
        }
    }

    final int port;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final List<JSONObject> projects = new ArrayList<>();
    /** by "key/slug", lower case */
    final Map<String, Repo> repos = new LinkedHashMap<>();
    final Instant started = Instant.now();
    private final PrintStream out;
    private Tomcat tomcat;

    public BitbucketStandIn(int port, Path data, PrintStream out) throws IOException {
        this.port = port;
        this.out = out;
        JSONObject cfg = new JSONObject(Files.readString(data.resolve("bitbucket.json")));
        cfg.getJSONArray("users").forEach(u -> users.put(((JSONObject) u).getString("name"), (JSONObject) u));
        for (Object p : cfg.getJSONArray("projects")) {
            JSONObject project = (JSONObject) p;
            projects.add(project);
            for (Object m : project.optJSONArray("repos", new JSONArray())) {
                Repo r = new Repo(project, (JSONObject) m);
                load(r, data.resolve(r.key()).resolve(r.slug()));
                repos.put((r.key() + "/" + r.slug()).toLowerCase(), r);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        BitbucketStandIn s = new BitbucketStandIn(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/bitbucket-data"), System.out);
        s.start();
        s.out.println("Bitbucket stand-in at " + s.base() + ": " + String.join(", ", s.repos.keySet()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            try {
                s.console(line.trim());
            } catch (Exception ex) {
                s.out.println("error: " + ex);
            }
        }
        s.stop();
    }

    String base() {
        return "http://127.0.0.1:" + port;
    }

    /** Makes the repository's commits from its folder, then its commit comments. */
    private void load(Repo r, Path folder) throws IOException {
        Map<String, ObjectId> byFolder = new TreeMap<>();
        List<Path> commits;
        try (Stream<Path> s = Files.list(folder)) {
            commits = s.filter(Files::isDirectory).sorted().toList();
        }
        for (Path c : commits) {
            String[] w = c.getFileName().toString().split(" ", 2);
            if (r.defaultBranch == null) {
                r.defaultBranch = w[1];
            }
            Map<String, byte[]> files = new TreeMap<>();
            try (Stream<Path> s = Files.walk(c)) {
                for (Path f : s.filter(Files::isRegularFile).toList()) {
                    files.put(c.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
                }
            }
            byte[] msg = files.remove(".message");
            String text = msg == null ? "Update " + String.join(", ", files.keySet()) : new String(msg, StandardCharsets.UTF_8);
            PersonIdent who = ident(firstAdmin(r), Instant.EPOCH);
            if (text.startsWith("Author:")) {
                String a = text.substring(7, text.indexOf('\n') < 0 ? text.length() : text.indexOf('\n')).trim();
                who = new PersonIdent(a.replaceAll("\\s*<.*", ""), a.replaceAll(".*<(.*)>.*", "$1"), Instant.EPOCH, ZoneOffset.UTC);
                text = text.substring(text.indexOf('\n') + 1).strip();
            }
            Instant when = LocalDate.parse(w[0]).atTime(12, 0).toInstant(ZoneOffset.UTC);
            byFolder.put(c.getFileName().toString(), commit(r, w[1], files, new PersonIdent(who, when, ZoneOffset.UTC), text));
        }
        r.git.updateRef(Constants.HEAD).link(Constants.R_HEADS + r.defaultBranch);
        int id = 1;
        for (Object o : r.meta.optJSONArray("commitComments", new JSONArray())) {
            JSONObject c = new JSONObject(((JSONObject) o).toMap());
            c.put("id", id++).put("commitId", byFolder.get(c.getString("commit")).name());
            r.comments.add(c);
        }
    }

    private String firstAdmin(Repo r) {
        return r.project.getJSONArray("admins").getString(0);
    }

    PersonIdent ident(String user, Instant when) {
        JSONObject u = users.get(user);
        return new PersonIdent(u.optString("displayName", user), u.optString("email"), when, ZoneOffset.UTC);
    }

    /**
     * A new commit on the branch: its parent is the branch's head (for a new branch the default
     * branch's head), its tree the parent's with the files added or replaced.
     */
    synchronized ObjectId commit(Repo r, String branch, Map<String, byte[]> files, PersonIdent who, String message) throws IOException {
        Ref head = r.git.exactRef(Constants.R_HEADS + branch);
        ObjectId parent = head != null ? head.getObjectId() : r.git.resolve(Constants.R_HEADS + r.defaultBranch);
        Map<String, ObjectId> tree = new TreeMap<>();
        try (ObjectInserter ins = r.git.newObjectInserter(); RevWalk rw = new RevWalk(r.git)) {
            if (parent != null) {
                try (TreeWalk tw = new TreeWalk(r.git)) {
                    tw.addTree(rw.parseCommit(parent).getTree());
                    tw.setRecursive(true);
                    while (tw.next()) {
                        tree.put(tw.getPathString(), tw.getObjectId(0));
                    }
                }
            }
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                tree.put(f.getKey(), ins.insert(Constants.OBJ_BLOB, f.getValue()));
            }
            DirCache dc = DirCache.newInCore();
            DirCacheBuilder b = dc.builder();
            tree.forEach((path, id) -> {
                DirCacheEntry e = new DirCacheEntry(path);
                e.setFileMode(FileMode.REGULAR_FILE);
                e.setObjectId(id);
                b.add(e);
            });
            b.finish();
            CommitBuilder cb = new CommitBuilder();
            cb.setTreeId(dc.writeTree(ins));
            if (parent != null) {
                cb.setParentId(parent);
            }
            cb.setAuthor(who);
            cb.setCommitter(who);
            cb.setMessage(message);
            ObjectId id = ins.insert(cb);
            ins.flush();
            RefUpdate u = r.git.updateRef(Constants.R_HEADS + branch);
            u.setNewObjectId(id);
            u.forceUpdate();
            return id;
        }
    }

    /** The user that the request's credentials name, or null. */
    String user(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Bearer ")) {
            return byToken(authorization.substring(7).trim());
        }
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        if (up.length < 2) {
            return null;
        }
        JSONObject u = users.get(up[0]);
        return u != null && up[1].equals(u.optString("password")) ? up[0] : byToken(up[1]);
    }

    private String byToken(String token) {
        return users.values().stream().filter(u -> !token.isEmpty() && token.equals(u.optString("token")))
                .map(u -> u.getString("name")).findFirst().orElse(null);
    }

    public void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("bitbucket-standin").toString());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", null);
        Filter auth = (req, res, chain) -> {
            HttpServletRequest q = (HttpServletRequest) req;
            String user = user(q.getHeader("Authorization"));
            out.println(q.getMethod() + " " + q.getRequestURI() + (q.getQueryString() == null ? "" : "?" + q.getQueryString()) + " (" + user + ")");
            if (user == null) {
                HttpServletResponse r = (HttpServletResponse) res;
                r.setHeader("WWW-Authenticate", "Basic realm=\"Bitbucket\"");
                r.sendError(401, "Authentication failed. Please check your credentials and try again.");
                return;
            }
            req.setAttribute("user", user);
            chain.doFilter(req, res);
        };
        FilterDef fd = new FilterDef();
        fd.setFilterName("auth");
        fd.setFilter(auth);
        ctx.addFilterDef(fd);
        FilterMap fm = new FilterMap();
        fm.setFilterName("auth");
        fm.addURLPattern("/*");
        ctx.addFilterMap(fm);
        GitServlet git = new GitServlet();
        // The resolver and the plain ReceivePack let any user the auth filter accepts clone and
        // push every repository, unlike Bitbucket, which allows clone and push only by the user's
        // project or repository permission.
        git.setRepositoryResolver((req, name) -> {
            Repo r = repos.get(name.replaceFirst("\\.git$", "").toLowerCase());
            if (r == null) {
                throw new RepositoryNotFoundException(name);
            }
            r.git.incrementOpen();
            return r.git;
        });
        git.setReceivePackFactory((req, db) -> new ReceivePack(db));
        Tomcat.addServlet(ctx, "git", git);
        ctx.addServletMappingDecoded("/scm/*", "git");
        Tomcat.addServlet(ctx, "rest", new BitbucketRestApi(this));
        ctx.addServletMappingDecoded("/rest/api/1.0/*", "rest");
        ctx.addServletMappingDecoded("/", "rest"); // any other path: 401 or 404 as on the server
        tomcat.start();
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    Repo repo(String keySlug) {
        Repo r = repos.get(keySlug.toLowerCase());
        if (r == null) {
            throw new IllegalArgumentException("no repository " + keySlug);
        }
        return r;
    }

    /** A console line (see the top comment). */
    public void console(String line) throws IOException {
        String[] w = line.split("\\s+", 5);
        switch (w[0]) {
            case "commit" -> {
                Repo r = repo(w[1]);
                ObjectId id = commit(r, w[2], Map.of(w[3], (w.length > 4 ? w[4] + "\n" : "").getBytes(StandardCharsets.UTF_8)),
                        ident(firstAdmin(r), Instant.now()), "Edit " + w[3]);
                out.println("commit " + id.name() + " on " + w[2]);
            }
            case "log" -> {
                Repo r = repo(w[1]);
                try (RevWalk rw = new RevWalk(r.git)) {
                    rw.markStart(rw.parseCommit(r.git.resolve(Constants.R_HEADS + (w.length > 2 ? w[2] : r.defaultBranch))));
                    for (RevCommit c : rw) {
                        out.println(c.name() + " " + c.getAuthorIdent().getWhenAsInstant() + " " + c.getAuthorIdent().getEmailAddress() + " " + c.getShortMessage());
                    }
                }
            }
            case "" -> {
            }
            default -> out.println("commit <KEY/slug> <branch> <path> <text> | log <KEY/slug> [branch] | quit");
        }
    }
}
