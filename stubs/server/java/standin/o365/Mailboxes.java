/*
 * STAND-IN of Microsoft Graph (beta), its Outlook mail and calendar part; not part of this project
 * (see GraphStandIn). Mail folders are folders of .eml files, calendars folders of .ics files;
 * categories and sent mail are kept while it runs.
 */
package standin.o365;

import static standin.o365.GraphStandIn.JSON;
import static standin.o365.GraphStandIn.error;
import static standin.o365.GraphStandIn.json;
import static standin.o365.GraphStandIn.notFound;
import static standin.o365.GraphStandIn.o;

import standin.o365.GraphStandIn.Reply;
import standin.o365.GraphStandIn.Req;
import standin.o365.Tracker.Item;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.mail.Address;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Layout: users/&lt;id&gt;/mail/&lt;folder&gt;/*.eml is a mailbox; users/&lt;id&gt;/calendar/*.ics and
 * groups/&lt;id&gt;/calendar/*.ics are calendars, one event a file, its attachments the files of the
 * folder named like it. A message's msip_labels header is its sensitivity label.
 */
final class Mailboxes {

    static final String LABELS_PROPERTY = "String {00020386-0000-0000-C000-000000000046} Name msip_labels";
    private final GraphStandIn g;
    private final Tracker tracker;
    /** Categories set on messages and events by the calls, by id; before that their file's. */
    private final Map<String, List<String>> categories = new HashMap<>();
    /** Each user's master category list. */
    private final Map<String, List<ObjectNode>> masterCategories = new HashMap<>();
    /** What sendMail was given, in order. */
    final List<String> sent = new ArrayList<>();

    Mailboxes(GraphStandIn g, Tracker tracker) {
        this.g = g;
        this.tracker = tracker;
    }

    // ---------------------------------------------------------------- mail

    private Path mailRoot(String user) {
        return g.data.resolve("users").resolve(user).resolve("mail");
    }

