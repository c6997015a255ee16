/*
 * STAND-IN for Google Workspace (not part of this project: a host program it does not rebuild).
 * A plain HTTP server on 127.0.0.1 that serves, at one root, the Google calls the agent's Google
 * connector makes: the OAuth token endpoint (JWT-bearer grant, the assertion checked with the
 * service account's public key), Admin Directory users and groups, Drive v3, the Drive Labels list,
 * Gmail v1 and Calendar v3. Every answer is computed from the data folder (Workspace); every
 * change the agent makes changes that data and is printed. It makes the service account's key pair
 * (kept across restarts) and writes the key JSON whose token_uri points the agent here.
 * Usage: GoogleStandIn <port> <data folder> [key file]   (stubs/google.sh; README "Google Workspace")
 */
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class GoogleStandIn implements AutoCloseable {

    /** An API error, answered in Google's JSON error form. */
    static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    /** What a request is answered with: JSON, or bytes of a type. */
    record Out(int code, String type, byte[] body) {
        static Out json(JsonElement e) {
            return new Out(200, "application/json; charset=UTF-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    record Session(Workspace.Principal who, Set<String> scopes, Instant expires) {
    }

    /** One request: its path segments after the API's prefix, query parameters, body and subject. */
    static final class Call {
        final String method;
        final List<String> path;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;
        Workspace.Principal who;
        Set<String> scopes = Set.of();

        Call(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty())
                    .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toList();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    String[] p = kv.split("=", 2);
                    q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
            }
            // Google's clients send their JSON bodies gzipped
            body = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(ex.getRequestBody()).readAllBytes() : ex.getRequestBody().readAllBytes();
        }

        JsonObject json() throws ApiError {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException ex) {
                throw new ApiError(400, "parseError", "Parse Error");
            }
        }

        /** The token must carry one of these scopes (short names, after .../auth/). */
        void need(String... anyOf) throws ApiError {
            for (String s : anyOf) {
                if (scopes.contains("https://www.googleapis.com/auth/" + s)) {
                    return;
                }
            }
            throw new ApiError(403, "insufficientPermissions", "Request had insufficient authentication scopes.");
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : "";
        }
    }

    static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    final Workspace ws;
    final int port;
    final Path keyFile;
    private RSAPrivateCrtKey privateKey;
    private PublicKey publicKey;
    private String keyId;
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    /** Every request answered: method, path, q, subject and status, as printed. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** API requests a second allowed to each user, as a project's per-user quota (0: no limit). */
    private volatile int quota;
    private final Map<String, java.util.Deque<Long>> answered = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final DriveApi drive;
    private final MailApi mail;
    private final Thread scanner;

    public GoogleStandIn(int port, Path data, Path keyFile) throws Exception {
        this.ws = new Workspace(data);
        this.keyFile = keyFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        loadOrMakeKey();
        drive = new DriveApi(this);
        mail = new MailApi(this);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        scanner = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                    synchronized (ws) {
                        ws.scan();
                        mail.scan();
                    }
                } catch (InterruptedException ex) {
                    return;
                } catch (Exception ex) {
                    System.out.println("!! scan: " + ex);
                }
            }
        }, "google-scan");
        scanner.setDaemon(true);
        scanner.start();
        System.out.println("google stand-in: http://127.0.0.1:" + this.port + "/ domain " + ws.domain + ", key " + keyFile.toAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        GoogleStandIn g = new GoogleStandIn(Integer.parseInt(args[0]), Paths.get(args[1]),
                Paths.get(args.length > 2 ? args[2] : "stubs/work/google/service-account.json"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            try {
                g.console(line.trim());
            } catch (Exception ex) {
                System.out.println("!! " + ex);
            }
        }
        g.close();
    }

    @Override
    public void close() {
        scanner.interrupt();
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    // ---------------------------------------------------------------- the service account's key

    private void loadOrMakeKey() throws Exception {
        if (Files.exists(keyFile)) {
            JsonObject k = JsonParser.parseString(Files.readString(keyFile)).getAsJsonObject();
            keyId = k.get("private_key_id").getAsString();
            privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(k.get("private_key").getAsString())));
        } else {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            privateKey = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
            keyId = HexFormat.of().formatHex(new SecureRandom().generateSeed(20));
        }
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
        writeKey(keyFile, keyId, privateKey.getEncoded());
    }

    private static byte[] pem(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    /** The key JSON as Google issues it for a service account, its token_uri pointing here. */
    void writeKey(Path f, String kid, byte[] pkcs8) throws IOException {
        JsonObject k = new JsonObject();
        k.addProperty("type", "service_account");
        k.addProperty("project_id", "standin");
        k.addProperty("private_key_id", kid);
        k.addProperty("private_key", "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pkcs8)
                + "\n-----END PRIVATE KEY-----\n");
        k.addProperty("client_email", ws.serviceEmail);
        k.addProperty("client_id", new BigInteger(Workspace.hash(ws.serviceEmail).substring(0, 16), 16).toString());
        k.addProperty("auth_uri", root() + "auth");
        k.addProperty("token_uri", root() + "token");
        if (f.getParent() != null) {
            Files.createDirectories(f.getParent());
        }
        Files.writeString(f, k.toString());
    }

    String root() {
        return "http://127.0.0.1:" + port + "/";
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        Out out;
        String as = "-";
        Call c = null;
        try {
            c = new Call(ex);
            if (c.seg(0).equals("token")) {
                out = token(c);
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                Session s = auth == null ? null : tokens.get(auth.replaceFirst("(?i)^Bearer\\s+", ""));
                if (s == null || s.expires().isBefore(Instant.now())) {
                    throw new ApiError(401, "authError", "Request had invalid authentication credentials.");
                }
                c.who = s.who();
                c.scopes = s.scopes();
                as = c.who.email;
                if (!withinQuota(c.who.email)) {
                    throw new ApiError(429, "rateLimitExceeded", "Rate Limit Exceeded");
                }
                synchronized (ws) {
                    out = switch (c.seg(0)) {
                        case "admin" -> directory(c);
                        case "drive" -> drive.handle(c);
                        case "v2" -> drive.labelsList(c);
                        case "gmail", "calendar" -> mail.handle(c);
                        default -> throw new ApiError(404, "notFound", "Not Found");
                    };
                }
            }
        } catch (ApiError e) {
            JsonObject err = new JsonObject(), o = new JsonObject(), one = new JsonObject();
            o.addProperty("code", e.code);
            o.addProperty("message", e.getMessage());
            one.addProperty("domain", "global");
            one.addProperty("reason", e.reason);
            one.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(one);
            o.add("errors", errors);
            err.add("error", o);
            out = new Out(e.code, "application/json; charset=UTF-8", err.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            out = new Out(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        String q = c == null ? "" : c.q.containsKey("q") ? " q=" + c.q.get("q") : "media".equals(c.q.get("alt")) ? " alt=media" : "";
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + q + " as " + as + " -> " + out.code();
        requests.add(line);
        System.out.println(line + (out.code() >= 400 ? " " + new String(out.body(), StandardCharsets.UTF_8) : ""));
        ex.getResponseHeaders().set("Content-Type", out.type());
        boolean empty = out.code() == 204 || out.body().length == 0;
        ex.sendResponseHeaders(out.code(), empty ? -1 : out.body().length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out.body());
            }
        }
        ex.close();
    }

    /** Whether one more request of the user fits in the quota over the last second; counted if so. */
    private boolean withinQuota(String who) {
        java.util.Deque<Long> times = answered.computeIfAbsent(who, k -> new java.util.ArrayDeque<>());
        synchronized (times) {
            long now = System.currentTimeMillis();
            while (!times.isEmpty() && times.peekFirst() <= now - 1000) {
                times.removeFirst();
            }
            return (quota <= 0 || times.size() < quota) && times.add(now);
        }
    }

    /** The JWT-bearer grant: a token for the subject the service account's signed assertion names. */
    private Out token(Call c) {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(c.body, StandardCharsets.UTF_8).split("&")) {
            String[] p = kv.split("=", 2);
            form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        String error = "Invalid JWT Signature.";
        try {
            String[] jwt = form.getOrDefault("assertion", "").split("\\.");
            if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) && jwt.length == 3) {
                Base64.Decoder b64 = Base64.getUrlDecoder();
                JsonObject head = JsonParser.parseString(new String(b64.decode(jwt[0]), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject claims = JsonParser.parseString(new String(b64.decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(publicKey);
                sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
                if ("RS256".equals(str(head, "alg")) && sig.verify(b64.decode(jwt[2])) && ws.serviceEmail.equals(str(claims, "iss"))
                        && List.of(root() + "token", "https://oauth2.googleapis.com/token").contains(str(claims, "aud")) && claims.get("exp").getAsLong() > Instant.now().getEpochSecond()) {
                    Workspace.Principal who = ws.principal(str(claims, "sub")).orElse(null);
                    if (who != null) {
                        String t = "ya29.standin-" + HexFormat.of().formatHex(new SecureRandom().generateSeed(16));
                        tokens.put(t, new Session(who, Set.of(str(claims, "scope").split(" ")), Instant.now().plusSeconds(3600)));
                        JsonObject o = new JsonObject();
                        o.addProperty("access_token", t);
                        o.addProperty("expires_in", 3599);
                        o.addProperty("token_type", "Bearer");
                        return Out.json(o);
                    }
                    error = "Invalid email or User ID";
                }
            }
        } catch (Exception ex) {
            error = "Invalid JWT: " + ex.getMessage();
        }
        System.out.println("token refused: " + error);
        JsonObject o = new JsonObject();
        o.addProperty("error", "invalid_grant");
        o.addProperty("error_description", error);
        return new Out(400, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    // ---------------------------------------------------------------- Admin Directory

    private Out directory(Call c) throws ApiError {
        // admin/directory/v1/{users|groups}[/{key}]
        boolean users = c.seg(3).equals("users");
        c.need(users ? "admin.directory.user.readonly" : "admin.directory.group.readonly");
        if (!c.who.admin) {
            throw new ApiError(403, "forbidden", "Not Authorized to access this resource/api");
        }
        if (c.path.size() > 4) {
            Workspace.Principal p = ws.principal(c.seg(4)).filter(x -> x.group != users)
                    .orElseThrow(() -> new ApiError(404, "notFound", "Resource Not Found: " + (users ? "userKey" : "groupKey")));
            return Out.json(principalJson(p));
        }
        if (c.q.containsKey("domain") && !ws.domain.equalsIgnoreCase(c.q.get("domain"))) {
            throw new ApiError(403, "forbidden", "Not Authorized to access this resource/api");
        }
        JsonArray a = new JsonArray();
        ws.principals.values().stream().filter(p -> p.group != users).forEach(p -> a.add(principalJson(p)));
        JsonObject o = new JsonObject();
        o.addProperty("kind", users ? "admin#directory#users" : "admin#directory#groups");
        o.add(users ? "users" : "groups", a);
        return Out.json(o);
    }

    private JsonObject principalJson(Workspace.Principal p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("email", p.email);
        if (p.group) {
            o.addProperty("kind", "admin#directory#group");
            o.addProperty("name", p.fullName);
            o.addProperty("directMembersCount", String.valueOf(p.members.size()));
        } else {
            o.addProperty("kind", "admin#directory#user");
            o.addProperty("primaryEmail", p.email);
            JsonObject n = new JsonObject();
            String[] gf = p.fullName.split(" ", 2);
            n.addProperty("givenName", gf[0]);
            n.addProperty("familyName", gf.length > 1 ? gf[1] : "");
            n.addProperty("fullName", p.fullName);
            o.add("name", n);
            o.addProperty("isAdmin", p.admin);
            o.addProperty("suspended", false);
            o.addProperty("customerId", "C0standin");
            o.addProperty("orgUnitPath", "/");
        }
        return o;
    }

    // ---------------------------------------------------------------- console

    /** The messages of one user's or group's mailbox: id, label names, subject. */
    public List<String> mailbox(String name) {
        synchronized (ws) {
            return mail.mailbox(name);
        }
    }

    /** The text of each message sent through Gmail. */
    public List<String> sent() {
        synchronized (ws) {
            return mail.sent.stream().map(m -> m.from + " '" + m.subject + "': " + MailApi.text(m)).toList();
        }
    }

    /** The Drive files of one user or group (all when null), as the console shows them. */
    public List<String> files(String name) {
        synchronized (ws) {
            return ws.files.values().stream().filter(f -> f.disk != null && (name == null || f.owner.name.equals(name)))
                    .map(drive::describe).toList();
        }
    }

    static final String HELP = """
            files [name]        Drive files (of one user or group): id, owner, path, version, sharing, labels
            share <name> <path in drive> <anyone|domain|user|group> <reader|commenter|writer> [address]
            mail [name]         mailboxes: message id, labels, subject | events [name]  calendars
            sent                messages the agent sent through Gmail
            newkey <file>       write a service-account key this workspace does not know
            quota <n>           at most n API requests a second for each user, beyond them 429 (0: no limit)
            quit                (files dropped into, changed in or removed from the data folder show at once)""";

    public void console(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : null;
        synchronized (ws) {
            switch (w[0]) {
                case "" -> {
                }
                case "help" -> System.out.println(HELP);
                case "files" -> files(arg).forEach(System.out::println);
                case "share" -> {
                    // share <name> <path in drive> <anyone|domain|user|group> <role> [address]
                    String[] a = arg.split("\\s+");
                    Workspace.DFile f = ws.files.get(Workspace.hash(a[0] + "@" + ws.domain + "/" + a[1]).substring(0, 28));
                    ws.addPerm(f, new Workspace.Perm(a[2], a[3], a.length > 4 ? a[4] : a[2].equals("domain") ? ws.domain : null));
                    ws.changed(f);
                    System.out.println(drive.describe(f));
                }
                case "newkey" -> {
                    KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
                    kg.initialize(2048);
                    KeyPair kp = kg.generateKeyPair();
                    writeKey(Paths.get(arg), HexFormat.of().formatHex(new SecureRandom().generateSeed(20)), kp.getPrivate().getEncoded());
                    System.out.println("wrote a key unknown here to " + arg);
                }
                case "quota" -> quota = Integer.parseInt(arg);
                default -> mail.console(w[0], arg);
            }
        }
    }
}
