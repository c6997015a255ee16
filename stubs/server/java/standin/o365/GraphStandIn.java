/*
 * STAND-IN of Microsoft Graph (beta) and of its OAuth2 client-credentials token endpoint, for
 * running the Office 365 connector on this machine. Not part of this project: a plain replacement
 * of a cloud service, serving only the calls the connector makes, with every answer computed from
 * a folder of ordinary files (README, "Office 365").
 */
package standin.o365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The host: the token endpoint at /&lt;tenant&gt;/oauth2/v2.0/token and Graph under /beta, on
 * 127.0.0.1. The tenant (tenant.json: its id, domain, application id and secret, users, groups,
 * guests, sensitivity labels) is read again whenever the file changes.
 */
public final class GraphStandIn {

    static final ObjectMapper JSON = new ObjectMapper();
    /** Items a collection page holds before it links to the next one. */
    static final int PAGE = 4;

    final Path data;
    final String base;
    final PrintStream out;
    private final HttpServer server;
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private JsonNode tenant;
    private long tenantStamp = -1;
    final Tracker tracker = new Tracker();
    final Drives drives;
    final Mailboxes mailboxes;
    final Conversations conversations;
    private volatile boolean logAll = false;

    /** One request to Graph: its path segments after /beta, query, absolute URL and body. */
    record Req(String method, List<String> seg, Map<String, String> query, String url, byte[] body) {

