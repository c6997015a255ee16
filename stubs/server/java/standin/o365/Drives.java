/*
 * STAND-IN of Microsoft Graph (beta), its OneDrive and SharePoint part; not part of this project
 * (see GraphStandIn). Drives are folders of the data folder, sites are folders holding a drive,
 * lists (CSV files) and sub sites; permissions start from sharing.txt and change with the calls.
 */
package standin.o365;

import static standin.o365.GraphStandIn.JSON;
import static standin.o365.GraphStandIn.arr;
import static standin.o365.GraphStandIn.bytes;
import static standin.o365.GraphStandIn.error;
import static standin.o365.GraphStandIn.identity;
import static standin.o365.GraphStandIn.json;
import static standin.o365.GraphStandIn.noContent;
import static standin.o365.GraphStandIn.notFound;
import static standin.o365.GraphStandIn.o;

import standin.o365.GraphStandIn.Reply;
import standin.o365.GraphStandIn.Req;
import standin.o365.Tracker.Item;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Layout: users/&lt;id&gt;/drive is a user's OneDrive; a site is a folder with drive/, lists/*.csv
 * and sites/&lt;name&gt;/ (sub sites): site/ is the tenant's root site, groups/&lt;id&gt;/ a group's
 * site, whose drive is also the group's drive. Item ids are made from the drive and the path.
 */
final class Drives {

    private final GraphStandIn g;
    /** Every item seen, by drive and path in the drive ("" is the root). */
    private final Tracker tracker;
    /** The permissions of each item, made from sharing.txt when it is first seen. */
    private final Map<String, List<ObjectNode>> perms = new HashMap<>();
    private int permSeq = 0;

    record Site(String id, String name, Path folder, JsonNode group) {
    }

    /** A drive: its folder, owner (a user, or a site's group or none) and site. */
    record Drive(String id, String name, Path folder, JsonNode user, Site site) {
    }

    Drives(GraphStandIn g, Tracker tracker) {
        this.g = g;
        this.tracker = tracker;
    }

    // ---------------------------------------------------------------- drives and sites

    Site rootSite() {
        return new Site("site-root", g.tenant().path("siteName").asText("Intranet"), g.data.resolve("site"), null);
    }

    Optional<Site> groupSite(String groupId) {
        return g.group(groupId).map(gr -> new Site("site-" + gr.path("id").asText(), gr.path("displayName").asText(),
                g.data.resolve("groups").resolve(gr.path("id").asText()), gr));
    }

    List<Site> subSites(Site s) {
        List<Site> l = new ArrayList<>();
        for (Path p : children(s.folder().resolve("sites"))) {
            if (Files.isDirectory(p)) {
                l.add(new Site(s.id() + "-" + slug(p.getFileName().toString()), p.getFileName().toString(), p, s.group()));
            }
        }
        return l;
    }

    /** Every site, root and group sites with their sub sites. */
    List<Site> allSites() {
        List<Site> todo = new ArrayList<>();
        todo.add(rootSite());
        g.tenant().path("groups").forEach(gr -> todo.add(groupSite(gr.path("id").asText()).orElseThrow()));
        for (int i = 0; i < todo.size(); i++) {
            todo.addAll(subSites(todo.get(i)));
        }
        return todo;
    }

    Optional<Site> site(String id) {
        return allSites().stream().filter(s -> s.id().equals(id)).findFirst();
    }

    Drive userDrive(JsonNode u) {
        return new Drive("od-" + u.path("id").asText(), "OneDrive", g.data.resolve("users").resolve(u.path("id").asText()).resolve("drive"), u, null);
    }

    Drive siteDrive(Site s) {
        return new Drive("sp-" + s.id(), "Documents", s.folder().resolve("drive"), null, s);
    }

    Optional<Drive> drive(String id) {
        for (JsonNode u : g.tenant().path("users")) {
            if (userDrive(u).id().equals(id)) {
                return Optional.of(userDrive(u));
            }
        }
        return allSites().stream().map(this::siteDrive).filter(d -> d.id().equals(id)).findFirst();
    }

    /** Who changes a drive's files: its user, else the first member of the site's group, else the first user. */
    JsonNode modifier(Drive d) {
        if (d.user() != null) {
            return d.user();
        }
        JsonNode members = d.site().group() == null ? null : d.site().group().path("members");
        String id = members != null && members.size() > 0 ? members.get(0).asText() : g.tenant().path("users").get(0).path("id").asText();
        return g.user(id).orElseThrow();
    }

