/*
 * STAND-IN for Google Workspace (not part of this project: a host program it does not rebuild).
 * The Drive v3 calls the agent makes (files list with its q forms, get, media download, export of
 * Google Docs, Sheets and Slides as Office files, permissions create and delete, listLabels and
 * modifyLabels, changes and their start page token) and the Drive Labels v2 list, answered from
 * the Workspace's data, as the token's subject sees it.
 */
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.google.GoogleStandIn.ApiError;
import standin.google.GoogleStandIn.Call;
import standin.google.GoogleStandIn.Out;
import standin.google.Workspace.DFile;
import standin.google.Workspace.Label;
import standin.google.Workspace.LabelField;
import standin.google.Workspace.Perm;
import standin.google.Workspace.Principal;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Routes Drive v3 and Drive Labels v2 calls to handlers that read and change the Workspace and
 * answer with Gson JSON. Unlike Drive, it ignores any fields parameter and returns the full file
 * resource every time. Its page tokens are plain numbers rather than opaque strings: for files, an
 * offset into the matching list, and for changes, a 1-based index into the change log.
 */
class DriveApi {

    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    /** One clause of a files.list q, and what may follow it. */
    private static final Pattern CLAUSE = Pattern.compile("\\s*(?:(trashed)\\s*=\\s*(true|false)"
            + "|(['\"])(.*?)\\3\\s+in\\s+(owners|parents)"
            + "|(modifiedTime|createdTime)\\s*(<=|>=|<|>|=)\\s*'([^']*)')\\s*(and\\b|$)", Pattern.CASE_INSENSITIVE);

    private final GoogleStandIn g;
    private final Workspace ws;

    DriveApi(GoogleStandIn g) {
        this.g = g;
        this.ws = g.ws;
    }

    Out handle(Call c) throws ApiError, IOException {
        // drive/v3/{files|changes}/...
        boolean write = !c.method.equals("GET");
        // Writes need the drive scope, and reads need drive or drive.readonly. Drive also accepts
        // narrower scopes, such as drive.file, for many of these calls, and those are refused
        // here.
        if (write) {
            c.need("drive");
        } else {
            c.need("drive", "drive.readonly");
        }
        String coll = c.seg(2);
        if (coll.equals("changes")) {
            return c.seg(3).equals("startPageToken") ? startPageToken() : changes(c);
        }
        if (!coll.equals("files")) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        if (c.path.size() == 3) {
            return list(c);
        }
        DFile f = file(c.who, c.seg(3));
        return switch (c.seg(4) + " " + c.method) {
            case " GET" -> "media".equals(c.q.get("alt")) ? media(f) : Out.json(fileJson(f, c.who));
            case "export GET" -> export(f, c.q.get("mimeType"));
            case "permissions POST" -> createPermission(c, f);
            case "permissions DELETE" -> deletePermission(c, f, c.seg(5));
            case "listLabels GET" -> listLabels(f);
            case "modifyLabels POST" -> modifyLabels(c, f);
            default -> throw new ApiError(404, "notFound", "Not Found");
        };
    }

    private DFile file(Principal who, String id) throws ApiError {
        DFile f = id.equals("root") ? ws.files.get(Workspace.hash(who.email + "/").substring(0, 28)) : ws.files.get(id);
        if (f == null || !ws.canRead(who, f)) {
            throw new ApiError(404, "notFound", "File not found: " + id + ".");
        }
        return f;
    }

    // ---------------------------------------------------------------- files

    private Out list(Call c) throws ApiError {
        Predicate<DFile> match = query(c.q.getOrDefault("q", ""));
        List<DFile> all = ws.files.values().stream().filter(f -> f.parent != null && ws.listed(c.who, f) && match.test(f)).toList();
        int size = Math.min(Integer.parseInt(c.q.getOrDefault("pageSize", "100")), 1000);
        int from = Integer.parseInt(c.q.getOrDefault("pageToken", "0"));
        JsonArray a = new JsonArray();
        all.stream().skip(from).limit(size).forEach(f -> a.add(fileJson(f, c.who)));
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#fileList");
        o.addProperty("incompleteSearch", false);
        if (from + size < all.size()) {
            o.addProperty("nextPageToken", String.valueOf(from + size));
        }
        o.add("files", a);
        return Out.json(o);
    }