    /** The user's mail folders by id. */
    private Map<String, Path> folders(String user) {
        Map<String, Path> m = new LinkedHashMap<>();
        try (var s = Files.isDirectory(mailRoot(user)) ? Files.list(mailRoot(user)).sorted() : java.util.stream.Stream.<Path>empty()) {
            s.filter(Files::isDirectory).forEach(p -> m.put("mf-" + Drives.slug(p.getFileName().toString()), p));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return m;
    }

    private List<Item> messages(String user, String folderId, Path folder) {
        return tracker.files("mail/" + user + "/" + folderId, folder, rel -> "msg" + Tracker.hash(user + "/" + folderId + "/" + rel)).stream()
                .filter(it -> it.path.endsWith(".eml")).toList();
    }

    private ObjectNode folderJson(String user, String id, Path p) {
        // unreadItemCount and childFolderCount are fixed at 0 in this stub, whereas Microsoft
        // Graph reports the folder's real unread and child folder counts.
        return o("id", id, "displayName", p.getFileName().toString(), "parentFolderId", "mf-root-" + user, "childFolderCount", 0,
                "totalItemCount", messages(user, id, p).size(), "unreadItemCount", 0);
    }

    private static MimeMessage parse(Path eml) throws IOException, MessagingException {
        try (InputStream in = Files.newInputStream(eml)) {
            return new MimeMessage(Session.getDefaultInstance(new Properties()), in);
        }
    }

    private static ObjectNode address(Address a) {
        InternetAddress ia = (InternetAddress) a;
        return o("emailAddress", o("name", ia.getPersonal() != null ? ia.getPersonal() : ia.getAddress(), "address", ia.getAddress()));
    }

    private static ArrayNode addresses(Address[] as) {
        ArrayNode n = JSON.createArrayNode();
        if (as != null) {
            for (Address a : as) {
                n.add(address(a));
            }
        }
        return n;
    }

    /** The body (the first html part, else the first text part) and the attachments of a message or part. */
    private static void walk(Part p, ObjectNode body, List<Part> attachments) throws IOException, MessagingException {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                walk(mp.getBodyPart(i), body, attachments);
            }
        } else if (p.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            attachments.add(p);
        } else if (p.isMimeType("text/html") && !"html".equals(body.path("contentType").asText())) {
            body.put("contentType", "html").put("content", (String) p.getContent());
        } else if (p.isMimeType("text/plain") && !body.has("content")) {
            body.put("contentType", "text").put("content", (String) p.getContent());
        }
    }

    private ObjectNode messageJson(Req r, String user, Item it) throws IOException, MessagingException {
        MimeMessage m = parse(it.file());
        ObjectNode body = JSON.createObjectNode();
        List<Part> attachments = new ArrayList<>();
        walk(m, body, attachments);
        if (!body.has("content")) {
            body.put("contentType", "text").put("content", "");
        }
        // without a Date header, as a draft, the message has no sent time
        String sent = m.getSentDate() != null ? Drives.iso(m.getSentDate().getTime()) : null;
        String folderId = "mf-" + Drives.slug(it.root.getFileName().toString());
        // isRead is always false and flag is always notFlagged here, while Graph returns each
        // message's stored read and flag state. receivedDateTime is taken from the file's modified
        // time rather than the time the message arrived.
        ObjectNode n = o("id", it.id, "internetMessageId", m.getMessageID(), "subject", m.getSubject() == null ? "" : m.getSubject(),
                "sentDateTime", sent, "receivedDateTime", Drives.iso(it.modified), "createdDateTime", sent != null ? sent : Drives.iso(it.modified),
                "lastModifiedDateTime", Drives.iso(it.modified), "parentFolderId", folderId, "hasAttachments", !attachments.isEmpty(),
                "isRead", false, "flag", o("flagStatus", "notFlagged"), "body", body,
                "webLink", g.base + "/" + g.data.relativize(it.file()), "toRecipients", addresses(m.getRecipients(RecipientType.TO)),
                "ccRecipients", addresses(m.getRecipients(RecipientType.CC)), "bccRecipients", addresses(m.getRecipients(RecipientType.BCC)),
                "categories", JSON.valueToTree(categories(it.id, m.getHeader("Keywords", ","))));
        if (m.getFrom() != null) {
            n.set("from", address(m.getFrom()[0]));
            n.set("sender", address(m.getFrom()[0]));
        }
        String label = m.getHeader("msip_labels", null);
        if (r.expands("singleValueExtendedProperties") && label != null) {
            n.putArray("singleValueExtendedProperties").add(o("id", LABELS_PROPERTY, "value", label));
        }
        return n;
    }

    private List<ObjectNode> attachmentsJson(Path eml) throws IOException, MessagingException {
        List<Part> attachments = new ArrayList<>();
        walk(parse(eml), JSON.createObjectNode(), attachments);
        List<ObjectNode> l = new ArrayList<>();
        for (Part p : attachments) {
            byte[] b = p.getInputStream().readAllBytes();
            l.add(fileAttachment("att" + Tracker.hash(eml + "/" + l.size()), p.getFileName(), p.getContentType().replaceAll(";.*", ""), b));
        }
        return l;
    }

    static ObjectNode fileAttachment(String id, String name, String type, byte[] b) {
        // isInline is always false in this stub, even for an inline part, unlike Graph, which
        // marks inline attachments true.
        return o("@odata.type", "#microsoft.graph.fileAttachment", "id", id, "name", name, "contentType", type, "size", b.length,
                "isInline", false, "contentBytes", Base64.getEncoder().encodeToString(b));
    }

    private List<String> categories(String id, String fromFile) {
        return categories.computeIfAbsent(id, k -> {
            List<String> l = new ArrayList<>();
            if (fromFile != null) {
                for (String c : fromFile.split(",")) {
                    if (!c.isBlank()) {
                        l.add(c.trim());
                    }
                }
            }
            return l;
        });
    }

    /** A message of the user, found in any of their folders. */
    private Optional<Item> message(String user, String id) {
        folders(user).forEach((fid, p) -> messages(user, fid, p));
        Item it = tracker.byId(id);
        return it == null || it.deleted || !it.root.startsWith(mailRoot(user)) ? Optional.empty() : Optional.of(it);
    }

    // ---------------------------------------------------------------- calendars

    private Path calendarFolder(String kind, String id) {
        return g.data.resolve(kind).resolve(id).resolve("calendar");
    }

    private List<Item> events(String kind, String id) {
        return tracker.files("cal/" + kind + "/" + id, calendarFolder(kind, id), rel -> "ev" + Tracker.hash(kind + "/" + id + "/" + rel)).stream()
                .filter(it -> it.path.endsWith(".ics")).toList();
    }

    private Optional<Item> event(String kind, String owner, String id) {
        return events(kind, owner).stream().filter(it -> it.id.equals(id)).findFirst();
    }

    /** The properties of an .ics file's event, each as name, parameters and value, its lines unfolded. */
    private static List<String[]> icsProperties(Path ics) throws IOException {
        List<String[]> l = new ArrayList<>();
        String text = Files.readString(ics, StandardCharsets.UTF_8).replace("\r\n", "\n").replaceAll("\n[ \t]", "");
        boolean inEvent = false;
        for (String line : text.split("\n")) {
            inEvent = line.equals("BEGIN:VEVENT") || inEvent && !line.equals("END:VEVENT");
            int colon = line.indexOf(':');
            if (inEvent && colon > 0) {
                String head = line.substring(0, colon);
                int semi = head.indexOf(';');
                l.add(new String[]{semi < 0 ? head : head.substring(0, semi), semi < 0 ? "" : head.substring(semi + 1),
                    line.substring(colon + 1).replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";")});
            }
        }
        return l;
    }

    private static String param(String params, String name) {
        for (String p : params.split(";")) {
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    /** An .ics date-time as Graph gives it: local time with seven decimals, and its zone. */
    private static ObjectNode dateTime(String params, String value) {
        String tz = param(params, "TZID");
        LocalDateTime t = value.length() == 8 ? LocalDateTime.parse(value + "T000000", DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                : LocalDateTime.parse(value.replace("Z", ""), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
        return o("dateTime", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + ".0000000", "timeZone", tz != null ? tz : "UTC");
    }

    private static ObjectNode person(String params, String value) {
        String mail = value.replaceFirst("(?i)^mailto:", "");
        String cn = param(params, "CN");
        return o("address", mail, "name", cn != null ? cn : mail);
    }

    private ObjectNode eventJson(Item it) throws IOException {
        // isCancelled is always false here and no STATUS property is read, whereas Graph sets it
        // true for a cancelled event.
        ObjectNode n = o("id", it.id, "uid", it.id, "subject", "", "createdDateTime", Drives.iso(it.created), "lastModifiedDateTime",
                Drives.iso(it.modified), "webLink", g.base + "/" + g.data.relativize(it.file()), "isCancelled", false);
        ArrayNode attendees = n.putArray("attendees");
        String cats = null;
        n.set("body", o("contentType", "text", "content", ""));
        for (String[] p : icsProperties(it.file())) {
            switch (p[0]) {
                case "UID" -> n.put("uid", p[2]);
                case "SUMMARY" -> n.put("subject", p[2]);
                case "DESCRIPTION" -> n.set("body", o("contentType", "text", "content", p[2]));
                case "DTSTART" -> n.set("start", dateTime(p[1], p[2]));
                case "DTEND" -> n.set("end", dateTime(p[1], p[2]));
                case "ORGANIZER" -> n.set("organizer", o("emailAddress", person(p[1], p[2])));
                case "ATTENDEE" -> attendees.add(o("emailAddress", person(p[1], p[2]), "type",
                        "OPT-PARTICIPANT".equals(param(p[1], "ROLE")) ? "optional" : "required"));
                case "CATEGORIES" -> cats = p[2];
                default -> {
                }
            }
        }
        if (!n.has("end") && n.has("start")) {
            n.set("end", n.get("start"));
        }
        n.put("hasAttachments", !eventAttachments(it).isEmpty());
        n.set("categories", JSON.valueToTree(categories(it.id, cats)));
        return n;
    }

    /** The files of the folder named like the event's file. */
    private List<Item> eventAttachments(Item ev) {
        Path folder = ev.file().resolveSibling(ev.name().replaceFirst("\\.ics$", ""));
        return tracker.files("evatt/" + ev.id, folder, rel -> "att" + Tracker.hash(ev.id + "/" + rel));
    }

    private static ObjectNode calendarJson(String id, String name, JsonNode owner) {
        // canEdit is fixed at true, while Graph reports whether the caller can actually write to
        // the calendar.
        return o("id", id, "name", name, "canEdit", true, "owner", o("name", owner.path("displayName").asText(), "address", owner.path("mail").asText()));
    }

    // ---------------------------------------------------------------- the calls

    Reply route(Req r) throws IOException, MessagingException {
        String kind = r.seg().get(0);
        if (r.seg().size() < 3 || !kind.equals("users") && !kind.equals("groups")) {
            return null;
        }
        String owner = r.seg().get(1);
        Optional<JsonNode> who = kind.equals("users") ? g.user(owner) : g.group(owner);
        if (who.isEmpty()) {
            return null;
        }
        owner = who.get().path("id").asText();
        String[] v;
        if (kind.equals("users")) {
            Reply mail = mail(r, owner, who.get());
            if (mail != null) {
                return mail;
            }
        }
        String calName = kind.equals("users") ? "Calendar" : who.get().path("displayName").asText() + " Calendar";
        ObjectNode cal = calendarJson("cal-" + owner, calName, who.get());
        if ((v = r.match("GET", "users/*/calendarGroups")) != null) {
            return g.page(r, List.of(o("id", "cg-" + owner, "name", "My Calendars", "classId", "0006f0b7-0000-0000-c000-000000000046")));
        }
        if ((v = r.match("GET", "users/*/calendarGroups/*/calendars")) != null) {
            return v[1].equals("cg-" + owner) ? g.page(r, List.of(cal)) : notFound("calendar group " + v[1]);
        }
        if (r.match("GET", kind + "/*/calendar") != null) {
            return json(200, cal);
        }
        if (r.match("GET", "users/*/calendars/*/events") != null && r.seg().get(3).equals(cal.path("id").asText())
                || r.match("GET", "groups/*/calendar/events") != null) {
            List<ObjectNode> l = new ArrayList<>();
            for (Item it : events(kind, owner)) {
                l.add(eventJson(it));
            }
            return g.page(r, l);
        }
        if (r.match("GET", kind + "/*/calendarView/delta()") != null) {
            long since = Long.parseLong(r.query().getOrDefault("token", "0"));
            List<ObjectNode> l = new ArrayList<>();
            for (Item it : events(kind, owner)) {
                if (it.seq > since) {
                    l.add(eventJson(it));
                }
            }
            return g.delta(r, l, tracker.seq());
        }
        if (r.seg().size() >= 4 && r.seg().get(2).equals("events")) {
            Optional<Item> ev = event(kind, owner, r.seg().get(3));
            if (ev.isEmpty()) {
                return notFound("event " + r.seg().get(3));
            }
            if (r.match("GET", kind + "/*/events/*") != null) {
                return json(200, eventJson(ev.get()));
            }
            if (r.match("GET", kind + "/*/events/*/attachments") != null) {
                List<ObjectNode> l = new ArrayList<>();
                for (Item a : eventAttachments(ev.get())) {
                    l.add(fileAttachment(a.id, a.name(), Drives.mimeType(a.name()), Files.readAllBytes(a.file())));
                }
                return g.page(r, l);
            }
            if (r.match("PATCH", kind + "/*/events/*") != null) {
                // Only the patch's categories are applied; any other property in the body, such as
                // subject or body, is ignored, unlike Graph, which updates each writable property
                // sent.
                setCategories(ev.get().id, r.json());
                return json(200, eventJson(ev.get()));
            }
        }
        return null;
    }

    private Reply mail(Req r, String user, JsonNode who) throws IOException, MessagingException {
        String[] v;
        Map<String, Path> folders = folders(user);
        if (r.match("GET", "users/*/mailFolders") != null) {
            List<ObjectNode> l = new ArrayList<>();
            folders.forEach((id, p) -> l.add(folderJson(user, id, p)));
            return g.page(r, l);
        }
        if (r.match("GET", "users/*/mailFolders/delta()") != null) {
            long since = Long.parseLong(r.query().getOrDefault("token", "0"));
            List<ObjectNode> l = new ArrayList<>();
            for (Item f : tracker.scan("mailfolders/" + user, mailRoot(user), false, rel -> "mf-" + Drives.slug(rel)).values()) {
                if (f.seq > since && !f.path.isEmpty() && f.folder) {
                    l.add(f.deleted ? o("id", f.id, "@removed", o("reason", "deleted")) : folderJson(user, f.id, f.file()));
                }
            }
            return g.delta(r, l, tracker.seq());
        }
        if ((v = r.match("GET", "users/*/mailFolders/*")) != null) {
            return folders.containsKey(v[1]) ? json(200, folderJson(user, v[1], folders.get(v[1]))) : notFound("mail folder " + v[1]);
        }
        if (r.seg().size() >= 5 && r.seg().get(2).equals("mailFolders") && r.seg().get(4).equals("messages")) {
            String fid = r.seg().get(3);
            if (!folders.containsKey(fid)) {
                return notFound("mail folder " + fid);
            }
            List<Item> items = messages(user, fid, folders.get(fid));
            if (r.match("GET", "users/*/mailFolders/*/messages") != null) {
                List<ObjectNode> l = new ArrayList<>();
                for (Item it : items) {
                    ObjectNode n = messageJson(r, user, it);
                    if (GraphStandIn.filtered(n, r.query().get("$filter"))) {
                        l.add(n);
                    }
                }
                return g.page(r, l);
            }
            if (r.match("GET", "users/*/mailFolders/*/messages/delta()") != null) {
                long since = Long.parseLong(r.query().getOrDefault("token", "0"));
                List<ObjectNode> l = new ArrayList<>();
                for (Item it : items) {
                    ObjectNode n = messageJson(r, user, it);
                    // Once the token is above 0, $filter is no longer applied in this stub,
                    // whereas Graph's delta link keeps the first round's filter for the later
                    // rounds.
                    if (it.seq > since && (since > 0 || GraphStandIn.filtered(n, r.query().get("$filter")))) {
                        l.add(n);
                    }
                }
                return g.delta(r, l, tracker.seq());
            }
            if ((v = r.match("GET", "users/*/mailFolders/*/messages/*")) != null) {
                String mid = v[2];
                Optional<Item> it = items.stream().filter(i -> i.id.equals(mid)).findFirst();
                return it.isPresent() ? json(200, messageJson(r, user, it.get())) : notFound("message " + mid);
            }
        }
        if (r.seg().size() >= 4 && r.seg().get(2).equals("messages")) {
            Optional<Item> it = message(user, r.seg().get(3));
            if (it.isEmpty()) {
                return notFound("message " + r.seg().get(3));
            }
            if (r.match("GET", "users/*/messages/*/attachments") != null) {
                return g.page(r, attachmentsJson(it.get().file()));
            }
            if (r.match("PATCH", "users/*/messages/*") != null) {
                // As with events, only categories are taken from the patch; Graph would also
                // change other writable fields such as isRead.
                setCategories(it.get().id, r.json());
                return json(200, messageJson(r, user, it.get()));
            }
        }
        if (r.match("GET", "users/*/outlook/masterCategories") != null) {
            return g.page(r, masterCategories.computeIfAbsent(user, k -> new ArrayList<>()));
        }
        if (r.match("POST", "users/*/outlook/masterCategories") != null) {
            JsonNode c = r.json();
            List<ObjectNode> l = masterCategories.computeIfAbsent(user, k -> new ArrayList<>());
            if (l.stream().anyMatch(x -> x.path("displayName").asText().equals(c.path("displayName").asText()))) {
                return error(409, "ErrorDuplicateCategoryName", "a category named " + c.path("displayName").asText() + " exists");
            }
            ObjectNode made = o("id", "cat-" + Drives.slug(c.path("displayName").asText()), "displayName", c.path("displayName").asText(),
                    "color", c.path("color").asText("none"));
            l.add(made);
            g.out.println("category made for " + user + ": " + made);
            return json(201, made);
        }
        if (r.match("POST", "users/*/sendMail") != null) {
            JsonNode body = r.json();
            // the client names the action's parameters in Pascal case, which the service accepts as well
            JsonNode m = body.has("message") ? body.path("message") : body.path("Message");
            StringBuilder to = new StringBuilder();
            m.path("toRecipients").forEach(x -> to.append(to.isEmpty() ? "" : ", ").append(x.path("emailAddress").path("address").asText()));
            String mail = "sendMail by " + who.path("mail").asText() + ": From " + m.path("from").path("emailAddress").path("address").asText()
                    + " To " + to + " Subject " + m.path("subject").asText() + " (" + m.path("importance").asText() + ")\n"
                    + m.path("body").path("content").asText();
            // The message is only recorded in sent and printed, never delivered or saved, unlike
            // Graph's sendMail, which sends it and by default keeps a copy in Sent Items.
            sent.add(mail);
            g.out.println(mail);
            return new Reply(202, new byte[0], "text/plain");
        }
        return null;
    }

    private void setCategories(String id, JsonNode patch) {
        List<String> l = new ArrayList<>();
        patch.path("categories").forEach(c -> l.add(c.asText()));
        categories.put(id, l);
        g.out.println("categories of " + id + ": " + l);
    }

    /** The console's view: a user's master categories and the categorised messages and events. */
    void printCategories(String user) {
        g.out.println("  master: " + masterCategories.getOrDefault(user, List.of()));
        categories.forEach((id, l) -> {
            Item it = tracker.byId(id);
            if (!l.isEmpty() && it != null && it.file().startsWith(g.data.resolve("users").resolve(user))) {
                g.out.println("  " + g.data.relativize(it.file()) + ": " + l);
            }
        });
    }
}