        /** The segments that stand for * in the pattern, or null when the request is not that call. */
        String[] match(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != seg.size()) {
                return null;
            }
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) {
                    vars.add(seg.get(i));
                } else if (!p[i].equals(seg.get(i))) {
                    return null;
                }
            }
            return vars.toArray(new String[0]);
        }

        boolean expands(String what) {
            return query.getOrDefault("$expand", "").contains(what);
        }

        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    /** An answer: status, body and its type. */
    record Reply(int status, byte[] body, String type) {
    }

    public GraphStandIn(Path data, int port, PrintStream out) throws IOException {
        this.data = data.toAbsolutePath();
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        tenant();
        drives = new Drives(this, tracker);
        mailboxes = new Mailboxes(this, tracker);
        conversations = new Conversations(this, tracker);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: o365.sh <port> <data folder>");
            System.exit(2);
        }
        GraphStandIn g = new GraphStandIn(Paths.get(args[1]), Integer.parseInt(args[0]), System.out);
        g.start();
        g.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        g.stop();
    }

    public void start() {
        server.start();
        JsonNode t = tenant();
        out.println("Graph stand-in on " + base + ": tenant URL " + base + "/" + t.path("tenant").asText()
                + ", application " + t.path("appId").asText() + ", data " + data);
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- the tenant

    /** tenant.json, read again when it changed on disk. */
    synchronized JsonNode tenant() {
        Path f = data.resolve("tenant.json");
        try {
            long stamp = Files.getLastModifiedTime(f).toMillis();
            if (stamp != tenantStamp) {
                tenant = JSON.readTree(f.toFile());
                tenantStamp = stamp;
            }
        } catch (IOException ex) {
            throw new IllegalStateException("can't read " + f + ": " + ex.getMessage(), ex);
        }
        return tenant;
    }

    /** A user by id, mail or user principal name. */
    Optional<JsonNode> user(String key) {
        return find(tenant().path("users"), key);
    }

    Optional<JsonNode> group(String key) {
        return find(tenant().path("groups"), key);
    }

    Optional<JsonNode> guest(String key) {
        return find(tenant().path("guests"), key);
    }

    /**
     * Matches by id exactly or by mail ignoring case, and reads no separate principal name. In
     * Graph, users/{key} also takes the user principal name, which need not equal the mail.
     */
    private static Optional<JsonNode> find(JsonNode list, String key) {
        for (JsonNode n : list) {
            if (n.path("id").asText().equals(key) || n.path("mail").asText().equalsIgnoreCase(key)) {
                return Optional.of(n);
            }
        }
        return Optional.empty();
    }

    /**
     * In this stub, userPrincipalName is always a copy of mail. In Graph they are separate
     * properties that can differ.
     */
    static ObjectNode userJson(JsonNode u) {
        return o("id", u.path("id").asText(), "displayName", u.path("displayName").asText(), "mail", u.path("mail").asText(),
                "userPrincipalName", u.path("mail").asText());
    }

    /**
     * Every group is reported as mail-enabled and of type "Unified", whatever tenant.json holds.
     * Graph also returns security and distribution groups with other values here.
     */
    static ObjectNode groupJson(JsonNode g) {
        return o("id", g.path("id").asText(), "displayName", g.path("displayName").asText(), "mail", g.path("mail").asText(),
                "mailEnabled", true, "groupTypes", JSON.createArrayNode().add("Unified"));
    }

    /** An identity set naming a user or group, as createdBy, lastModifiedBy or grantedToV2 hold it. */
    static ObjectNode identity(String kind, JsonNode who) {
        return o(kind, o("id", who.path("id").asText(), "displayName", who.path("displayName").asText(), "email", who.path("mail").asText()));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        String raw = ex.getRequestURI().getRawPath();
        try {
            List<String> seg = new ArrayList<>();
            for (String s : raw.split("/")) {
                if (!s.isEmpty()) {
                    seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (seg.size() == 4 && seg.get(1).equals("oauth2") && seg.get(3).equals("token") && ex.getRequestMethod().equals("POST")) {
                r = token(seg.get(0), query(new String(body, StandardCharsets.UTF_8)));
            } else if (seg.isEmpty() || !seg.get(0).equals("beta")) {
                r = error(404, "notFound", "no such endpoint " + raw);
            } else if (!authorised(ex.getRequestHeaders().getFirst("Authorization"))) {
                r = error(401, "InvalidAuthenticationToken", "Access token is empty, unknown or expired.");
            } else {
                String q = ex.getRequestURI().getRawQuery();
                Req req = new Req(ex.getRequestMethod(), seg.subList(1, seg.size()), query, base + raw + (q == null ? "" : "?" + q), body);
                synchronized (this) {
                    r = route(req);
                }
            }
        } catch (RuntimeException | IOException e) {
            r = error(500, "generalException", String.valueOf(e));
            e.printStackTrace(out);
        }
        if (logAll || r.status() >= 400 || !ex.getRequestMethod().equals("GET")) {
            out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status());
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (var os = ex.getResponseBody()) {
            os.write(r.body());
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    /** The client-credentials grant: the tenant, the application id and its secret must match tenant.json. */
    private Reply token(String tenantId, Map<String, String> form) {
        JsonNode t = tenant();
        if (!tenantId.equals(t.path("tenant").asText()) && !tenantId.equals(t.path("domain").asText())) {
            return oauthError(400, "invalid_tenant", "Tenant '" + tenantId + "' is not known to this service.");
        }
        // Only the client_credentials grant is accepted here, while the real token endpoint also
        // serves other grants.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return oauthError(400, "unsupported_grant_type", "Only the client_credentials grant is served.");
        }
        if (!t.path("appId").asText().equals(form.get("client_id"))) {
            return oauthError(400, "unauthorized_client", "Application '" + form.get("client_id") + "' is not registered in tenant '" + tenantId + "'.");
        }
        if (!t.path("secret").asText().equals(form.get("client_secret"))) {
            out.println("token refused: wrong secret for " + form.get("client_id"));
            return oauthError(401, "invalid_client", "Invalid client secret given for application '" + form.get("client_id") + "'.");
        }
        // The access token is a random UUID, kept in memory and valid for 3600 seconds. The
        // Microsoft identity platform issues a signed JWT instead, so a client that decodes the
        // token finds no claims here.
        String tok = UUID.randomUUID().toString();
        tokens.put(tok, Instant.now().plusSeconds(3600));
        return json(200, o("token_type", "Bearer", "expires_in", 3600, "access_token", tok));
    }

    private boolean authorised(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Instant exp = tokens.get(header.substring(7));
        return exp != null && exp.isAfter(Instant.now());
    }

    private Reply route(Req r) throws IOException {
        String[] v;
        if ((v = r.match("GET", "domains")) != null) {
            JsonNode t = tenant();
            // The second domain ends in ".onmicrosoft.example", not in the ".onmicrosoft.com" of a
            // real tenant's initial domain.
            return page(r, List.of(o("id", t.path("domain").asText(), "isDefault", true, "isVerified", true),
                    o("id", t.path("tenant").asText() + ".onmicrosoft.example", "isDefault", false, "isVerified", true)));
        }
        if ((v = r.match("GET", "users/delta()")) != null) {
            return directoryDelta(r, "users", GraphStandIn::userJson);
        }
        if ((v = r.match("GET", "groups/delta()")) != null) {
            return directoryDelta(r, "groups", GraphStandIn::groupJson);
        }
        if ((v = r.match("GET", "users")) != null) {
            return page(r, each(tenant().path("users"), GraphStandIn::userJson));
        }
        if ((v = r.match("GET", "users/*")) != null) {
            return user(v[0]).map(u -> json(200, userJson(u))).orElseGet(() -> notFound("user " + r.seg().get(1)));
        }
        if ((v = r.match("GET", "groups")) != null) {
            return page(r, each(tenant().path("groups"), GraphStandIn::groupJson));
        }
        if ((v = r.match("GET", "groups/*")) != null) {
            return group(v[0]).map(g -> json(200, groupJson(g))).orElseGet(() -> notFound("group " + r.seg().get(1)));
        }
        if ((v = r.match("GET", "security/informationProtection/sensitivityLabels")) != null) {
            List<ObjectNode> l = new ArrayList<>();
            for (JsonNode lab : tenant().path("labels")) {
                ObjectNode n = lab.deepCopy();
                if (lab.has("parent")) {
                    n.set("parent", find(tenant().path("labels"), lab.path("parent").asText()).<JsonNode>map(JsonNode::deepCopy).orElse(null));
                }
                l.add(n);
            }
            return page(r, l);
        }
        Reply d = drives.route(r);
        d = d != null ? d : conversations.route(r);
        try {
            d = d != null ? d : mailboxes.route(r);
        } catch (jakarta.mail.MessagingException ex) {
            throw new IllegalStateException(ex);
        }
        return d != null ? d : error(400, "BadRequest", "the stand-in does not serve " + r.method() + " /" + String.join("/", r.seg()));
    }

    /** users/delta() and groups/delta(): all of them, then those that tenant.json added or removed since the token. */
    private final Map<String, Map<String, Long>> seen = new HashMap<>();
    private long directorySeq = 0;

    private Reply directoryDelta(Req r, String kind, java.util.function.Function<JsonNode, ObjectNode> toJson) {
        Map<String, Long> s = seen.computeIfAbsent(kind, k -> new HashMap<>());
        List<String> now = new ArrayList<>();
        for (JsonNode n : tenant().path(kind)) {
            now.add(n.path("id").asText());
            s.putIfAbsent(n.path("id").asText(), ++directorySeq);
        }
        for (Map.Entry<String, Long> e : s.entrySet()) {
            if (!now.contains(e.getKey()) && e.getValue() > 0) {
                e.setValue(-(++directorySeq)); // removed: the negated sequence number of its removal
            }
        }
        // The delta token is the plain sequence number, read from a parameter named "token".
        // Graph's delta links carry an opaque $deltatoken instead.
        long since = Long.parseLong(r.query().getOrDefault("token", "0"));
        List<ObjectNode> l = new ArrayList<>();
        for (JsonNode n : tenant().path(kind)) {
            if (s.get(n.path("id").asText()) > since) {
                l.add(toJson.apply(n));
            }
        }
        s.forEach((id, q) -> {
            if (q < 0 && -q > since) {
                // deletedDateTime is the time of this request, not the time the entry left
                // tenant.json.
                l.add(o("id", id, "deletedDateTime", Instant.now().toString(), "@removed", o("reason", "deleted")));
            }
        });
        return delta(r, l, directorySeq);
    }

    /** Whether the item passes an OData filter of date-time comparisons joined by "and", e.g. "sentDateTime gt 2024-03-01T00:00Z". */
    static boolean filtered(JsonNode n, String filter) {
        // Only gt, ge, lt and le comparisons of date-times joined by "and" are understood, and any
        // other operator throws IllegalArgumentException. Graph's $filter also accepts eq, or,
        // functions and more.
        if (filter == null || filter.isBlank()) {
            return true;
        }
        for (String term : filter.split("\\s+and\\s+")) {
            String[] t = term.trim().split("\\s+");
            int c = java.time.OffsetDateTime.parse(n.path(t[0]).asText()).toInstant()
                    .compareTo(java.time.OffsetDateTime.parse(t[2].replaceFirst("^(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d)Z$", "$1:00Z")).toInstant());
            boolean ok = switch (t[1]) {
                case "gt" -> c > 0;
                case "ge" -> c >= 0;
                case "lt" -> c < 0;
                case "le" -> c <= 0;
                default -> throw new IllegalArgumentException("filter " + filter);
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- answers

    /** A page of an OData collection, linking to the next page with its own absolute URL. */
    Reply page(Req r, List<? extends JsonNode> all) {
        return collection(r, all, null);
    }

    /** A delta collection: pages, the last with a delta link that asks for what changed after token. */
    Reply delta(Req r, List<? extends JsonNode> all, long token) {
        return collection(r, all, token);
    }

    private Reply collection(Req r, List<? extends JsonNode> all, Long deltaToken) {
        // $skiptoken is the item offset in decimal, and pages hold 4 items. Graph's skip tokens
        // are opaque and its pages are much larger.
        int skip = Integer.parseInt(r.query().getOrDefault("$skiptoken", "0"));
        ObjectNode res = JSON.createObjectNode();
        ArrayNode value = res.putArray("value");
        all.stream().skip(skip).limit(PAGE).forEach(value::add);
        String url = r.url().replaceAll("[?&]\\$skiptoken=\\d+", "");
        String sep = url.contains("?") ? "&" : "?";
        if (skip + PAGE < all.size()) {
            res.put("@odata.nextLink", url + sep + "$skiptoken=" + (skip + PAGE));
        } else if (deltaToken != null) {
            // The delta link keeps none of the request's query, so $select and similar options are
            // not carried into the next delta round as they are in Graph.
            res.put("@odata.deltaLink", url.replaceAll("[?&]token=\\d+", "").replaceAll("\\?.*", "") + "?token=" + deltaToken);
        }
        return json(200, res);
    }

    static Reply json(int status, JsonNode n) {
        try {
            return new Reply(status, JSON.writeValueAsBytes(n), "application/json");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Reply bytes(byte[] b, String type) {
        return new Reply(200, b, type);
    }

    static Reply noContent() {
        return new Reply(204, new byte[0], "text/plain");
    }

    static Reply error(int status, String code, String message) {
        return json(status, o("error", o("code", code, "message", message)));
    }

    static Reply notFound(String what) {
        return error(404, "itemNotFound", "The resource could not be found: " + what);
    }

    private static Reply oauthError(int status, String code, String description) {
        return json(status, o("error", code, "error_description", description));
    }

    /** An object from key, value pairs; null values are left out. */
    static ObjectNode o(Object... kv) {
        ObjectNode n = JSON.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonNode j) {
                n.set(k, j);
            } else if (v instanceof String s) {
                n.put(k, s);
            } else if (v instanceof Boolean b) {
                n.put(k, b);
            } else if (v instanceof Long l) {
                n.put(k, l);
            } else if (v instanceof Integer x) {
                n.put(k, x);
            }
        }
        return n;
    }

    static ArrayNode arr(String... s) {
        ArrayNode a = JSON.createArrayNode();
        Arrays.stream(s).forEach(a::add);
        return a;
    }

    static List<ObjectNode> each(JsonNode list, java.util.function.Function<JsonNode, ObjectNode> f) {
        List<ObjectNode> l = new ArrayList<>();
        list.forEach(n -> l.add(f.apply(n)));
        return l;
    }

    // ---------------------------------------------------------------- console

    public void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "" -> {
                    }
                    case "quit" -> {
                        return;
                    }
                    case "log" -> logAll = w.length > 1 && w[1].equals("on");
                    case "perms" -> drives.printPermissions(w[1]);
                    case "share" -> drives.share(w[1], w[2]);
                    case "cats" -> mailboxes.printCategories(w[1]);
                    case "sent" -> mailboxes.sent.forEach(out::println);
                    default -> out.println("""
                            perms <path>           the permissions of a drive item, by its path in the data folder
                            share <path> <grant>   add one: organization, anonymous, user:<id>, group:<id>, guest:<id> [=read|=write]
                            cats <user id>         the user's master categories and categorised messages and events
                            sent                   what sendMail was given
                            log on|off             print every request (errors and changes always are)
                            quit
                            Files added, changed or removed in the data folder are seen at the next request.""");
                }
            } catch (RuntimeException ex) {
                out.println("failed: " + ex);
            }
        }
    }
}
