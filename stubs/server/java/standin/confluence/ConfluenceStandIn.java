// STAND-IN of a Confluence Server (on-premises) host: not part of this project. A plain HTTP server
// on 127.0.0.1 that answers the REST calls the agent's Confluence connector makes (/rest/api,
// /rest/experimental, /rest/mobile/1.0, attachment downloads), computed from a Site loaded from a
// folder of files, with basic auth (user name or e-mail and key) or a personal access token.
// Run: stubs/confluence.sh <port> <data folder> [max page size]; its console: help.
package standin.confluence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.confluence.Site.Content;
import standin.confluence.Site.Space;
import standin.confluence.Site.User;
import standin.confluence.Site.Version;

public final class ConfluenceStandIn implements AutoCloseable {

    /** An answer with its status; a JSONObject, JSONArray or byte[] body. */
    private record Answer(int status, Object body) {
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its path segments, query, expansions and authenticated user. */
    private record Req(String method, List<String> seg, String path, Map<String, List<String>> query, String rawQuery,
            User user, String base, JSONObject body) {
        String p(String name) {
            List<String> v = query.get(name);
            return v == null ? null : v.get(0);
        }

        int i(String name, int def) {
            String v = p(name);
            return v == null ? def : Integer.parseInt(v);
        }

        /** True when "expand" names this field or one below it. */
        boolean ex(String name) {
            String e = p("expand");
            return e != null && Arrays.stream(e.split(",")).anyMatch(t -> t.equals(name) || t.startsWith(name + "."));
        }
    }

    final Site site;
    private final HttpServer server;
    private final int maxPage;

