/*
 * STAND-IN for Google Workspace (not part of this project: a host program it does not rebuild).
 * The data of the stand-in workspace, loaded from a folder of plain files and rescanned every
 * second, so a file dropped in, changed or removed shows in the next answer and in the change feed:
 *   directory.txt          domain, service account, users, admins and groups (see stubs/google-data)
 *   labels.txt             the Drive labels and their fields
 *   <name>/drive/**        the Drive files of user or group <name>@<domain> (sub-folders are folders;
 *                          .gdoc, .gsheet and .gslides text files are Google Docs, Sheets and Slides)
 *   <name>/sharing.txt     who else a Drive file is shared with: "<path in drive> | <type> <role> [address]"
 * Actions of the agent (permissions, labels) change the data held here, never the files.
 */
package standin.google;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class Workspace {

    /** A user or group of the domain: both may be a token's subject and own Drive files. */
    public static final class Principal {
        final String name, email, fullName, id;
        final boolean group;
        boolean admin;
        final List<String> members = new ArrayList<>();

        Principal(String name, String domain, String fullName, boolean group) {
            this.name = name;
            this.email = name + "@" + domain;
            this.fullName = fullName;
            this.group = group;
            this.id = group ? "0" + hash(email).substring(0, 15) : new BigInteger(hash(email).substring(0, 16), 16).toString();
        }

        /** The user itself, or a group it belongs to, or the domain */
        boolean is(String address, Workspace ws) {
            if (address == null) {
                return false;
            }
            return address.equalsIgnoreCase(email) || address.equalsIgnoreCase(ws.domain)
                    || ws.principal(address).filter(g -> g.group && g.members.contains(name)).isPresent();
        }
    }

    public static final class Perm {
        String id, type, role, address;

        Perm(String type, String role, String address) {
            this.type = type;
            this.role = role;
            this.address = address;
        }
    }

    public static final class LabelField {
        String id, name, type;
        final Map<String, String> choices = new LinkedHashMap<>();
    }

    public static final class Label {
        String id, title, description;
        final Map<String, LabelField> fields = new LinkedHashMap<>();
    }

    public static final class DFile {
        String id, name, mimeType, parent, md5;
        Principal owner;
        Path disk;
        long version = 1, size, diskStamp;
        Instant created, modified;
        boolean trashed;
        final List<Perm> perms = new ArrayList<>();
        /** label id -> field id -> values */
        final Map<String, Map<String, List<String>>> labels = new LinkedHashMap<>();

        boolean folder() {
            return mimeType.equals(Workspace.FOLDER);
        }

        boolean nativeDoc() {
            return mimeType.startsWith("application/vnd.google-apps.") && !folder();
        }
    }

    public record Change(long seq, String fileId, Instant time) {
    }

    static final String FOLDER = "application/vnd.google-apps.folder";
    static final Map<String, String> NATIVE = Map.of(".gdoc", "application/vnd.google-apps.document",
            ".gsheet", "application/vnd.google-apps.spreadsheet", ".gslides", "application/vnd.google-apps.presentation");

    final Path root;
    String domain = "example.com";
    String serviceEmail = "scanner@standin.iam.gserviceaccount.com";
    final Map<String, Principal> principals = new LinkedHashMap<>();
    final Map<String, Label> labels = new LinkedHashMap<>();
    final Map<String, DFile> files = new LinkedHashMap<>();
    final List<Change> changes = new ArrayList<>();
    private boolean loaded;

    Workspace(Path root) throws IOException {
        this.root = root;
        for (String l : Files.readAllLines(root.resolve("directory.txt"))) {
            String[] w = l.trim().split("\\s+", 3);
            switch (l.isBlank() || l.startsWith("#") ? "" : w[0]) {
                case "domain" -> domain = w[1];
                case "service" -> serviceEmail = w[1];
                case "user" -> principals.put(w[1], new Principal(w[1], domain, w.length > 2 ? w[2] : w[1], false));
                case "admins" -> List.of(l.trim().split("\\s+")).stream().skip(1).forEach(a -> principals.get(a).admin = true);
                case "group" -> {
                    String[] nm = (w.length > 2 ? w[2] : w[1]).split(":", 2);
                    Principal g = new Principal(w[1], domain, nm[0].trim(), true);
                    if (nm.length > 1) {
                        g.members.addAll(List.of(nm[1].trim().split("\\s+")));
                    }
                    principals.put(w[1], g);
                }
                default -> {
                }
            }
        }
        Path lf = root.resolve("labels.txt");
        for (String l : Files.exists(lf) ? Files.readAllLines(lf) : List.<String>of()) {
            if (l.isBlank() || l.startsWith("#")) {
                continue;
            }
            // <id> | <title> | <description> | <field>[=<name>]:<TYPE>[:<choice>=<name>,...] ; ...
            String[] p = l.split("\\s*\\|\\s*");
            Label lb = new Label();
            lb.id = p[0].trim();
            lb.title = p[1];
            lb.description = p[2];
            for (String fd : p[3].split("\\s*;\\s*")) {
                String[] f = fd.split(":", 3);
                LabelField field = new LabelField();
                String[] idName = f[0].split("=", 2);
                field.id = idName[0];
                field.name = idName[idName.length - 1];
                field.type = f[1];
                if (f.length > 2) {
                    for (String c : f[2].split(",")) {
                        String[] cn = c.split("=", 2);
                        field.choices.put(cn[0], cn.length > 1 ? cn[1] : cn[0]);
                    }
                }
                lb.fields.put(field.id, field);
            }
            labels.put(lb.id, lb);
        }
        scan();
        loaded = true;
    }

    static String hash(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    Optional<Principal> principal(String key) {
        if (key == null) {
            return Optional.empty();
        }
        return principals.values().stream().filter(p -> p.email.equalsIgnoreCase(key) || p.id.equals(key)).findFirst();
    }

    void changed(DFile f) {
        f.version++;
        changes.add(new Change(changes.size() + 1, f.id, Instant.now()));
    }

    boolean canRead(Principal who, DFile f) {
        return f.owner == who || f.perms.stream().anyMatch(p -> p.type.equals("anyone") || who.is(p.address, this));
    }

    boolean canWrite(Principal who, DFile f) {
        return f.owner == who || f.perms.stream().anyMatch(p -> !p.role.equals("reader") && !p.role.equals("commenter")
                && (p.type.equals("anyone") || who.is(p.address, this)));
    }

    /** Listed for the subject: its own files and those shared with it by name. */
    boolean listed(Principal who, DFile f) {
        return f.owner == who || f.perms.stream().anyMatch(p -> (p.type.equals("user") || p.type.equals("group")) && who.is(p.address, this));
    }

    /** Brings the files in line with the folder: new, changed and removed Drive files. */
    synchronized void scan() throws IOException {
        for (Principal p : principals.values()) {
            Path drive = root.resolve(p.name).resolve("drive");
            DFile top = files.computeIfAbsent(hash(p.email + "/").substring(0, 28), id -> {
                DFile d = new DFile();
                d.id = id;
                d.name = "My Drive";
                d.mimeType = FOLDER;
                d.owner = p;
                // The My Drive root gets the epoch as both its created and modified time here,
                // where Google reports real times.
                d.created = d.modified = Instant.EPOCH;
                addPerm(d, new Perm("user", "owner", p.email));
                return d;
            });
            List<Path> seen = new ArrayList<>();
            if (Files.isDirectory(drive)) {
                try (Stream<Path> all = Files.walk(drive)) {
                    for (Path f : all.sorted().toList()) {
                        if (!f.equals(drive)) {
                            seen.add(f);
                            scanFile(p, drive, f, top);
                        }
                    }
                }
            }
            for (DFile f : files.values()) {
                if (f.owner == p && f.disk != null && !f.trashed && !seen.contains(f.disk)) {
                    f.trashed = true;
                    changed(f);
                }
            }
            Path sharing = root.resolve(p.name).resolve("sharing.txt");
            if (!loaded && Files.exists(sharing)) {
                for (String l : Files.readAllLines(sharing)) {
                    String[] s = l.split("\\s*\\|\\s*", 2);
                    if (l.isBlank() || l.startsWith("#") || s.length < 2) {
                        continue;
                    }
                    String[] t = s[1].trim().split("\\s+");
                    DFile f = files.get(hash(p.email + "/" + s[0].trim()).substring(0, 28));
                    if (f != null) {
                        addPerm(f, new Perm(t[0], t[1], t.length > 2 ? t[2] : t[0].equals("domain") ? domain : null));
                    }
                }
            }
        }
    }

    private void scanFile(Principal p, Path drive, Path f, DFile top) throws IOException {
        String rel = drive.relativize(f).toString().replace('\\', '/');
        String id = hash(p.email + "/" + rel).substring(0, 28);
        BasicFileAttributes a = Files.readAttributes(f, BasicFileAttributes.class);
        DFile d = files.get(id);
        boolean fresh = d == null || d.trashed;
        if (d == null) {
            d = new DFile();
            d.id = id;
            d.owner = p;
            d.disk = f;
            String n = f.getFileName().toString();
            int dot = n.lastIndexOf('.');
            String nat = dot > 0 ? NATIVE.get(n.substring(dot)) : null;
            d.name = nat != null ? n.substring(0, dot) : n;
            d.mimeType = a.isDirectory() ? FOLDER : nat != null ? nat : mimeOf(n);
            Path parent = f.getParent();
            d.parent = parent.equals(drive) ? top.id : hash(p.email + "/" + drive.relativize(parent).toString().replace('\\', '/')).substring(0, 28);
            Instant c = a.creationTime().toInstant(), m = a.lastModifiedTime().toInstant();
            d.created = c.isBefore(m) ? c : m;
            addPerm(d, new Perm("user", "owner", p.email));
            files.put(id, d);
        }
        long stamp = a.lastModifiedTime().toMillis() * 31 + a.size();
        if (!fresh && (stamp == d.diskStamp || d.folder())) {
            return;
        }
        d.trashed = false;
        d.diskStamp = stamp;
        d.modified = a.lastModifiedTime().toInstant();
        if (!d.folder()) {
            byte[] b = Files.readAllBytes(f);
            d.size = b.length;
            try {
                d.md5 = d.nativeDoc() ? null : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (loaded) {
            changed(d);
            System.out.println("drive: " + (fresh ? "added " : "changed ") + p.email + " " + rel + " (" + d.id + ")");
        }
    }

    void addPerm(DFile f, Perm p) {
        p.id = switch (p.type) {
            case "anyone" -> "anyoneWithLink";
            case "domain" -> hash("domain:" + p.address).substring(0, 20);
            default -> principal(p.address).map(x -> x.id).orElse(hash(String.valueOf(p.address)).substring(0, 20));
        };
        f.perms.removeIf(x -> x.id.equals(p.id));
        f.perms.add(p);
    }

    /**
     * Only the extensions listed here get a specific type, and any other file, such as a .gif,
     * becomes application/octet-stream, where Drive recognizes many more types.
     */
    static String mimeOf(String name) {
        String n = name.toLowerCase();
        String ext = n.substring(n.lastIndexOf('.') + 1);
        return switch (ext) {
            case "txt", "log" -> "text/plain";
            case "csv" -> "text/csv";
            case "html", "htm" -> "text/html";
            case "pdf" -> "application/pdf";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "zip" -> "application/zip";
            default -> "application/octet-stream";
        };
    }
}