    /** The q forms: trashed = bool, 'x' in owners|parents, modifiedTime|createdTime op 'time', joined by and. */
    static Predicate<DFile> query(String q) throws ApiError {
        // Only these clause forms are understood, joined by and. Drive's or, not, parentheses,
        // name contains, mimeType and other query terms give 400 Invalid Value here.
        Predicate<DFile> all = f -> true;
        Matcher m = CLAUSE.matcher(q);
        int at = 0;
        while (at < q.length()) {
            if (!m.find(at) || m.start() != at || (m.group(9).isEmpty() && m.end() < q.length())) {
                throw new ApiError(400, "invalid", "Invalid Value");
            }
            Predicate<DFile> p;
            if (m.group(1) != null) {
                boolean t = Boolean.parseBoolean(m.group(2));
                p = f -> f.trashed == t;
            } else if (m.group(3) != null) {
                String v = m.group(4);
                p = m.group(5).equalsIgnoreCase("owners") ? f -> f.owner.email.equalsIgnoreCase(v) : f -> v.equals(f.parent);
            } else {
                String v = m.group(8);
                Instant t = v.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? OffsetDateTime.parse(v).toInstant() : LocalDateTime.parse(v).toInstant(ZoneOffset.UTC);
                boolean created = m.group(6).equalsIgnoreCase("createdTime");
                String op = m.group(7);
                p = f -> {
                    int cmp = (created ? f.created : f.modified).compareTo(t);
                    return switch (op) {
                        case "<" -> cmp < 0;
                        case ">" -> cmp > 0;
                        case "<=" -> cmp <= 0;
                        case ">=" -> cmp >= 0;
                        default -> cmp == 0;
                    };
                };
            }
            all = all.and(p);
            at = m.end();
        }
        return all;
    }