    private ObjectNode driveJson(Drive d) {
        ObjectNode owner = d.user() != null ? identity("user", d.user())
                : d.site().group() != null ? identity("group", d.site().group()) : o("group", o("displayName", d.site().name()));
        return o("id", d.id(), "name", d.name(), "driveType", d.user() != null ? "business" : "documentLibrary",
                "owner", owner, "webUrl", g.base + "/" + g.data.relativize(d.folder()));
    }

    private ObjectNode siteJson(Site s) {
        return o("id", s.id(), "name", slug(s.name()), "displayName", s.name(), "webUrl", g.base + "/" + g.data.relativize(s.folder()),
                "createdDateTime", iso(modified(s.folder())));
    }

    // ---------------------------------------------------------------- items

    /** The drive's items, its folder read again. */
    private Map<String, Item> scan(Drive d) {
        return tracker.scan(d.id(), d.folder(), true, rel -> rel.isEmpty() ? "root-" + d.id() : "i" + Tracker.hash(d.id() + "/" + rel));
    }

    private Optional<Item> item(Drive d, String id) {
        Map<String, Item> items = scan(d);
        Item it = id.equals("root") ? items.get("") : tracker.byId(id);
        return it == null || it.deleted || !it.root.equals(d.folder()) ? Optional.empty() : Optional.of(it);
    }

    private List<ObjectNode> children(Drive d, Item folder) {
        List<ObjectNode> l = new ArrayList<>();
        for (Item it : scan(d).values()) {
            if (!it.deleted && !it.path.isEmpty() && it.parent().equals(folder.path)) {
                l.add(itemJson(d, it));
            }
        }
        l.sort((a, b) -> a.path("name").asText().compareTo(b.path("name").asText()));
        return l;
    }

    private ObjectNode itemJson(Drive d, Item it) {
        String name = it.name();
        // createdBy and lastModifiedBy are both the drive's modifier here (its user, the group's
        // first member or the tenant's first user), not the people who really created or last
        // changed the item as in Graph.
        ObjectNode by = identity("user", modifier(d));
        ObjectNode n = o("id", it.id, "name", name, "size", it.size, "createdDateTime", iso(it.created), "lastModifiedDateTime", iso(it.modified),
                "eTag", "\"{" + it.id + "}," + it.seq + "\"", "cTag", "\"c:{" + it.id + "}," + it.modified + "-" + it.size + "\"",
                "webUrl", g.base + "/" + g.data.relativize(d.folder().resolve(it.path)), "createdBy", by, "lastModifiedBy", by);
        if (it.path.isEmpty()) {
            n.set("root", o());
            n.set("parentReference", o("driveId", d.id()));
        } else {
            String parent = it.parent();
            Item p = scan(d).get(parent);
            n.set("parentReference", o("driveId", d.id(), "id", p == null ? null : p.id, "path", "/drive/root:" + (parent.isEmpty() ? "" : "/" + parent)));
        }
        if (it.deleted) {
            n.set("deleted", o("state", "deleted"));
        } else if (it.folder) {
            n.set("folder", o("childCount", (int) scan(d).values().stream()
                    .filter(c -> !c.deleted && !c.path.isEmpty() && c.parent().equals(it.path)).count()));
        } else {
            n.set("file", o("mimeType", mimeType(name)));
        }
        return n;
    }

    // ---------------------------------------------------------------- permissions

    private List<ObjectNode> permissions(Drive d, Item it) {
        return perms.computeIfAbsent(it.id, k -> {
            List<ObjectNode> l = new ArrayList<>();
            JsonNode owner = d.user() != null ? identity("user", d.user())
                    : d.site().group() != null ? identity("group", d.site().group()) : identity("user", modifier(d));
            l.add(o("id", "owner", "roles", arr("owner"), "grantedToV2", owner));
            for (String grant : sharing().getOrDefault(g.data.relativize(d.folder().resolve(it.path)).toString().replace('\\', '/'), List.of())) {
                l.add(grant(grant));
            }
            return l;
        });
    }