    public ConfluenceStandIn(int port, Path data, int maxPage) throws IOException {
        this.site = new Site(data);
        this.maxPage = maxPage;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        Thread rescan = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(2000);
                    rescan();
                } catch (InterruptedException ex) {
                    return;
                } catch (IOException ex) {
                    System.out.println("rescan: " + ex);
                }
            }
        }, "rescan");
        rescan.setDaemon(true);
        rescan.start();
    }

    /** Loads what changed in the data folder now (it is also rescanned every two seconds). */
    public void rescan() throws IOException {
        synchronized (site) {
            site.scan();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: ConfluenceStandIn <port> <data folder> [max page size]");
            return;
        }
        ConfluenceStandIn s = new ConfluenceStandIn(Integer.parseInt(args[0]), Path.of(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 25);
        System.out.println("Confluence stand-in on http://127.0.0.1:" + s.port() + " (help for the console)");
        s.console(new BufferedReader(new InputStreamReader(System.in)));
        s.close();
        System.exit(0);
    }

    private void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+", 2);
            synchronized (site) {
                switch (w[0]) {
                    case "" -> {
                    }
                    case "list" -> site.content.values().forEach(c -> System.out.println(c.id + " " + c.type + " " + c.where()
                            + " v" + c.current().number() + (c.labels.isEmpty() ? "" : " labels " + c.labels)));
                    case "show" -> System.out.print(show(Long.parseLong(w[1])));
                    case "users" -> site.users.values().forEach(u -> System.out.println(u.name() + " " + u.email() + " key "
                            + u.key() + " groups " + u.groups()));
                    case "quit" -> {
                        return;
                    }
                    default -> System.out.println("""
                            list              every space's pages, blog posts, attachments and comments
                            show <id>         one item: versions, labels, restrictions, comments, body
                            users             users with their keys and groups
                            quit
                            Files added to or changed in the data folder are loaded within two seconds.""");
                }
            }
        }
    }

    /** One item as the console shows it: labels, restrictions, versions, attachments and comments. */
    public String show(long id) {
        synchronized (site) {
            Content c = site.content.get(id);
            if (c == null) {
                return "no item " + id + "\n";
            }
            StringBuilder b = new StringBuilder(c.id + " " + c.type + " " + c.where() + " labels " + c.labels + "\n");
            for (String op : List.of("read", "update")) {
                b.append("  ").append(op).append(" restricted to users ").append(c.users.get(op).stream()
                        .map(k -> site.userByKey(k).map(User::name).orElse(k)).toList()).append(" groups ").append(c.groups.get(op)).append('\n');
            }
            for (Version v : c.versions) {
                b.append("  version ").append(v.number()).append(' ').append(v.when()).append(" by ").append(v.by().name())
                        .append(c.type.equals("attachment") ? " " + v.data().length + " bytes, comment: " + v.comment() : ": " + v.text().strip())
                        .append('\n');
            }
            site.children(c, "attachment").forEach(a -> b.append("  attachment ").append(a.id).append(' ').append(a.title).append('\n'));
            site.children(c, "comment").forEach(a -> b.append("  comment ").append(a.id).append(" by ").append(a.current().by().name())
                    .append(": ").append(a.current().text().strip()).append('\n'));
            return b.toString();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Optional<User> user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (user.isEmpty()) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Confluence\"");
                ex.getResponseHeaders().add("X-Seraph-LoginReason", "AUTHENTICATED_FAILED");
                a = error(401, "Authentication failed");
            } else {
                byte[] in = ex.getRequestBody().readAllBytes();
                String text = new String(in, StandardCharsets.UTF_8).strip();
                JSONObject body = text.startsWith("[") ? new JSONObject().put("list", new JSONArray(text))
                        : text.startsWith("{") ? new JSONObject(text) : new JSONObject();
                String raw = ex.getRequestURI().getRawQuery();
                Map<String, List<String>> query = new LinkedHashMap<>();
                for (String kv : raw == null ? new String[0] : raw.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.computeIfAbsent(formDecode(p[0]), k -> new ArrayList<>()).add(p.length > 1 ? formDecode(p[1]) : "");
                }
                String path = ex.getRequestURI().getRawPath();
                List<String> seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(ConfluenceStandIn::decode).toList();
                Req r = new Req(ex.getRequestMethod(), seg, path, query, raw, user.get(),
                        "http://" + ex.getRequestHeaders().getFirst("Host"), body);
                synchronized (site) {
                    // Read and update restrictions are stored and reported but no request is
                    // checked against them, unlike Confluence, which hides or refuses restricted
                    // content for users without permission.
                    a = route(r);
                }
                if (!r.method().equals("GET")) {
                    System.out.println(r.method() + " " + path + " by " + r.user().name() + ": " + a.status());
                }
            }
        } catch (Fail f) {
            a = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            a = error(400, e.toString());
        }
        byte[] out = a.body() instanceof byte[] b ? b : a.body() == null ? new byte[0] : a.body().toString().getBytes(StandardCharsets.UTF_8);
        if (!(a.body() instanceof byte[])) {
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        }
        ex.sendResponseHeaders(a.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Optional<User> authenticate(String header) {
        if (header == null) {
            return Optional.empty();
        }
        if (header.startsWith("Bearer ")) {
            return site.token(header.substring(7).trim());
        }
        if (header.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return up.length == 2 ? site.login(up[0], up[1]) : Optional.empty();
        }
        return Optional.empty();
    }

    /** A path segment: '+' stays a plus. */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A query parameter, as a servlet container reads it: '+' is a space. */
    private static String formDecode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Answer error(int status, String message) {
        return new Answer(status, new JSONObject().put("statusCode", status).put("message", message));
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private Answer route(Req r) {
        List<String> s = r.seg();
        String m = r.method();
        String p = String.join("/", s);
        if (p.startsWith("rest/api/") || p.startsWith("rest/experimental/")) {
            List<String> t = s.subList(2, s.size());
            String first = t.isEmpty() ? "" : t.get(0);
            switch (first) {
                case "user" -> {
                    return user(r, t);
                }
                case "space" -> {
                    return space(r, t);
                }
                case "content" -> {
                    return content(r, t);
                }
                case "search" -> {
                    return ok(page(r, cql(r.p("cql")).stream().map(c -> new JSONObject().put("content", json(r, c, c.current(), n -> false))
                            .put("title", c.title).put("url", webui(c)).put("entityType", "content")
                            .put("lastModified", c.current().when())).toList()));
                }
                case "group" -> {
                    return group(r, t);
                }
                default -> {
                }
            }
        } else if (s.size() == 5 && p.startsWith("rest/mobile/1.0/profile/") && m.equals("GET")) {
            User u = Optional.ofNullable(site.users.get(s.get(4))).orElseThrow(() -> new Fail(404, "No user " + s.get(4)));
            return ok(new JSONObject().put("userName", u.name()).put("fullName", u.display()).put("email", u.email())
                    .put("url", "/display/~" + u.name()));
        } else if (s.size() == 4 && s.get(0).equals("download") && s.get(1).equals("attachments") && m.equals("GET")) {
            Content a = site.children(item(s.get(2)), "attachment").stream().filter(x -> x.title.equals(s.get(3))).findFirst()
                    .orElseThrow(() -> new Fail(404, "No attachment " + s.get(3)));
            return ok(version(a, r.p("version")).data());
        }
        throw new Fail(404, "No resource " + r.path());
    }

    private Answer user(Req r, List<String> t) {
        if (t.size() == 2 && t.get(1).equals("anonymous")) {
            return ok(new JSONObject().put("type", "anonymous").put("displayName", "Anonymous"));
        }
        if (t.size() == 2 && t.get(1).equals("current")) {
            return ok(user(r, r.user()));
        }
        Optional<User> u = r.p("key") != null ? site.userByKey(r.p("key")) : Optional.ofNullable(site.users.get(String.valueOf(r.p("username"))));
        return ok(user(r, u.orElseThrow(() -> new Fail(404, "No user"))));
    }

    private Answer space(Req r, List<String> t) {
        if (t.size() == 1) {
            List<String> keys = r.query().getOrDefault("spaceKey", List.of());
            return ok(page(r, site.spaces.values().stream().filter(sp -> keys.isEmpty() || keys.contains(sp.key()))
                    .map(this::space).toList()));
        }
        Space sp = Optional.ofNullable(site.spaces.get(t.get(1))).orElseThrow(() -> new Fail(404, "No space " + t.get(1)));
        if (t.size() == 4 && t.get(2).equals("content")) {
            return ok(page(r, site.content.values().stream().filter(c -> c.space == sp && c.type.equals(t.get(3)))
                    .map(c -> json(r, c, c.current(), r::ex)).toList()));
        }
        return ok(space(sp));
    }

    private Answer content(Req r, List<String> t) {
        String m = r.method();
        if (t.size() == 1 && m.equals("POST")) {
            return ok(createComment(r));
        }
        if (t.size() == 2 && t.get(1).equals("search")) {
            return ok(page(r, cql(r.p("cql")).stream().map(c -> json(r, c, c.current(), n -> false)).toList()));
        }
        Content c = item(t.get(1));
        String sub = t.size() > 2 ? t.get(2) : "";
        switch (m + " " + sub) {
            case "GET " -> {
                Version v = "historical".equals(r.p("status")) ? version(c, r.p("version")) : c.current();
                return ok(json(r, c, v, r::ex));
            }
            case "DELETE " -> {
                site.delete(c);
                return new Answer(204, null);
            }
            case "GET child" -> {
                return ok(page(r, site.children(c, t.get(3)).stream().map(x -> json(r, x, x.current(), r::ex)).toList()));
            }
            case "PUT child" -> {
                return ok(commentAttachment(r, c, item(t.get(4))));
            }
            case "GET version" -> {
                return ok(page(r, c.versions.reversed().stream().map(v -> version(r, v)
                        .put("content", json(r, c, v, n -> r.ex("content." + n)))).toList()));
            }
            case "POST label" -> {
                JSONObject l = r.body().has("list") ? r.body().getJSONArray("list").getJSONObject(0) : r.body();
                c.labels.add(l.getString("name").toLowerCase());
                return ok(labels(c));
            }
            case "DELETE label" -> {
                if (!c.labels.remove(String.valueOf(r.p("name")).toLowerCase())) {
                    throw new Fail(404, "No label " + r.p("name"));
                }
                return new Answer(204, null);
            }
            case "GET restriction", "POST restriction", "PUT restriction", "DELETE restriction" -> {
                return ok(restrict(r, c));
            }
            default -> throw new Fail(404, "No resource " + r.path());
        }
    }

    private Answer group(Req r, List<String> t) {
        if (t.size() == 1) {
            return ok(page(r, site.groupNames().stream().map(this::group).toList()));
        }
        String name = t.get(1).replace("%2F", "/");
        if (!site.groupNames().contains(name)) {
            throw new Fail(404, "No group " + name);
        }
        if (t.size() == 3 && t.get(2).equals("member")) {
            return ok(page(r, site.users.values().stream().filter(u -> u.groups().contains(name)).map(u -> user(r, u)).toList()));
        }
        return ok(group(name));
    }

    // ---------------------------------------------------------------------------------------------
    // changes

    /** POST /rest/api/content: a comment on a page or blog post (or a reply, with ancestors). */
    private JSONObject createComment(Req r) {
        JSONObject b = r.body();
        // Only comments can be created here and any other type gives 400, unlike Confluence, whose
        // content endpoint also creates pages and blog posts.
        if (!"comment".equals(b.optString("type"))) {
            throw new Fail(400, "Only comments can be created here");
        }
        Content on = item(b.getJSONObject("container").getString("id"));
        String value = b.getJSONObject("body").getJSONObject("storage").getString("value");
        // Replies to a comment are not tracked: any ancestors in the body are ignored and the new
        // comment hangs directly under the container.
        Content c = site.add("comment", "Re: " + on.title, on.space, on, null, new Version(1, Site.now(), r.user(),
                value.getBytes(StandardCharsets.UTF_8), ""));
        return json(r, c, c.current(), n -> n.equals("space") || n.equals("history") || n.equals("version") || n.equals("container"));
    }

    /** PUT /rest/api/content/{page}/child/attachment/{id}: a new version with a new comment. */
    private JSONObject commentAttachment(Req r, Content page, Content a) {
        Version v = a.current();
        if (a.container != page) {
            throw new Fail(404, "No attachment " + a.id + " on " + page.id);
        }
        int number = r.body().getJSONObject("version").getInt("number");
        if (number != v.number() + 1) {
            throw new Fail(409, "Version must be incremented on update. Current version is: " + v.number());
        }
        a.versions.add(new Version(number, Site.now(), r.user(), v.data(),
                r.body().optJSONObject("metadata", new JSONObject()).optString("comment")));
        return json(r, a, a.current(), n -> n.equals("version"));
    }

    /** Restrictions: GET byOperation; POST adds, PUT replaces the operations given; DELETE clears. */
    private JSONObject restrict(Req r, Content c) {
        if (r.method().equals("DELETE")) {
            c.users.values().forEach(Set::clear);
            c.groups.values().forEach(Set::clear);
        } else if (!r.method().equals("GET")) {
            for (Object o : r.body().getJSONArray("list")) {
                JSONObject e = (JSONObject) o;
                String op = e.getString("operation");
                JSONObject rs = e.getJSONObject("restrictions");
                List<String> keys = new ArrayList<>();
                for (Object u : rs.optJSONArray("user", new JSONArray())) {
                    keys.add(userOf((JSONObject) u).key());
                }
                List<String> names = new ArrayList<>();
                for (Object g : rs.optJSONArray("group", new JSONArray())) {
                    String name = ((JSONObject) g).getString("name");
                    if (!site.groupNames().contains(name)) {
                        throw new Fail(400, "No group " + name);
                    }
                    names.add(name);
                }
                if (r.method().equals("PUT")) {
                    c.users.get(op).clear();
                    c.groups.get(op).clear();
                }
                c.users.get(op).addAll(keys);
                c.groups.get(op).addAll(names);
            }
        }
        return restrictions(r, c);
    }

    private User userOf(JSONObject u) {
        return site.userByKey(u.optString("userKey")).or(() -> site.userByKey(u.optString("accountId")))
                .or(() -> Optional.ofNullable(site.users.get(u.optString("username"))))
                .orElseThrow(() -> new Fail(400, "No user " + u));
    }

    // ---------------------------------------------------------------------------------------------
    // CQL: clauses joined by "and": type = x, type in (x,y), title = "t", space = k, lastmodified >= now("-Nm")

    private static final Pattern TYPE = Pattern.compile("type\\s*(?:=\\s*(\\w+)|in\\s*\\(([^)]*)\\))", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*\"(.*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPACE = Pattern.compile("space\\s*=\\s*\"?(\\w+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern SINCE = Pattern.compile("lastmodified\\s*>=\\s*now\\(\"-(\\d+)([mhd])\"\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Only four clause forms joined by "and" are understood, and anything else gives 400, unlike
     * Confluence, which parses full CQL with "or", "not", ordering and many more fields.
     */
    private List<Content> cql(String cql) {
        Predicate<Content> all = c -> true;
        for (String clause : String.valueOf(cql).strip().split("(?i)\\s+and\\s+")) {
            Matcher m;
            if ((m = TYPE.matcher(clause.strip())).matches()) {
                List<String> types = Arrays.stream((m.group(1) != null ? m.group(1) : m.group(2)).split(",")).map(String::strip).toList();
                all = all.and(c -> types.contains(c.type));
            } else if ((m = TITLE.matcher(clause.strip())).matches()) {
                String title = m.group(1);
                all = all.and(c -> c.title.equalsIgnoreCase(title));
            } else if ((m = SPACE.matcher(clause.strip())).matches()) {
                String key = m.group(1);
                all = all.and(c -> c.space.key().equals(key));
            } else if ((m = SINCE.matcher(clause.strip())).matches()) {
                Instant since = Instant.now().minus(Long.parseLong(m.group(1)),
                        switch (m.group(2)) { case "h" -> ChronoUnit.HOURS; case "d" -> ChronoUnit.DAYS; default -> ChronoUnit.MINUTES; });
                all = all.and(c -> !Instant.parse(c.current().when()).isBefore(since));
            } else {
                throw new Fail(400, "Could not parse cql: " + cql);
            }
        }
        return site.content.values().stream().filter(all).toList();
    }

    // ---------------------------------------------------------------------------------------------
    // JSON

    private Content item(String id) {
        Content c = id.matches("\\d+") ? site.content.get(Long.parseLong(id)) : null;
        if (c == null) {
            throw new Fail(404, "No content with id " + id);
        }
        return c;
    }

    private static Version version(Content c, String number) {
        return number == null ? c.current() : c.version(Integer.parseInt(number))
                .orElseThrow(() -> new Fail(404, "No version " + number + " of " + c.id));
    }

    /** A page of results; start and limit from the query, limit at most the stand-in's page size. */
    private JSONObject page(Req r, List<JSONObject> all) {
        int start = r.i("start", 0);
        int limit = Math.min(r.i("limit", maxPage), maxPage);
        List<JSONObject> part = all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()));
        JSONObject links = new JSONObject().put("base", r.base()).put("context", "");
        if (start + limit < all.size()) {
            String rest = r.rawQuery() == null ? "" : Arrays.stream(r.rawQuery().split("&"))
                    .filter(kv -> !kv.startsWith("start=") && !kv.startsWith("limit=")).map(kv -> kv + "&").collect(Collectors.joining());
            links.put("next", r.path() + "?" + rest + "limit=" + limit + "&start=" + (start + limit));
        }
        return new JSONObject().put("results", new JSONArray(part)).put("start", start).put("limit", limit)
                .put("size", part.size()).put("_links", links);
    }

    private JSONObject user(Req r, User u) {
        return new JSONObject().put("type", "known").put("username", u.name()).put("userKey", u.key())
                .put("displayName", u.display()).put("_links", new JSONObject().put("self", r.base() + "/rest/api/user?key=" + u.key()));
    }

    private JSONObject group(String name) {
        return new JSONObject().put("type", "group").put("name", name);
    }

    private JSONObject space(Space s) {
        // The space type is always "global", unlike Confluence, which also has personal spaces
        // with type "personal".
        return new JSONObject().put("id", s.id()).put("key", s.key()).put("name", s.name()).put("type", "global")
                .put("_links", new JSONObject().put("webui", "/display/" + s.key()));
    }

    private JSONObject version(Req r, Version v) {
        // The message is always empty and minorEdit always false, ignoring what was recorded for
        // the edit, unlike Confluence, which returns the version's own message and minor-edit
        // flag.
        return new JSONObject().put("by", user(r, v.by())).put("when", v.when()).put("number", v.number())
                .put("message", "").put("minorEdit", false);
    }

    private JSONObject labels(Content c) {
        JSONArray a = new JSONArray();
        // The prefix is always "global" and any prefix sent when adding a label is dropped, unlike
        // Confluence, which keeps the prefix, such as "my", that the label was added with.
        c.labels.forEach(l -> a.put(new JSONObject().put("prefix", "global").put("name", l).put("label", l)
                .put("id", String.valueOf(Math.abs((c.id + l).hashCode())))));
        return new JSONObject().put("results", a).put("start", 0).put("limit", 200).put("size", a.length());
    }

    private JSONObject restrictions(Req r, Content c) {
        JSONObject o = new JSONObject();
        for (String op : List.of("read", "update")) {
            List<JSONObject> users = c.users.get(op).stream().map(k -> user(r, site.userByKey(k).orElseThrow())).toList();
            List<JSONObject> groups = c.groups.get(op).stream().map(this::group).toList();
            o.put(op, new JSONObject().put("operation", op).put("restrictions", new JSONObject()
                    .put("user", new JSONObject().put("results", users).put("start", 0).put("limit", 200).put("size", users.size()))
                    .put("group", new JSONObject().put("results", groups).put("start", 0).put("limit", 200).put("size", groups.size()))));
        }
        return o;
    }

    private static String webui(Content c) {
        return switch (c.type) {
            case "attachment" -> "/pages/viewpageattachments.action?pageId=" + c.container.id + "&preview=/" + c.container.id + "/" + enc(c.title);
            case "comment" -> "/pages/viewpage.action?pageId=" + c.container.id + "&focusedCommentId=" + c.id + "#comment-" + c.id;
            default -> "/pages/viewpage.action?pageId=" + c.id;
        };
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** An item at a version, with the fields its expansions name. */
    private JSONObject json(Req r, Content c, Version v, Predicate<String> ex) {
        boolean current = v == c.current();
        JSONObject links = new JSONObject().put("self", r.base() + "/rest/api/content/" + c.id).put("webui", webui(c))
                .put("tinyui", "/x/" + c.id);
        JSONObject o = new JSONObject().put("id", String.valueOf(c.id)).put("type", c.type).put("status", current ? "current" : "historical")
                .put("title", c.title).put("_links", links)
                .put("_expandable", new JSONObject().put("space", "/rest/api/space/" + c.space.key()));
        if (c.type.equals("attachment")) {
            String media = Optional.ofNullable(URLConnection.guessContentTypeFromName(c.title)).orElse("application/octet-stream");
            links.put("download", "/download/attachments/" + c.container.id + "/" + enc(c.title) + "?version=" + v.number() + "&api=v2");
            o.put("metadata", new JSONObject().put("mediaType", media).put("comment", v.comment()));
            o.put("extensions", new JSONObject().put("mediaType", media).put("fileSize", v.data().length).put("comment", v.comment()));
        }
        if (ex.test("space")) {
            o.put("space", space(c.space));
        }
        if (ex.test("history")) {
            JSONObject h = new JSONObject().put("latest", current).put("createdBy", user(r, c.versions.get(0).by()))
                    .put("createdDate", c.versions.get(0).when());
            if (ex.test("history.lastUpdated")) {
                h.put("lastUpdated", version(r, v));
            }
            o.put("history", h);
        }
        if (ex.test("version")) {
            o.put("version", version(r, v));
        }
        if (ex.test("ancestors")) {
            // Ancestors always come back as an empty array, unlike Confluence, which lists the
            // parent pages of a page.
            o.put("ancestors", new JSONArray());
        }
        if (ex.test("body") && !c.type.equals("attachment")) {
            o.put("body", new JSONObject().put("storage", new JSONObject().put("value", v.text()).put("representation", "storage")));
        }
        if (ex.test("container") && c.container != null) {
            o.put("container", json(r, c.container, c.container.current(), n -> false));
        }
        if (ex.test("restrictions")) {
            o.put("restrictions", restrictions(r, c));
        }
        if (ex.test("childTypes")) {
            JSONObject ct = new JSONObject();
            for (String type : List.of("attachment", "comment", "page")) {
                ct.put(type, new JSONObject().put("value", !site.children(c, type).isEmpty()));
            }
            o.put("childTypes", ct);
        }
        JSONObject children = new JSONObject();
        for (String type : List.of("attachment", "comment")) {
            if (ex.test("children." + type)) {
                Req at = new Req("GET", List.of(), "/rest/api/content/" + c.id + "/child/" + type, Map.of(), null, r.user(), r.base(), null);
                children.put(type, page(at, site.children(c, type).stream().map(x -> json(r, x, x.current(), n -> false)).toList()));
            }
        }
        if (!children.isEmpty()) {
            o.put("children", children);
        }
        return o;
    }
}
