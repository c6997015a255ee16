/*
 * STAND-IN of a Jira server (not part of this project): a plain HTTP server on 127.0.0.1 that
 * answers the Jira REST API v2 calls the agent's Jira connector makes, computed from a data folder
 * (JiraData) read afresh on every request; edits of issues (labels, security level) are written
 * back to that folder. Server (on-premises) flavour, or Cloud with --cloud. Checks basic auth
 * (users.txt) and personal access tokens (Bearer). Its console adds and changes items.
 * Usage: stubs/jira.sh <port> <data folder> [--cloud]
 */
package standin.jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves each HTTP request by authenticating it, routing the path to a handler that reads the data
 * folder and builds Jira-shaped JSON, and sending that back. Requests and console commands both
 * hold the JiraData monitor, so they run one at a time. Only a handful of endpoints are answered;
 * any other path gets 404.
 */
public final class JiraStandIn {

    private static final String API = "/rest/api/2/";
    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*(>=|<=|!=|=|>|<)\\s*\"?([^\"]*)\"?");

    private final JiraData data;
    private final boolean cloud;
    private final PrintStream out;
    private HttpServer server;
    private ExecutorService pool;

    /** An answer: status and JSON or bytes. */
    private record Reply(int status, Object body) {
    }

    public JiraStandIn(Path folder, boolean cloud, PrintStream out) {
        this.data = new JiraData(folder);
        this.cloud = cloud;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        JiraStandIn s = new JiraStandIn(Paths.get(args[1]).toAbsolutePath(), args.length > 2 && args[2].equals("--cloud"), System.out);
        s.start(Integer.parseInt(args[0]));
        s.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        s.stop();
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        out.println("jira stand-in (" + (cloud ? "Cloud" : "Server") + ") on http://127.0.0.1:" + port + ", data " + data.root);
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            Optional<JiraData.User> me;
            synchronized (data) {
                me = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                r = me.isEmpty() ? new Reply(401, new JSONObject().put("errorMessages", List.of("Authentication failed")))
                        : route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), base, me.get());
            }
        } catch (Exception e) {
            // Any exception becomes a 500 here, including JQL that is not understood or a path
            // missing its id segment, where Jira would answer with 400 or 404.
            r = new Reply(500, new JSONObject().put("errorMessages", List.of(String.valueOf(e))));
        }
        byte[] body = r.body() instanceof byte[] b ? b : r.body() == null ? new byte[0] : r.body().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.body() instanceof byte[] ? "application/octet-stream" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(r.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private Optional<JiraData.User> authenticate(String auth) throws IOException {
        if (auth != null && auth.startsWith("Bearer ")) {
            return data.userOfToken(auth.substring(7).trim());
        }
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return data.user(up[0]).filter(u -> up.length == 2 && u.password().equals(up[1]));
        }
        return Optional.empty();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static final Reply NOT_FOUND = new Reply(404, new JSONObject().put("errorMessages", List.of("Not found")));

    private Reply route(String method, String path, Map<String, String> q, String body, String base, JiraData.User me) throws IOException {
        if (path.startsWith("/secure/attachment/")) {
            String id = path.split("/")[3];
            return data.issues().stream().flatMap(i -> i.attachments.stream()).filter(a -> a.id().equals(id)).findFirst()
                    .map(a -> new Reply(200, readBytes(a.file()))).orElse(NOT_FOUND);
        }
        if (!path.startsWith(API)) {
            return NOT_FOUND;
        }
        String[] p = path.substring(API.length()).split("/");
        int start = Integer.parseInt(q.getOrDefault("startAt", "0"));
        int max = Integer.parseInt(q.getOrDefault("maxResults", "50"));
        if (method.equals("PUT") && p[0].equals("issue") && p.length == 2) {
            Optional<JiraData.Issue> is = data.issue(p[1]);
            return is.isEmpty() ? NOT_FOUND : edit(is.get(), new JSONObject(body), me);
        }
        return switch (p[0]) {
            case "myself" -> new Reply(200, user(base, me.name()));
            // The version reported is always 9.12.0, whatever the mode or the data, where Jira
            // reports its own build.
            case "serverInfo" -> new Reply(200, new JSONObject().put("baseUrl", base).put("version", "9.12.0")
                    .put("deploymentType", cloud ? "Cloud" : "Server").put("serverTitle", "Jira stand-in"));
            case "project" -> project(p, base);
            case "search" -> {
                List<JiraData.Issue> all = search(q.getOrDefault("jql", ""));
                JSONArray issues = new JSONArray();
                boolean jqlPage = p.length > 1; // search/jql: Cloud pages with a token
                // The Cloud nextPageToken here is just the decimal offset of the next page; Jira's
                // tokens are opaque strings.
                int from = jqlPage ? Integer.parseInt(q.getOrDefault("nextPageToken", "0")) : start;
                all.stream().skip(from).limit(max).forEach(i -> issues.put(issue(base, i)));
                JSONObject page = new JSONObject().put("issues", issues);
                if (!jqlPage) {
                    page.put("startAt", start).put("maxResults", max).put("total", all.size());
                } else if (from + max < all.size()) {
                    page.put("nextPageToken", Integer.toString(from + max));
                }
                yield new Reply(200, page);
            }
            case "issue" -> {
                Optional<JiraData.Issue> is = data.issue(p[1]);
                if (is.isEmpty()) {
                    yield NOT_FOUND;
                }
                if (p.length == 4 && p[2].equals("comment")) {
                    yield is.get().comments.stream().filter(c -> c.id().equals(p[3])).findFirst()
                            .map(c -> new Reply(200, comment(base, is.get(), c, q.getOrDefault("expand", "").contains("renderedBody"))))
                            .orElse(NOT_FOUND);
                }
                yield new Reply(200, issue(base, is.get()));
            }
            case "attachment" -> {
                for (JiraData.Issue is : data.issues()) {
                    for (JiraData.Attachment a : is.attachments) {
                        if (a.id().equals(p[1])) {
                            yield new Reply(200, attachment(base, is, a));
                        }
                    }
                }
                yield NOT_FOUND;
            }
            case "issuesecurityschemes" -> {
                String[] scheme = data.scheme();
                if (scheme == null || (p.length > 1 && !p[1].equals(scheme[0]))) {
                    yield p.length > 1 ? NOT_FOUND : new Reply(200, new JSONObject().put("issueSecuritySchemes", new JSONArray()));
                }
                JSONObject s = new JSONObject().put("self", base + API + "issuesecurityschemes/" + scheme[0]).put("id", Long.parseLong(scheme[0]))
                        .put("name", scheme.length > 1 ? scheme[1] : "").put("description", "");
                if (p.length > 1) {
                    JSONArray levels = new JSONArray();
                    data.levels().forEach(l -> levels.put(level(base, l)));
                    yield new Reply(200, s.put("levels", levels));
                }
                yield new Reply(200, new JSONObject().put("issueSecuritySchemes", new JSONArray().put(s)));
            }
            case "workflow" -> {
                JSONArray arr = new JSONArray();
                for (JiraData.Workflow w : data.workflows()) {
                    JSONObject o = new JSONObject().put("description", w.description());
                    if (p.length > 1) { // workflow/search: Cloud, with transitions
                        JSONArray t = new JSONArray();
                        w.transitions().forEach(x -> t.put(new JSONObject().put("name", x).put("description", "")));
                        arr.put(o.put("id", new JSONObject().put("name", w.name())).put("transitions", t));
                    } else {
                        arr.put(o.put("name", w.name()).put("default", false));
                    }
                }
                yield new Reply(200, p.length > 1 ? paged(arr, start, max) : arr);
            }
            default -> NOT_FOUND;
        };
    }

    private static byte[] readBytes(Path f) {
        try {
            return Files.readAllBytes(f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject paged(JSONArray all, int start, int max) {
        JSONArray values = new JSONArray();
        for (int i = start; i < Math.min(all.length(), start + max); i++) {
            values.put(all.get(i));
        }
        return new JSONObject().put("startAt", start).put("maxResults", max).put("total", all.length())
                .put("isLast", start + max >= all.length()).put("values", values);
    }

    private Reply project(String[] p, String base) throws IOException {
        if (p.length == 1 || p[1].equals("search")) {
            JSONArray arr = new JSONArray();
            for (JiraData.Project pr : data.projects()) {
                arr.put(project(base, pr));
            }
            // project/search returns every project on one page here and ignores startAt and
            // maxResults, which Jira honours.
            return new Reply(200, p.length == 1 ? arr : paged(arr, 0, Integer.MAX_VALUE));
        }
        Optional<JiraData.Project> pr = data.project(p[1]);
        if (pr.isEmpty()) {
            return NOT_FOUND;
        }
        List<String> roles = new ArrayList<>(pr.get().roles().keySet());
        if (p.length == 2) {
            return new Reply(200, project(base, pr.get()));
        }
        if (p[2].equals("permissionscheme")) {
            JSONArray grants = new JSONArray();
            for (String g : pr.get().browse()) {
                String[] tv = g.split(":", 2);
                JSONObject holder = new JSONObject().put("type", tv[0]);
                switch (tv[0]) {
                    case "group" -> holder.put("parameter", tv[1]).put("group", new JSONObject().put("name", tv[1]));
                    case "user" -> holder.put("parameter", tv[1]).put("user", user(base, tv[1]));
                    // Role ids here are 10000 plus the role's position in this project's file, so
                    // the same role can have different ids in different projects, unlike Jira's
                    // global role ids.
                    case "projectRole" -> holder.put("parameter", Integer.toString(10000 + roles.indexOf(tv[1])));
                    default -> {
                    }
                }
                grants.put(new JSONObject().put("id", grants.length() + 1).put("permission", "BROWSE_PROJECTS").put("holder", holder));
            }
            // Only BROWSE_PROJECTS grants are listed and the scheme id is always 0, whereas a Jira
            // permission scheme carries its own id and all its permissions.
            return new Reply(200, new JSONObject().put("id", 0).put("name", pr.get().key() + " permission scheme").put("permissions", grants));
        }
        if (p[2].equals("role") && p.length == 4) {
            int idx = Integer.parseInt(p[3]) - 10000;
            if (idx < 0 || idx >= roles.size()) {
                return NOT_FOUND;
            }
            JSONArray actors = new JSONArray();
            for (String m : pr.get().roles().get(roles.get(idx))) {
                if (m.startsWith("group:")) {
                    String g = m.substring(6);
                    actors.put(new JSONObject().put("type", "atlassian-group-role-actor").put("name", g).put("displayName", g)
                            .put("actorGroup", new JSONObject().put("name", g)));
                } else {
                    JSONObject u = user(base, m);
                    actors.put(new JSONObject().put("type", "atlassian-user-role-actor").put("name", m).put("displayName", u.optString("displayName"))
                            .put("actorUser", new JSONObject().put("accountId", m)));
                }
            }
            return new Reply(200, new JSONObject().put("id", 10000 + idx).put("name", roles.get(idx)).put("actors", actors));
        }
        return NOT_FOUND;
    }

    /** The issues a JQL query selects: clauses on project, key, updated, created joined by AND, then ORDER BY. */
    private List<JiraData.Issue> search(String jql) throws IOException {
        String[] wo = jql.split("(?i)\\s*ORDER\\s+BY\\s+", 2);
        Predicate<JiraData.Issue> filter = i -> true;
        // Only AND-joined clauses on project, key, updated and created are understood; OR,
        // parentheses, IN lists, functions and other fields raise an error, unlike full JQL.
        for (String clause : wo[0].split("(?i)\\s+AND\\s+")) {
            if (clause.isBlank()) {
                continue;
            }
            Matcher m = CLAUSE.matcher(clause.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("JQL not understood: " + clause);
            }
            String field = m.group(1).toLowerCase(), op = m.group(2), value = m.group(3);
            filter = filter.and(switch (field) {
                case "project" -> i -> (i.project.key().equalsIgnoreCase(value) || i.project.id().equals(value)) ^ op.equals("!=");
                case "key", "issuekey" -> i -> i.key.equalsIgnoreCase(value) ^ op.equals("!=");
                case "updated", "created" -> {
                    Instant t = when(value);
                    yield i -> compare((field.equals("updated") ? i.updated : i.created).compareTo(t), op);
                }
                default -> throw new IllegalArgumentException("JQL field not served: " + field);
            });
        }
        List<JiraData.Issue> ret = new ArrayList<>(data.issues().stream().filter(filter).toList());
        if (wo.length > 1) {
            String[] ord = wo[1].trim().split("\\s+");
            Comparator<JiraData.Issue> c = switch (ord[0].toLowerCase()) {
                case "updated" -> Comparator.comparing(i -> i.updated);
                case "created" -> Comparator.comparing(i -> i.created);
                // Fields other than updated and created, such as priority, are not sorted at all
                // here.
                default -> (a, b) -> 0; // key: the data's own order
            };
            ret.sort(ord.length > 1 && ord[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
        }
        return ret;
    }

    private static boolean compare(int c, String op) {
        return switch (op) {
            case ">=" -> c >= 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            case "<" -> c < 0;
            case "!=" -> c != 0;
            default -> c == 0;
        };
    }

    /** A JQL time: relative ("-1m", "-2h", "-3d", "-1w") or a date "yyyy-MM-dd". */
    private static Instant when(String v) {
        Matcher m = Pattern.compile("-(\\d+)([mhdw])").matcher(v.trim());
        if (m.matches()) {
            long n = Long.parseLong(m.group(1));
            return Instant.now().minus(switch (m.group(2)) {
                case "m" -> Duration.ofMinutes(n);
                case "h" -> Duration.ofHours(n);
                case "d" -> Duration.ofDays(n);
                default -> Duration.ofDays(7 * n);
            });
        }
        // A date clause reads only its first ten characters, as yyyy-MM-dd at UTC midnight; Jira
        // also accepts times and reads dates in the user's time zone.
        return LocalDate.parse(v.trim().substring(0, 10)).atStartOfDay().toInstant(ZoneOffset.UTC);
    }

    // ---------------------------------------------------------------- JSON of the data

    private JSONObject user(String base, String name) {
        Optional<JiraData.User> u;
        try {
            u = data.user(name);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JSONObject o = new JSONObject().put("self", base + API + "user?username=" + name).put("name", name).put("key", name)
                .put("displayName", u.map(JiraData.User::display).orElse(name)).put("active", u.isPresent());
        u.ifPresent(x -> o.put("emailAddress", x.email()));
        // In Cloud mode the accountId is just the user name, where Jira Cloud uses opaque account
        // ids.
        return cloud ? o.put("accountId", name) : o;
    }

    private JSONObject project(String base, JiraData.Project p) {
        return new JSONObject().put("self", base + API + "project/" + p.id()).put("id", p.id()).put("key", p.key()).put("name", p.name())
                .put("projectTypeKey", p.type()).put("lead", user(base, p.lead()));
    }

    private static JSONObject level(String base, JiraData.Level l) {
        return new JSONObject().put("self", base + API + "securitylevel/" + l.id()).put("id", l.id()).put("name", l.name())
                .put("description", l.description());
    }

    private static String html(String text) {
        String esc = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Only escaping and paragraph breaks are produced, whereas Jira renders wiki markup, so
        // formatting in bodies shows as plain text here.
        return "<p>" + esc.replace("\n\n", "</p><p>").replace("\n", "<br/>") + "</p>";
    }

    private JSONObject comment(String base, JiraData.Issue is, JiraData.Comment c, boolean rendered) {
        JSONObject o = new JSONObject().put("self", base + API + "issue/" + is.id + "/comment/" + c.id()).put("id", c.id())
                .put("author", user(base, c.author())).put("updateAuthor", user(base, c.author())).put("body", c.body())
                .put("created", JiraData.DATE.format(c.created())).put("updated", JiraData.DATE.format(c.updated()));
        return rendered ? o.put("renderedBody", html(c.body())) : o;
    }

    private JSONObject attachment(String base, JiraData.Issue is, JiraData.Attachment a) {
        // The author given is always the issue's reporter, not the uploader as in Jira.
        return new JSONObject().put("self", base + API + "attachment/" + a.id()).put("id", a.id()).put("filename", a.filename())
                .put("author", user(base, is.fields.getOrDefault("reporter", ""))).put("created", JiraData.DATE.format(a.created()))
                .put("size", a.file().toFile().length()).put("content", base + "/secure/attachment/" + a.id() + "/" + a.filename());
    }

    private JSONObject issue(String base, JiraData.Issue is) {
        JSONObject f = new JSONObject();
        is.fields.forEach((k, v) -> {
            if (!k.equals("labels") && !k.equals("security") && !k.equals("reporter")) {
                f.put(k, v);
            }
        });
        String reporter = is.fields.getOrDefault("reporter", "");
        f.put("labels", new JSONArray(is.labels())).put("description", is.description).put("reporter", user(base, reporter))
                .put("creator", user(base, reporter)).put("created", JiraData.DATE.format(is.created)).put("updated", JiraData.DATE.format(is.updated))
                .put("project", project(base, is.project));
        try {
            data.levels().stream().filter(l -> l.id().equals(is.fields.get("security"))).findFirst().ifPresent(l -> f.put("security", level(base, l)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JSONArray att = new JSONArray();
        is.attachments.forEach(a -> att.put(attachment(base, is, a)));
        JSONArray comments = new JSONArray();
        is.comments.forEach(c -> comments.put(comment(base, is, c, false)));
        f.put("attachment", att).put("comment", new JSONObject().put("comments", comments).put("startAt", 0)
                .put("maxResults", comments.length()).put("total", comments.length()));
        JSONArray histories = new JSONArray();
        for (JiraData.History h : is.history) {
            histories.put(new JSONObject().put("id", Integer.toString(histories.length() + 1)).put("author", user(base, h.author()))
                    .put("created", h.created()).put("items", new JSONArray().put(new JSONObject().put("field", h.field())
                    .put("fieldtype", "jira").put("fromString", h.from()).put("toString", h.to()))));
        }
        // The issue JSON here always carries changelog and renderedFields, which Jira adds only
        // when they are asked for through expand.
        return new JSONObject().put("self", base + API + "issue/" + is.id).put("id", is.id).put("key", is.key).put("fields", f)
                .put("renderedFields", new JSONObject().put("description", html(is.description)))
                .put("changelog", new JSONObject().put("startAt", 0).put("total", histories.length()).put("histories", histories));
    }

    // ---------------------------------------------------------------- edits

    /** PUT issue: "update":{"labels":[{"add"|"remove"|"set":…}]} and "fields":{labels, security, summary, description …}. */
    private Reply edit(JiraData.Issue is, JSONObject body, JiraData.User me) throws IOException {
        List<String> labels = new ArrayList<>(is.labels());
        JSONArray ops = body.optJSONObject("update", new JSONObject()).optJSONArray("labels", new JSONArray());
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            // Entries of update.labels that use set are ignored here, whereas Jira applies them;
            // only add and remove act on the labels.
            if (op.has("add") && !labels.contains(op.getString("add"))) {
                labels.add(op.getString("add"));
            }
            if (op.has("remove")) {
                labels.remove(op.getString("remove"));
            }
        }
        JSONObject fields = body.optJSONObject("fields", new JSONObject());
        if (fields.has("labels")) {
            labels = fields.getJSONArray("labels").toList().stream().map(Object::toString).toList();
        }
        if (!labels.equals(is.labels())) {
            change(is, me, "labels", String.join(", ", labels));
        }
        for (String k : fields.keySet()) {
            if (k.equals("security")) {
                String id = fields.isNull(k) ? "" : fields.getJSONObject(k).optString("id");
                if (!id.isEmpty() && data.levels().stream().noneMatch(l -> l.id().equals(id))) {
                    return new Reply(400, new JSONObject().put("errors", new JSONObject().put("security", "Security level " + id + " is not valid")));
                }
                change(is, me, "security", id);
            } else if (!k.equals("labels")) {
                // Any other field name is written as text without checking that it exists or is
                // editable, where Jira rejects unknown fields with 400. A non-string value fails
                // here with 500.
                change(is, me, k, fields.getString(k));
            }
        }
        return new Reply(204, null);
    }

    private void change(JiraData.Issue is, JiraData.User me, String field, String value) throws IOException {
        out.println("<< " + is.key + " " + field + ": \"" + (field.equals("description") ? is.description : is.fields.getOrDefault(field, ""))
                + "\" -> \"" + value + "\" by " + me.name());
        data.set(is, me.name(), field, value);
    }

    // ---------------------------------------------------------------- console

    private static final String HELP = """
            list                                  projects and issues, with labels and security level
            show <KEY>                            one issue: fields, comments, attachments, history
            set <KEY> <field> <value>             summary, description, labels (a,b), security (level id, or none) …
            comment <KEY> <author> <text>         adds a comment
            attach <KEY> <file>                   adds a file as an attachment
            new <PROJECT> <reporter> <summary> | <description>
            quit""";

    public void console(BufferedReader in) throws IOException {
        out.println("type 'help' for commands");
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.equals("quit")) {
                return;
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                synchronized (data) {
                    command(line);
                }
            } catch (Exception e) {
                out.println("!! " + e);
            }
        }
    }

    public void command(String line) throws IOException {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "list" -> {
                for (JiraData.Issue is : data.issues()) {
                    out.println(is.key + " (" + is.id + ") " + is.fields.getOrDefault("summary", "") + "  labels=" + is.labels()
                            + " security=" + is.fields.getOrDefault("security", "none"));
                }
            }
            case "show" -> out.println(issue("http://stand-in", issue(w[1])).toString(2));
            case "set" -> data.set(issue(w[1]), "console", w[2], w.length > 3 && !w[3].equals("none") ? w[3] : "");
            case "comment" -> data.addComment(issue(w[1]), w[2], w[3]);
            case "attach" -> {
                Path f = Paths.get(w[2]);
                Path dir = Files.createDirectories(issue(w[1]).dir.resolve("attachments"));
                Files.copy(f, dir.resolve(f.getFileName()));
            }
            case "new" -> {
                String[] sd = (w[3]).split("\\s*\\|\\s*", 2);
                JiraData.Issue is = data.create(data.project(w[1]).orElseThrow(), w[2], sd[0], sd.length > 1 ? sd[1] : "");
                out.println("created " + is.key);
            }
            default -> out.println(HELP);
        }
    }

    private JiraData.Issue issue(String key) throws IOException {
        return data.issue(key).orElseThrow(() -> new IllegalArgumentException("no issue " + key));
    }
}