    /** sharing.txt: "&lt;path in the data folder&gt;: grant, grant …", read when an item is first seen. */
    private Map<String, List<String>> sharing() {
        Map<String, List<String>> m = new HashMap<>();
        try {
            Path f = g.data.resolve("sharing.txt");
            for (String line : Files.exists(f) ? Files.readAllLines(f) : List.<String>of()) {
                int i = line.indexOf(": ");
                if (!line.startsWith("#") && i > 0) {
                    m.put(line.substring(0, i).trim(), List.of(line.substring(i + 2).trim().split("\\s*,\\s*")));
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return m;
    }

    /** One permission: organization or anonymous (a sharing link), user:, group: or guest: an id, with =read or =write. */
    ObjectNode grant(String spec) {
        String[] kr = spec.split("=");
        String role = kr.length > 1 ? kr[1] : "read";
        String[] kv = kr[0].split(":", 2);
        String id = "p" + (++permSeq);
        return switch (kv[0]) {
            case "organization", "anonymous" -> o("id", id, "roles", arr(role), "link", o("scope", kv[0], "type", role.equals("read") ? "view" : "edit"));
            case "user" -> o("id", id, "roles", arr(role), "grantedToV2", identity("user", g.user(kv[1]).orElseThrow()));
            case "group" -> o("id", id, "roles", arr(role), "grantedToV2", identity("group", g.group(kv[1]).orElseThrow()));
            case "guest" -> {
                JsonNode guest = g.guest(kv[1]).orElseThrow();
                ObjectNode set = identity("user", guest);
                set.set("siteUser", o("id", guest.path("id").asText(), "displayName", guest.path("displayName").asText(),
                        "loginName", "i:0#.f|membership|" + guest.path("mail").asText().replace('@', '_') + "#ext#@"
                        + g.tenant().path("tenant").asText() + ".onmicrosoft.example"));
                yield o("id", id, "roles", arr(role), "grantedToV2", set);
            }
            default -> throw new IllegalArgumentException("unknown grant " + spec);
        };
    }

    /** The grant an invitation's recipient stands for: a user, guest or group by id, e-mail or (a group) alias. */
    private Optional<String> recipient(JsonNode r) {
        String key = r.hasNonNull("objectId") ? r.path("objectId").asText() : r.hasNonNull("email") ? r.path("email").asText() : r.path("alias").asText();
        if (g.user(key).isPresent()) {
            return Optional.of("user:" + g.user(key).get().path("id").asText());
        }
        if (g.guest(key).isPresent()) {
            return Optional.of("guest:" + g.guest(key).get().path("id").asText());
        }
        for (JsonNode gr : g.tenant().path("groups")) {
            if (gr.path("id").asText().equals(key) || gr.path("displayName").asText().equals(key) || gr.path("mail").asText().equalsIgnoreCase(key)) {
                return Optional.of("group:" + gr.path("id").asText());
            }
        }
        return Optional.empty();
    }

    /** The console's view of an item's permissions, by its path in the data folder. */
    void printPermissions(String path) {
        Object[] di = byPath(path);
        for (ObjectNode p : permissions((Drive) di[0], (Item) di[1])) {
            g.out.println("  " + p);
        }
    }

    void share(String path, String spec) {
        Object[] di = byPath(path);
        permissions((Drive) di[0], (Item) di[1]).add(grant(spec));
        printPermissions(path);
    }

    private Object[] byPath(String path) {
        Path p = g.data.resolve(path).normalize();
        List<Drive> all = new ArrayList<>();
        g.tenant().path("users").forEach(u -> all.add(userDrive(u)));
        allSites().forEach(s -> all.add(siteDrive(s)));
        for (Drive d : all) {
            if (p.startsWith(d.folder())) {
                Item it = scan(d).get(d.folder().relativize(p).toString().replace('\\', '/'));
                if (it != null && !it.deleted) {
                    return new Object[]{d, it};
                }
            }
        }
        throw new IllegalArgumentException("no drive item at " + path);
    }

    // ---------------------------------------------------------------- lists

    /** lists/&lt;name&gt;.csv of a site: the header names its text columns, each row is an item with id its row number. */
    private List<Path> lists(Site s) {
        return children(s.folder().resolve("lists")).stream().filter(p -> p.toString().endsWith(".csv")).toList();
    }

    private ObjectNode listJson(Req r, Site s, Path csv) throws IOException {
        String name = csv.getFileName().toString().replaceFirst("\\.csv$", "");
        JsonNode by = identity("user", modifier(siteDrive(s)));
        ObjectNode n = o("id", "list-" + slug(name), "name", name, "displayName", name, "webUrl", g.base + "/" + g.data.relativize(csv),
                "eTag", "\"" + modified(csv) + "\"", "createdDateTime", iso(modified(csv)), "lastModifiedDateTime", iso(modified(csv)),
                "createdBy", by, "lastModifiedBy", by, "list", o("hidden", false, "template", "genericList"));
        if (r.expands("columns")) {
            ArrayNode cols = n.putArray("columns");
            for (String h : rows(csv).get(0)) {
                // Only the columns named in the CSV header are given, and each one as a text
                // column, while Graph also lists a list's built-in columns with their real types.
                cols.add(o("name", h, "displayName", h, "text", o()));
            }
        }
        return n;
    }

    private List<List<String>> rows(Path csv) throws IOException {
        List<List<String>> l = new ArrayList<>();
        try (Reader in = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
            for (CSVRecord rec : CSVFormat.DEFAULT.parse(in)) {
                l.add(rec.toList());
            }
        }
        return l;
    }

    private List<ObjectNode> listItems(Req r, Site s, Path csv) throws IOException {
        List<List<String>> rows = rows(csv);
        JsonNode by = identity("user", modifier(siteDrive(s)));
        List<ObjectNode> l = new ArrayList<>();
        for (int i = 1; i < rows.size(); i++) {
            // Every row takes its dates and eTag from the CSV file's modification time, so all
            // items of a list share them, unlike Graph, which keeps them for each item.
            ObjectNode n = o("id", String.valueOf(i), "contentType", o("id", "0x01", "name", "Item"), "createdDateTime", iso(modified(csv)),
                    "lastModifiedDateTime", iso(modified(csv)), "createdBy", by, "lastModifiedBy", by, "eTag", "\"" + i + "," + modified(csv) + "\"",
                    "webUrl", g.base + "/" + g.data.relativize(csv) + "#" + i);
            if (r.expands("fields")) {
                ObjectNode f = n.putObject("fields");
                f.put("id", String.valueOf(i));
                for (int c = 0; c < rows.get(0).size() && c < rows.get(i).size(); c++) {
                    f.put(rows.get(0).get(c), rows.get(i).get(c));
                }
            }
            l.add(n);
        }
        return l;
    }

    private Optional<Path> list(Site s, String listId) {
        return lists(s).stream().filter(p -> ("list-" + slug(p.getFileName().toString().replaceFirst("\\.csv$", ""))).equals(listId)).findFirst();
    }

    // ---------------------------------------------------------------- the calls

    Reply route(Req r) throws IOException {
        String[] v;
        if ((v = r.match("GET", "users/*/drives")) != null) {
            return g.user(v[0]).map(u -> g.page(r, List.of(driveJson(userDrive(u))))).orElseGet(() -> notFound("user"));
        }
        if ((v = r.match("GET", "groups/*/drives")) != null) {
            return groupSite(v[0]).map(s -> g.page(r, List.of(driveJson(siteDrive(s))))).orElseGet(() -> notFound("group"));
        }
        if ((v = r.match("GET", "sites/root")) != null) {
            return json(200, siteJson(rootSite()));
        }
        if ((v = r.match("GET", "groups/*/sites/root")) != null) {
            return groupSite(v[0]).map(s -> json(200, siteJson(s))).orElseGet(() -> notFound("group"));
        }
        if ((v = r.match("GET", "sites/*")) != null) {
            return site(v[0]).map(s -> json(200, siteJson(s))).orElseGet(() -> notFound("site " + r.seg().get(1)));
        }
        if (r.seg().get(0).equals("sites") && r.seg().size() > 2) {
            Optional<Site> so = site(r.seg().get(1));
            if (so.isEmpty()) {
                return notFound("site " + r.seg().get(1));
            }
            Site s = so.get();
            if ((v = r.match("GET", "sites/*/sites")) != null) {
                return g.page(r, subSites(s).stream().map(this::siteJson).toList());
            }
            if ((v = r.match("GET", "sites/*/drive")) != null) {
                return json(200, driveJson(siteDrive(s)));
            }
            if ((v = r.match("GET", "sites/*/drives")) != null) {
                return g.page(r, List.of(driveJson(siteDrive(s))));
            }
            if ((v = r.match("GET", "sites/*/permissions")) != null) {
                // Graph's site permissions call lists the permissions granted to applications on
                // the site, while this stub gives either the group's owner grant or an
                // organization-wide read link.
                ObjectNode p = s.group() != null ? o("id", "site-owner", "roles", arr("owner"), "grantedToV2", identity("group", s.group()))
                        : o("id", "site-readers", "roles", arr("read"), "link", o("scope", "organization", "type", "view"));
                return g.page(r, List.of(p));
            }
            if ((v = r.match("GET", "sites/*/lists")) != null) {
                List<ObjectNode> l = new ArrayList<>();
                for (Path csv : lists(s)) {
                    l.add(listJson(r, s, csv));
                }
                return g.page(r, l);
            }
            if ((v = r.match("GET", "sites/*/lists/*/items")) != null) {
                Optional<Path> csv = list(s, v[1]);
                return csv.isEmpty() ? notFound("list " + v[1]) : g.page(r, listItems(r, s, csv.get()));
            }
            if ((v = r.match("GET", "sites/*/lists/*/items/*")) != null) {
                Optional<Path> csv = list(s, v[1]);
                String itemId = v[2];
                Optional<ObjectNode> li = csv.isEmpty() ? Optional.empty()
                        : listItems(r, s, csv.get()).stream().filter(n -> n.path("id").asText().equals(itemId)).findFirst();
                return li.map(n -> json(200, n)).orElseGet(() -> notFound("list item " + itemId));
            }
            return null;
        }
        if (!r.seg().get(0).equals("drives") || r.seg().size() < 4) {
            return null;
        }
        Optional<Drive> dopt = drive(r.seg().get(1));
        if (dopt.isEmpty()) {
            return notFound("drive " + r.seg().get(1));
        }
        Drive d = dopt.get();
        if ((v = r.match("GET", "drives/*/root")) != null) {
            Item root = scan(d).get("");
            ObjectNode n = itemJson(d, root);
            // The children are always included here, while Graph returns a driveItem's children
            // only when they are asked for with $expand=children.
            n.set("children", JSON.valueToTree(children(d, root)));
            return json(200, n);
        }
        if ((v = r.match("GET", "drives/*/items/*/delta()")) != null) {
            long since = Long.parseLong(r.query().getOrDefault("token", "0"));
            List<ObjectNode> l = new ArrayList<>();
            scan(d).values().stream().filter(it -> it.seq > since && (since > 0 || !it.deleted)).sorted((a, b) -> Long.compare(a.seq, b.seq))
                    .forEach(it -> l.add(itemJson(d, it)));
            return g.delta(r, l, tracker.seq());
        }
        Optional<Item> io = item(d, r.seg().get(3));
        if (io.isEmpty()) {
            return notFound("item " + r.seg().get(3));
        }
        Item it = io.get();
        if ((v = r.match("GET", "drives/*/items/*")) != null) {
            return json(200, itemJson(d, it));
        }
        if ((v = r.match("GET", "drives/*/items/*/children")) != null) {
            return g.page(r, children(d, it));
        }
        if ((v = r.match("GET", "drives/*/items/*/content")) != null) {
            // The bytes are sent back directly with a fixed octet-stream type, while Graph answers
            // this call with a 302 redirect to a short-lived download URL.
            return it.folder ? error(400, "invalidRequest", "a folder has no content") : bytes(Files.readAllBytes(d.folder().resolve(it.path)), "application/octet-stream");
        }
        if ((v = r.match("GET", "drives/*/items/*/permissions")) != null) {
            return g.page(r, permissions(d, it));
        }
        if ((v = r.match("DELETE", "drives/*/items/*/permissions/*")) != null) {
            String pid = v[2];
            if (pid.equals("owner")) {
                return error(403, "accessDenied", "the owner's permission can't be removed");
            }
            boolean gone = permissions(d, it).removeIf(p -> p.path("id").asText().equals(pid));
            return gone ? noContent() : notFound("permission " + pid);
        }
        if ((v = r.match("POST", "drives/*/items/*/invite")) != null) {
            JsonNode body = r.json();
            // Only the first role is used here, and the invitation's other fields, such as
            // sendInvitation, requireSignIn and message, are ignored, while Graph applies them.
            String role = body.path("roles").path(0).asText("read");
            List<ObjectNode> added = new ArrayList<>();
            for (JsonNode rec : body.path("recipients")) {
                Optional<String> who = recipient(rec);
                if (who.isEmpty()) {
                    return error(400, "invalidRequest", "unknown recipient " + rec);
                }
                added.add(grant(who.get() + "=" + role));
            }
            permissions(d, it).addAll(added);
            return json(200, o("value", JSON.valueToTree(added)));
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static List<Path> children(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().toList();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static long modified(Path p) {
        try {
            return Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() : 0;
        } catch (IOException ex) {
            return 0;
        }
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    static String slug(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }

    static String mimeType(String name) {
        String t = java.net.URLConnection.guessContentTypeFromName(name);
        return t != null ? t : "application/octet-stream";
    }
}