    JsonObject fileJson(DFile f, Principal who) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", f.id);
        o.addProperty("name", f.name);
        o.addProperty("mimeType", f.mimeType);
        if (f.parent != null) {
            JsonArray p = new JsonArray();
            p.add(f.parent);
            o.add("parents", p);
        }
        o.addProperty("createdTime", GoogleStandIn.RFC3339.format(f.created));
        o.addProperty("modifiedTime", GoogleStandIn.RFC3339.format(f.modified));
        o.addProperty("version", String.valueOf(f.version));
        if (f.md5 != null) {
            o.addProperty("md5Checksum", f.md5);
        }
        if (!f.folder() && !f.nativeDoc()) {
            o.addProperty("size", String.valueOf(f.size));
        }
        JsonArray owners = new JsonArray();
        owners.add(user(f.owner, who));
        o.add("owners", owners);
        // This always names the owner, whereas Drive names whoever last changed the file.
        o.add("lastModifyingUser", user(f.owner, who));
        if (ws.canWrite(who, f)) {
            JsonArray perms = new JsonArray();
            f.perms.forEach(p -> perms.add(permJson(p)));
            o.add("permissions", perms);
        }
        o.addProperty("trashed", f.trashed);
        // This just copies trashed. In Drive, explicitlyTrashed is false for a file that is
        // trashed only because its folder was.
        o.addProperty("explicitlyTrashed", f.trashed);
        o.addProperty("shared", f.perms.size() > 1);
        o.addProperty("ownedByMe", f.owner == who);
        o.addProperty("webViewLink", g.root() + "drive/file/" + f.id + "/view");
        return o;
    }

    private JsonObject user(Principal p, Principal who) {
        JsonObject u = new JsonObject();
        u.addProperty("kind", "drive#user");
        u.addProperty("displayName", p.fullName);
        u.addProperty("emailAddress", p.email);
        u.addProperty("permissionId", p.id);
        u.addProperty("me", p == who);
        return u;
    }

    private JsonObject permJson(Perm p) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#permission");
        o.addProperty("id", p.id);
        o.addProperty("type", p.type);
        o.addProperty("role", p.role);
        switch (p.type) {
            case "anyone" -> {
                o.addProperty("displayName", "Anyone with the link");
                o.addProperty("allowFileDiscovery", false);
            }
            case "domain" -> {
                o.addProperty("domain", p.address);
                o.addProperty("displayName", p.address);
                o.addProperty("allowFileDiscovery", false);
            }
            default -> {
                o.addProperty("emailAddress", p.address);
                o.addProperty("displayName", ws.principal(p.address).map(x -> x.fullName).orElse(p.address));
            }
        }
        return o;
    }

    private Out media(DFile f) throws ApiError, IOException {
        if (f.folder() || f.nativeDoc()) {
            throw new ApiError(403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
        }
        return new Out(200, f.mimeType, Files.readAllBytes(present(f).disk));
    }

    /** The file, while its content is still in the data folder; once removed there it is not found. */
    private static DFile present(DFile f) throws ApiError {
        if (!Files.exists(f.disk)) {
            throw new ApiError(404, "notFound", "File not found: " + f.id + ".");
        }
        return f;
    }

    /** Google Docs, Sheets and Slides (text files here) exported as docx, xlsx or pptx. */
    private Out export(DFile f, String type) throws ApiError, IOException {
        if (!f.nativeDoc()) {
            throw new ApiError(403, "fileNotExportable", "Export only supports Docs Editors files.");
        }
        String text = Files.readString(present(f).disk);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each Docs Editors kind exports to one Office type only: docx, xlsx or pptx. Drive also
        // exports to types such as PDF and plain text, which give 400 badRequest here.
        switch (f.mimeType.substring(f.mimeType.lastIndexOf('.') + 1) + " " + type) {
            case "document " + DOCX -> {
                try (XWPFDocument d = new XWPFDocument()) {
                    text.lines().forEach(l -> d.createParagraph().createRun().setText(l));
                    d.write(out);
                }
            }
            case "spreadsheet " + XLSX -> {
                try (XSSFWorkbook w = new XSSFWorkbook()) {
                    Sheet s = w.createSheet("Sheet1");
                    List<String> rows = text.lines().toList();
                    for (int r = 0; r < rows.size(); r++) {
                        Row row = s.createRow(r);
                        String[] cells = rows.get(r).split(",");
                        for (int i = 0; i < cells.length; i++) {
                            row.createCell(i).setCellValue(cells[i].trim());
                        }
                    }
                    w.write(out);
                }
            }
            case "presentation " + PPTX -> {
                try (XMLSlideShow ss = new XMLSlideShow()) {
                    for (String slide : text.split("\\n\\s*\\n")) {
                        var box = ss.createSlide().createTextBox();
                        box.setAnchor(new Rectangle(40, 40, 640, 400));
                        box.setText(slide.trim());
                    }
                    ss.write(out);
                }
            }
            default -> throw new ApiError(400, "badRequest", "The requested conversion is not supported.");
        }
        return new Out(200, type, out.toByteArray());
    }

    // ---------------------------------------------------------------- permissions

    private Out createPermission(Call c, DFile f) throws ApiError {
        if (!ws.canWrite(c.who, f)) {
            throw new ApiError(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
        }
        JsonObject b = c.json();
        String type = GoogleStandIn.str(b, "type"), role = GoogleStandIn.str(b, "role");
        String address = "domain".equals(type) ? GoogleStandIn.str(b, "domain") : GoogleStandIn.str(b, "emailAddress");
        // Roles are limited to reader, commenter and writer, while Drive also accepts owner,
        // organizer and fileOrganizer. No notification email is sent, unlike Drive's default for
        // user and group shares.
        if (type == null || !List.of("user", "group", "domain", "anyone").contains(type)
                || role == null || !List.of("reader", "commenter", "writer").contains(role)
                || (address == null && !type.equals("anyone"))) {
            throw new ApiError(400, "invalid", "Invalid permission: " + b);
        }
        Perm p = new Perm(type, role, address);
        ws.addPerm(f, p);
        ws.changed(f);
        System.out.println("drive: " + c.who.email + " shared " + f.name + " with " + type + " " + (address == null ? "" : address + " ") + "as " + role);
        return Out.json(permJson(p));
    }

    private Out deletePermission(Call c, DFile f, String id) throws ApiError {
        if (!ws.canWrite(c.who, f)) {
            throw new ApiError(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
        }
        Perm p = f.perms.stream().filter(x -> x.id.equals(id)).findFirst()
                .orElseThrow(() -> new ApiError(404, "notFound", "Permission not found: " + id + "."));
        if (p.role.equals("owner")) {
            throw new ApiError(403, "cannotRemoveOwner", "The owner of a file cannot be removed.");
        }
        f.perms.remove(p);
        ws.changed(f);
        System.out.println("drive: " + c.who.email + " removed " + p.type + " " + (p.address == null ? "" : p.address + " ") + p.role + " from " + f.name);
        return new Out(204, "application/json", new byte[0]);
    }

    // ---------------------------------------------------------------- labels

    private Out listLabels(DFile f) {
        JsonArray a = new JsonArray();
        f.labels.forEach((id, fields) -> a.add(labelJson(id, fields)));
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#labelList");
        o.add("labels", a);
        return Out.json(o);
    }

    private JsonObject labelJson(String id, Map<String, List<String>> fields) {
        JsonObject o = new JsonObject(), fo = new JsonObject();
        o.addProperty("kind", "drive#label");
        o.addProperty("id", id);
        // This is fixed at 1, whereas Drive reports the revision of the label as applied.
        o.addProperty("revisionId", "1");
        fields.forEach((fid, vals) -> {
            LabelField def = ws.labels.get(id).fields.get(fid);
            String key = valueKey(def.type);
            JsonObject v = new JsonObject();
            v.addProperty("kind", "drive#labelField");
            v.addProperty("id", fid);
            v.addProperty("valueType", key);
            JsonArray va = new JsonArray();
            for (String s : vals) {
                if (def.type.equals("USER")) {
                    Principal p = ws.principal(s).orElse(null);
                    JsonObject u = new JsonObject();
                    u.addProperty("kind", "drive#user");
                    u.addProperty("emailAddress", s);
                    u.addProperty("displayName", p == null ? s : p.fullName);
                    va.add(u);
                } else {
                    va.add(s);
                }
            }
            v.add(key, va);
            fo.add(fid, v);
        });
        o.add("fields", fo);
        return o;
    }

    private static String valueKey(String type) {
        return switch (type) {
            case "DATE" -> "dateString";
            case "INTEGER" -> "integer";
            case "SELECTION" -> "selection";
            case "USER" -> "user";
            default -> "text";
        };
    }

    private Out modifyLabels(Call c, DFile f) throws ApiError {
        if (!ws.canWrite(c.who, f)) {
            throw new ApiError(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
        }
        JsonArray mods = c.json().getAsJsonArray("labelModifications");
        Map<String, Map<String, List<String>>> next = new LinkedHashMap<>();
        f.labels.forEach((k, v) -> next.put(k, new LinkedHashMap<>(v)));
        JsonArray modified = new JsonArray();
        for (JsonElement me : mods == null ? new JsonArray() : mods) {
            JsonObject m = me.getAsJsonObject();
            Label def = ws.labels.get(GoogleStandIn.str(m, "labelId"));
            if (def == null) {
                throw new ApiError(400, "invalidLabel", "Invalid label ID: " + GoogleStandIn.str(m, "labelId"));
            }
            if (m.has("removeLabel") && m.get("removeLabel").getAsBoolean()) {
                next.remove(def.id);
                continue;
            }
            Map<String, List<String>> values = next.computeIfAbsent(def.id, k -> new LinkedHashMap<>());
            for (JsonElement fe : m.has("fieldModifications") ? m.getAsJsonArray("fieldModifications") : new JsonArray()) {
                JsonObject fm = fe.getAsJsonObject();
                LabelField fd = def.fields.get(GoogleStandIn.str(fm, "fieldId"));
                if (fd == null) {
                    throw new ApiError(400, "invalidField", "Invalid field ID: " + GoogleStandIn.str(fm, "fieldId"));
                }
                String set = "set" + switch (fd.type) {
                    case "DATE" -> "Date";
                    case "INTEGER" -> "Integer";
                    case "SELECTION" -> "Selection";
                    case "USER" -> "User";
                    default -> "Text";
                } + "Values";
                if (fm.has(set)) {
                    List<String> vals = new ArrayList<>();
                    fm.getAsJsonArray(set).forEach(v -> vals.add(v.getAsString()));
                    for (String v : vals) {
                        if (fd.type.equals("SELECTION") && !fd.choices.containsKey(v)) {
                            throw new ApiError(400, "invalidValue", "Invalid choice " + v + " for field " + fd.id);
                        }
                    }
                    values.put(fd.id, vals);
                } else if (fm.has("unsetValues") && fm.get("unsetValues").getAsBoolean()) {
                    values.remove(fd.id);
                }
            }
            modified.add(labelJson(def.id, values));
        }
        f.labels.clear();
        f.labels.putAll(next);
        ws.changed(f);
        System.out.println("drive: " + c.who.email + " labels of " + f.name + " now " + f.labels);
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#modifyLabelsResponse");
        o.add("modifiedLabels", modified);
        return Out.json(o);
    }

    /** Drive Labels v2: labels.list (with useAdminAccess only for an admin). */
    Out labelsList(Call c) throws ApiError {
        c.need("drive.labels", "drive.admin.labels", "drive.labels.readonly", "drive.admin.labels.readonly");
        if (!c.seg(1).equals("labels") || c.path.size() > 2) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        if ("true".equals(c.q.get("useAdminAccess")) && !c.who.admin) {
            throw new ApiError(403, "forbidden", "The user is not an administrator.");
        }
        boolean full = "LABEL_VIEW_FULL".equals(c.q.get("view"));
        JsonArray a = new JsonArray();
        for (Label l : ws.labels.values()) {
            JsonObject o = new JsonObject(), props = new JsonObject(), life = new JsonObject();
            o.addProperty("id", l.id);
            o.addProperty("name", "labels/" + l.id);
            // Every label is reported with ADMIN type and PUBLISHED state, and all labels come in
            // one page with no nextPageToken. Drive's labels.list pages its results with pageSize
            // and pageToken.
            o.addProperty("labelType", "ADMIN");
            props.addProperty("title", l.title);
            props.addProperty("description", l.description);
            o.add("properties", props);
            life.addProperty("state", "PUBLISHED");
            o.add("lifecycle", life);
            if (full) {
                JsonArray fields = new JsonArray();
                for (LabelField fd : l.fields.values()) {
                    JsonObject fo = new JsonObject(), fp = new JsonObject(), opt = new JsonObject();
                    fo.addProperty("id", fd.id);
                    fo.addProperty("queryKey", "labels/" + l.id + "." + fd.id);
                    fp.addProperty("displayName", fd.name);
                    fo.add("properties", fp);
                    if (fd.type.equals("SELECTION")) {
                        JsonArray choices = new JsonArray();
                        fd.choices.forEach((id, name) -> {
                            JsonObject ch = new JsonObject(), cp = new JsonObject();
                            ch.addProperty("id", id);
                            cp.addProperty("displayName", name);
                            cp.addProperty("description", name);
                            ch.add("properties", cp);
                            choices.add(ch);
                        });
                        opt.add("choices", choices);
                    }
                    fo.add(fd.type.toLowerCase() + "Options", opt);
                    fields.add(fo);
                }
                o.add("fields", fields);
            }
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("labels", a);
        return Out.json(o);
    }

    // ---------------------------------------------------------------- changes

    private Out startPageToken() {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#startPageToken");
        o.addProperty("startPageToken", String.valueOf(ws.changes.size() + 1));
        return Out.json(o);
    }

    private Out changes(Call c) throws ApiError {
        long from;
        try {
            from = Long.parseLong(c.q.getOrDefault("pageToken", ""));
        } catch (NumberFormatException ex) {
            throw new ApiError(400, "invalid", "Invalid Value");
        }
        int size = Math.min(Integer.parseInt(c.q.getOrDefault("pageSize", "100")), 1000);
        JsonArray a = new JsonArray();
        long at = Math.max(from, 1);
        for (; at <= ws.changes.size() && a.size() < size; at++) {
            Workspace.Change ch = ws.changes.get((int) at - 1);
            DFile f = ws.files.get(ch.fileId());
            if (ws.listed(c.who, f)) {
                JsonObject o = new JsonObject(), fo = new JsonObject();
                o.addProperty("kind", "drive#change");
                o.addProperty("changeType", "file");
                o.addProperty("time", GoogleStandIn.RFC3339.format(ch.time()));
                // This is always false. A change to a file the caller cannot list is skipped
                // entirely, whereas Drive reports a file that has left the user's view as a change
                // with removed set to true.
                o.addProperty("removed", false);
                o.addProperty("fileId", f.id);
                fo.addProperty("kind", "drive#file");
                fo.addProperty("id", f.id);
                fo.addProperty("name", f.name);
                fo.addProperty("mimeType", f.mimeType);
                o.add("file", fo);
                a.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#changeList");
        o.addProperty(at <= ws.changes.size() ? "nextPageToken" : "newStartPageToken", String.valueOf(at));
        o.add("changes", a);
        return Out.json(o);
    }

    /** One line for the console: id, owner, path, version, sharing and labels. */
    String describe(DFile f) {
        String path = ws.root.resolve(f.owner.name).resolve("drive").relativize(f.disk).toString();
        return f.id + " " + f.owner.email + " " + path + (f.trashed ? " (trashed)" : "") + " v" + f.version
                + " shared: " + f.perms.stream().filter(p -> !p.role.equals("owner"))
                        .map(p -> p.type + (p.address == null ? "" : ":" + p.address) + "/" + p.role).collect(Collectors.joining(","))
                + (f.labels.isEmpty() ? "" : " labels: " + f.labels);
    }
}
