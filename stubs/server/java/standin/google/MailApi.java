/*
 * STAND-IN for Google Workspace (not part of this project: a host program it does not rebuild).
 * The Gmail v1 calls the agent makes (messages list with its q, get raw or full, modify, send,
 * labels list, get and create, history list) and the Calendar v3 calls (events list, with its
 * time range or sync token, and get; attachments are Drive files), answered from each user's or
 * group's mailbox folder of .eml files and calendar folder of .ics events:
 *   <name>/mail/*.eml        a message each (labelled SENT when <name> sent it, else INBOX and UNREAD);
 *                            a changed file changes the message, a removed one deletes it
 *   <name>/calendar/*.ics    an event each (its first VEVENT); ATTACH:<name>/<path in that drive>
 *                            attaches a Drive file; a removed file cancels the event
 * Messages the agent sends are delivered to the sender's mailbox and to those of its recipients in
 * the domain, and printed.
 */
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import jakarta.mail.Address;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import standin.google.GoogleStandIn.ApiError;
import standin.google.GoogleStandIn.Call;
import standin.google.GoogleStandIn.Out;
import standin.google.Workspace.DFile;
import standin.google.Workspace.Principal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.security.SecureRandom;

class MailApi {

    static final class Msg {
        String id, subject, from;
        Path disk;
        long stamp, history;
        byte[] raw;
        Instant internal;
        final Set<String> labels = new LinkedHashSet<>();
    }

    record Hist(long id, String type, String msgId, List<String> labels) {
    }

    /** A mailbox: its messages, user labels (id to name) and history. */
    static final class Box {
        final Map<String, Msg> msgs = new LinkedHashMap<>();
        final Map<String, String> labels = new LinkedHashMap<>();
        final List<Hist> history = new ArrayList<>();
    }

    static final class Event {
        String id, uid, summary, description, organizer, start, end;
        Path disk;
        long stamp, seq;
        Instant created, updated;
        boolean cancelled;
        final List<String[]> attendees = new ArrayList<>();
        final List<String> attach = new ArrayList<>();
    }

    static final class Cal {
        final Map<String, Event> events = new LinkedHashMap<>();
        long seq;
    }

    static final List<String> SYSTEM = List.of("INBOX", "SENT", "DRAFT", "SPAM", "TRASH", "UNREAD", "STARRED", "IMPORTANT");
    private final GoogleStandIn g;
    private final Workspace ws;
    private final Map<Principal, Box> boxes = new LinkedHashMap<>();
    private final Map<Principal, Cal> cals = new LinkedHashMap<>();
    /** Every message sent through the API, for the console. */
    final List<Msg> sent = new ArrayList<>();
    private long historyIds = 1000;
    private boolean loaded;

    MailApi(GoogleStandIn g) throws IOException {
        this.g = g;
        this.ws = g.ws;
        scan();
        loaded = true;
    }

    // ---------------------------------------------------------------- the folders

    void scan() throws IOException {
        for (Principal p : ws.principals.values()) {
            Box b = boxes.computeIfAbsent(p, k -> new Box());
            Set<String> seen = new TreeSet<>();
            for (Path f : files(ws.root.resolve(p.name).resolve("mail"), "*.eml")) {
                String id = Workspace.hash(p.email + "/mail/" + f.getFileName()).substring(0, 16);
                seen.add(id);
                long stamp = Files.getLastModifiedTime(f).toMillis() * 31 + Files.size(f);
                Msg m = b.msgs.get(id);
                if (m != null && m.stamp == stamp) {
                    continue;
                }
                boolean fresh = m == null;
                if (fresh) {
                    m = new Msg();
                    m.id = id;
                    m.disk = f;
                }
                m.stamp = stamp;
                read(m, Files.readAllBytes(f));
                if (fresh) {
                    m.labels.addAll(p.email.equalsIgnoreCase(m.from) ? List.of("SENT") : List.of("INBOX", "UNREAD"));
                    deliver(b, m);
                }
                if (loaded) {
                    System.out.println("gmail: " + (fresh ? "added " : "changed ") + p.email + " " + f.getFileName() + " (" + id + ")");
                }
            }
            for (Msg m : List.copyOf(b.msgs.values())) {
                if (m.disk != null && !seen.contains(m.id)) {
                    b.msgs.remove(m.id);
                    b.history.add(new Hist(++historyIds, "messageDeleted", m.id, List.copyOf(m.labels)));
                    System.out.println("gmail: deleted " + p.email + " " + m.disk.getFileName() + " (" + m.id + ")");
                }
            }
            Cal c = cals.computeIfAbsent(p, k -> new Cal());
            seen.clear();
            for (Path f : files(ws.root.resolve(p.name).resolve("calendar"), "*.ics")) {
                String id = Workspace.hash(p.email + "/calendar/" + f.getFileName()).substring(0, 26);
                seen.add(id);
                long stamp = Files.getLastModifiedTime(f).toMillis() * 31 + Files.size(f);
                Event e = c.events.get(id);
                if (e != null && e.stamp == stamp && !e.cancelled) {
                    continue;
                }
                boolean fresh = e == null;
                if (fresh) {
                    e = new Event();
                    e.id = id;
                    e.disk = f;
                    e.created = Files.getLastModifiedTime(f).toInstant();
                    c.events.put(id, e);
                }
                e.stamp = stamp;
                e.cancelled = false;
                e.updated = Files.getLastModifiedTime(f).toInstant();
                ics(e, Files.readAllLines(f));
                e.seq = ++c.seq;
                if (loaded) {
                    System.out.println("calendar: " + (fresh ? "added " : "changed ") + p.email + " " + f.getFileName() + " (" + id + ")");
                }
            }
            for (Event e : c.events.values()) {
                if (!e.cancelled && !seen.contains(e.id)) {
                    e.cancelled = true;
                    e.updated = Instant.now();
                    e.seq = ++c.seq;
                    System.out.println("calendar: cancelled " + p.email + " " + e.disk.getFileName() + " (" + e.id + ")");
                }
            }
        }
    }

    private static List<Path> files(Path dir, String glob) throws IOException {
        List<Path> l = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, glob)) {
                ds.forEach(l::add);
            }
        }
        l.sort(null);
        return l;
    }

    private static void read(Msg m, byte[] raw) throws IOException {
        try {
            MimeMessage mm = new MimeMessage(null, new ByteArrayInputStream(raw));
            m.raw = raw;
            m.subject = mm.getSubject();
            Address[] from = mm.getFrom();
            m.from = from == null || from.length == 0 ? null : ((InternetAddress) from[0]).getAddress();
            m.internal = mm.getSentDate() != null ? mm.getSentDate().toInstant() : m.internal != null ? m.internal : Instant.now();
        } catch (jakarta.mail.MessagingException ex) {
            throw new IOException(ex);
        }
    }

    private void deliver(Box b, Msg m) {
        m.history = ++historyIds;
        b.msgs.put(m.id, m);
        b.history.add(new Hist(m.history, "messageAdded", m.id, List.copyOf(m.labels)));
    }

    /** The first VEVENT of an .ics file: its text properties, times, attendees and attachments. */
    private static void ics(Event e, List<String> lines) {
        List<String> un = new ArrayList<>();
        for (String l : lines) {
            if ((l.startsWith(" ") || l.startsWith("\t")) && !un.isEmpty()) {
                un.set(un.size() - 1, un.get(un.size() - 1) + l.substring(1));
            } else {
                un.add(l);
            }
        }
        e.attendees.clear();
        e.attach.clear();
        e.description = "";
        boolean in = false;
        for (String l : un) {
            if (l.equals("BEGIN:VEVENT")) {
                in = true;
            } else if (l.equals("END:VEVENT")) {
                return;
            } else if (in && l.contains(":")) {
                String head = l.substring(0, l.indexOf(':')), value = l.substring(l.indexOf(':') + 1);
                String name = head.split(";")[0].toUpperCase();
                String text = value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
                switch (name) {
                    case "UID" -> e.uid = value;
                    case "SUMMARY" -> e.summary = text;
                    case "DESCRIPTION" -> e.description = text;
                    case "DTSTART" -> e.start = value;
                    case "DTEND" -> e.end = value;
                    case "ORGANIZER" -> e.organizer = value.replaceFirst("(?i)^mailto:", "");
                    case "ATTENDEE" -> e.attendees.add(new String[]{value.replaceFirst("(?i)^mailto:", ""),
                        String.valueOf(head.toUpperCase().contains("ROLE=OPT-PARTICIPANT"))});
                    case "ATTACH" -> e.attach.add(value);
                    default -> {
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- requests

    Out handle(Call c) throws ApiError {
        return c.seg(0).equals("gmail") ? gmail(c) : calendar(c);
    }

    private Out gmail(Call c) throws ApiError {
        // gmail/v1/users/{userId}/{messages|labels|history}/...
        String user = c.seg(3);
        if (!user.equals("me") && !user.equalsIgnoreCase(c.who.email) && !user.equals(c.who.id)) {
            throw new ApiError(403, "forbidden", "Delegation denied for " + c.who.email);
        }
        Box b = boxes.get(c.who);
        String what = c.seg(4) + (c.path.size() > 5 ? "/" + (c.seg(5).equals("send") ? "send" : "id") : "")
                + (c.path.size() > 6 ? "/" + c.seg(6) : "") + " " + c.method;
        if (what.equals("messages/send POST")) {
            c.need("gmail.send", "gmail.modify", "gmail.compose");
            return send(c);
        }
        if (c.method.equals("GET")) {
            c.need("gmail.readonly", "gmail.modify");
        } else {
            c.need("gmail.modify", "gmail.labels");
        }
        return switch (what) {
            case "messages GET" -> list(c, b);
            case "messages/id GET" -> Out.json(msgJson(b, msg(b, c.seg(5)), c.q.getOrDefault("format", "full")));
            case "messages/id/modify POST" -> modify(c, b, msg(b, c.seg(5)));
            case "labels GET" -> {
                JsonArray a = new JsonArray();
                for (String id : labelIds(b)) {
                    a.add(labelJson(b, id, false));
                }
                JsonObject o = new JsonObject();
                o.add("labels", a);
                yield Out.json(o);
            }
            case "labels/id GET" -> {
                if (!labelIds(b).contains(c.seg(5))) {
                    throw new ApiError(404, "notFound", "Requested entity was not found.");
                }
                yield Out.json(labelJson(b, c.seg(5), true));
            }
            case "labels POST" -> createLabel(c, b);
            case "history GET" -> history(c, b);
            default -> throw new ApiError(404, "notFound", "Not Found");
        };
    }

    private static Msg msg(Box b, String id) throws ApiError {
        Msg m = b.msgs.get(id);
        if (m == null) {
            throw new ApiError(404, "notFound", "Requested entity was not found.");
        }
        return m;
    }

    private static List<String> labelIds(Box b) {
        List<String> l = new ArrayList<>(SYSTEM);
        l.addAll(b.labels.keySet());
        return l;
    }

    private JsonObject labelJson(Box b, String id, boolean counts) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", b.labels.getOrDefault(id, id));
        o.addProperty("type", b.labels.containsKey(id) ? "user" : "system");
        o.addProperty("messageListVisibility", "show");
        o.addProperty("labelListVisibility", "labelShow");
        if (counts) {
            long total = b.msgs.values().stream().filter(m -> m.labels.contains(id)).count();
            o.addProperty("messagesTotal", total);
            o.addProperty("messagesUnread", b.msgs.values().stream().filter(m -> m.labels.contains(id) && m.labels.contains("UNREAD")).count());
            o.addProperty("threadsTotal", total);
        }
        return o;
    }

    /** messages.list: newest first; q takes after:, before: (yyyy/MM/dd) and words of the message. */
    private Out list(Call c, Box b) throws ApiError {
        Instant after = Instant.MIN, before = Instant.MAX;
        List<String> words = new ArrayList<>();
        for (String t : c.q.getOrDefault("q", "").trim().split("\\s+")) {
            try {
                if (t.startsWith("after:")) {
                    after = LocalDate.parse(t.substring(6), DateTimeFormatter.ofPattern("yyyy/MM/dd")).atStartOfDay().toInstant(ZoneOffset.UTC);
                } else if (t.startsWith("before:")) {
                    before = LocalDate.parse(t.substring(7), DateTimeFormatter.ofPattern("yyyy/MM/dd")).atStartOfDay().toInstant(ZoneOffset.UTC);
                } else if (!t.isEmpty()) {
                    words.add(t.toLowerCase());
                }
            } catch (RuntimeException ex) {
                throw new ApiError(400, "invalidArgument", "Invalid query: " + t);
            }
        }
        Instant a = after, z = before;
        List<Msg> all = b.msgs.values().stream()
                .filter(m -> m.internal.isAfter(a) && m.internal.isBefore(z) && !m.labels.contains("SPAM") && !m.labels.contains("TRASH"))
                .filter(m -> words.stream().allMatch(w -> new String(m.raw, StandardCharsets.UTF_8).toLowerCase().contains(w)))
                .sorted(Comparator.comparing((Msg m) -> m.internal).reversed()).toList();
        int size = Integer.parseInt(c.q.getOrDefault("maxResults", "100"));
        int from = Integer.parseInt(c.q.getOrDefault("pageToken", "0"));
        JsonArray arr = new JsonArray();
        all.stream().skip(from).limit(size).forEach(m -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id);
            o.addProperty("threadId", m.id);
            arr.add(o);
        });
        JsonObject o = new JsonObject();
        if (!arr.isEmpty()) {
            o.add("messages", arr);
        }
        if (from + size < all.size()) {
            o.addProperty("nextPageToken", String.valueOf(from + size));
        }
        o.addProperty("resultSizeEstimate", all.size());
        return Out.json(o);
    }

    private JsonObject msgJson(Box b, Msg m, String format) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("threadId", m.id);
        JsonArray l = new JsonArray();
        m.labels.forEach(l::add);
        o.add("labelIds", l);
        o.addProperty("historyId", String.valueOf(m.history));
        o.addProperty("internalDate", String.valueOf(m.internal.toEpochMilli()));
        o.addProperty("sizeEstimate", m.raw.length);
        o.addProperty("snippet", m.subject == null ? "" : m.subject);
        if (format.equals("raw")) {
            o.addProperty("raw", Base64.getUrlEncoder().withoutPadding().encodeToString(m.raw));
        } else if (!format.equals("minimal")) {
            JsonObject payload = new JsonObject();
            JsonArray headers = new JsonArray();
            for (String[] h : new String[][]{{"From", m.from}, {"Subject", m.subject}}) {
                JsonObject ho = new JsonObject();
                ho.addProperty("name", h[0]);
                ho.addProperty("value", h[1]);
                headers.add(ho);
            }
            payload.add("headers", headers);
            o.add("payload", payload);
        }
        return o;
    }

    private Out modify(Call c, Box b, Msg m) throws ApiError {
        JsonObject body = c.json();
        List<String> add = strings(body, "addLabelIds"), remove = strings(body, "removeLabelIds");
        for (String id : add) {
            if (!labelIds(b).contains(id)) {
                throw new ApiError(400, "invalidArgument", "Invalid label: " + id);
            }
        }
        m.labels.addAll(add);
        m.labels.removeAll(remove);
        m.history = ++historyIds;
        if (!add.isEmpty()) {
            b.history.add(new Hist(m.history, "labelAdded", m.id, add));
        }
        if (!remove.isEmpty()) {
            b.history.add(new Hist(m.history, "labelRemoved", m.id, remove));
        }
        System.out.println("gmail: " + c.who.email + " labels of '" + m.subject + "' now " + names(b, m.labels));
        return Out.json(msgJson(b, m, "minimal"));
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> l = new ArrayList<>();
        if (o.has(key)) {
            o.getAsJsonArray(key).forEach(x -> l.add(x.getAsString()));
        }
        return l;
    }

    private static List<String> names(Box b, Collection<String> ids) {
        return ids.stream().map(id -> b.labels.getOrDefault(id, id)).toList();
    }

    private Out createLabel(Call c, Box b) throws ApiError {
        String name = GoogleStandIn.str(c.json(), "name");
        if (name == null || name.isBlank()) {
            throw new ApiError(400, "invalidArgument", "Invalid label name");
        }
        if (b.labels.containsValue(name) || SYSTEM.contains(name.toUpperCase())) {
            throw new ApiError(409, "alreadyExists", "Label name exists or conflicts");
        }
        String id = "Label_" + (b.labels.size() + 1);
        b.labels.put(id, name);
        System.out.println("gmail: " + c.who.email + " created label " + name + " (" + id + ")");
        return Out.json(labelJson(b, id, true));
    }

    private Out history(Call c, Box b) throws ApiError {
        long start;
        try {
            start = Long.parseLong(c.q.get("startHistoryId"));
        } catch (RuntimeException ex) {
            throw new ApiError(400, "invalidArgument", "Invalid startHistoryId");
        }
        String types = c.q.getOrDefault("historyTypes", "");
        JsonArray arr = new JsonArray();
        for (Hist h : b.history) {
            if (h.id() <= start || (!types.isEmpty() && !List.of(types.split(",")).contains(h.type()))) {
                continue;
            }
            JsonObject rec = new JsonObject(), mo = new JsonObject(), entry = new JsonObject();
            rec.addProperty("id", String.valueOf(h.id()));
            mo.addProperty("id", h.msgId());
            mo.addProperty("threadId", h.msgId());
            JsonArray ms = new JsonArray();
            ms.add(mo);
            rec.add("messages", ms);
            JsonObject withLabels = mo.deepCopy();
            JsonArray l = new JsonArray();
            h.labels().forEach(l::add);
            withLabels.add("labelIds", l);
            entry.add("message", withLabels);
            if (h.type().startsWith("label")) {
                entry.add("labelIds", l);
            }
            JsonArray es = new JsonArray();
            es.add(entry);
            rec.add(h.type().equals("messageAdded") ? "messagesAdded" : h.type().equals("messageDeleted") ? "messagesDeleted"
                    : h.type().equals("labelAdded") ? "labelsAdded" : "labelsRemoved", es);
            arr.add(rec);
        }
        JsonObject o = new JsonObject();
        if (!arr.isEmpty()) {
            o.add("history", arr);
        }
        o.addProperty("historyId", String.valueOf(historyIds));
        return Out.json(o);
    }

    /** messages.send: the sender's copy (SENT), and one in each recipient's mailbox in the domain. */
    private Out send(Call c) throws ApiError {
        String raw = GoogleStandIn.str(c.json(), "raw");
        try {
            MimeMessage mm = new MimeMessage(null, new ByteArrayInputStream(Base64.getUrlDecoder().decode(raw == null ? "" : raw)));
            if (mm.getFrom() == null || mm.getFrom().length == 0 || ((InternetAddress) mm.getFrom()[0]).getAddress() == null
                    || ((InternetAddress) mm.getFrom()[0]).getAddress().isEmpty()) {
                mm.setFrom(new InternetAddress(c.who.email, c.who.fullName));
            }
            mm.setSentDate(new java.util.Date());
            mm.saveChanges();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            mm.writeTo(bytes);
            Msg mine = null;
            List<String> to = new ArrayList<>();
            for (RecipientType t : List.of(RecipientType.TO, RecipientType.CC, RecipientType.BCC)) {
                for (Address a : mm.getRecipients(t) == null ? new Address[0] : mm.getRecipients(t)) {
                    to.add(t + " " + ((InternetAddress) a).getAddress());
                }
            }
            List<Principal> targets = new ArrayList<>(List.of(c.who));
            for (String t : to) {
                ws.principal(t.substring(t.indexOf(' ') + 1)).filter(p -> !targets.contains(p)).ifPresent(targets::add);
            }
            for (Principal p : targets) {
                Msg m = new Msg();
                m.id = HexFormat.of().formatHex(new SecureRandom().generateSeed(8));
                read(m, bytes.toByteArray());
                if (p == c.who) {
                    m.labels.add("SENT");
                }
                if (p != c.who || to.stream().anyMatch(t -> t.endsWith(" " + c.who.email))) {
                    m.labels.addAll(List.of("INBOX", "UNREAD"));
                }
                deliver(boxes.get(p), m);
                mine = mine == null ? m : mine;
            }
            sent.add(mine);
            System.out.println("gmail: " + c.who.email + " sent '" + mm.getSubject() + "' " + to + ":\n" + text(mine));
            return Out.json(msgJson(boxes.get(c.who), mine, "minimal"));
        } catch (jakarta.mail.MessagingException | IOException | IllegalArgumentException ex) {
            throw new ApiError(400, "invalidArgument", "Invalid raw message: " + ex.getMessage());
        }
    }

    /** The message's text as it reads, tags of an HTML body left out. */
    static String text(Msg m) {
        try {
            Object content = new MimeMessage(null, new ByteArrayInputStream(m.raw)).getContent();
            return String.valueOf(content instanceof String s ? s : content).replaceAll("<[^>]*>", " ").replaceAll("[ \\t]+", " ")
                    .replaceAll("\\s*\\n\\s*", "\n").trim();
        } catch (Exception ex) {
            return "(" + ex.getMessage() + ")";
        }
    }

    // ---------------------------------------------------------------- Calendar

    private Out calendar(Call c) throws ApiError {
        // calendar/v3/calendars/{calendarId}/events[/{eventId}]
        c.need("calendar.readonly", "calendar", "calendar.events", "calendar.events.readonly");
        String cal = c.seg(3);
        if (!c.seg(2).equals("calendars") || !c.seg(4).equals("events") || !c.method.equals("GET")) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        if (!cal.equals("primary") && !cal.equalsIgnoreCase(c.who.email)) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        Cal k = cals.get(c.who);
        if (c.path.size() > 5) {
            Event e = k.events.get(c.seg(5));
            if (e == null) {
                throw new ApiError(404, "notFound", "Not Found");
            }
            return Out.json(eventJson(c.who, e));
        }
        long since = -1;
        if (c.q.containsKey("syncToken")) {
            if (c.q.containsKey("timeMin") || c.q.containsKey("timeMax")) {
                throw new ApiError(400, "invalid", "Sync token cannot be used with timeMin or timeMax.");
            }
            try {
                since = Long.parseLong(c.q.get("syncToken").replaceFirst("^sync-", ""));
            } catch (NumberFormatException ex) {
                throw new ApiError(410, "fullSyncRequired", "Sync token is no longer valid, a full sync is required.");
            }
        }
        Instant min = c.q.containsKey("timeMin") ? rfc(c.q.get("timeMin")) : Instant.MIN;
        Instant max = c.q.containsKey("timeMax") ? rfc(c.q.get("timeMax")) : Instant.MAX;
        long s = since;
        List<Event> all = k.events.values().stream()
                .filter(e -> s >= 0 ? e.seq > s : !e.cancelled && time(e.end, e.start).isAfter(min) && time(e.start, null).isBefore(max))
                .sorted(Comparator.comparing((Event e) -> e.seq)).toList();
        int size = Integer.parseInt(c.q.getOrDefault("maxResults", "250"));
        int from = Integer.parseInt(c.q.getOrDefault("pageToken", "0"));
        JsonArray items = new JsonArray();
        all.stream().skip(from).limit(size).forEach(e -> items.add(eventJson(c.who, e)));
        JsonObject o = new JsonObject();
        o.addProperty("kind", "calendar#events");
        o.addProperty("summary", c.who.email);
        o.add("items", items);
        o.addProperty(from + size < all.size() ? "nextPageToken" : "nextSyncToken", from + size < all.size() ? String.valueOf(from + size) : "sync-" + k.seq);
        return Out.json(o);
    }

    private static Instant rfc(String s) throws ApiError {
        try {
            return java.time.OffsetDateTime.parse(s).toInstant();
        } catch (RuntimeException ex) {
            throw new ApiError(400, "invalid", "Bad Request: " + s);
        }
    }

    /** An .ics time (UTC with Z, floating taken as UTC, or a date); the fallback when absent. */
    private static Instant time(String v, String fallback) {
        String t = v != null ? v : fallback;
        if (t == null) {
            return Instant.EPOCH;
        }
        if (t.length() == 8) {
            return LocalDate.parse(t, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay().toInstant(ZoneOffset.UTC);
        }
        return LocalDateTime.parse(t.replace("Z", ""), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).toInstant(ZoneOffset.UTC);
    }

    private static JsonObject when(String v, String fallback) {
        JsonObject o = new JsonObject();
        String t = v != null ? v : fallback;
        if (t != null && t.length() == 8) {
            o.addProperty("date", LocalDate.parse(t, DateTimeFormatter.BASIC_ISO_DATE).toString());
        } else {
            o.addProperty("dateTime", GoogleStandIn.RFC3339.format(time(t, null)));
            o.addProperty("timeZone", "UTC");
        }
        return o;
    }

    private JsonObject eventJson(Principal who, Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "calendar#event");
        o.addProperty("id", e.id);
        o.addProperty("status", e.cancelled ? "cancelled" : "confirmed");
        o.addProperty("htmlLink", g.root() + "calendar/event?eid=" + e.id);
        o.addProperty("created", GoogleStandIn.RFC3339.format(e.created));
        o.addProperty("updated", GoogleStandIn.RFC3339.format(e.updated));
        if (e.summary != null) {
            o.addProperty("summary", e.summary);
        }
        o.addProperty("description", e.description);
        JsonObject creator = new JsonObject();
        creator.addProperty("email", e.organizer != null ? e.organizer : who.email);
        o.add("creator", creator);
        o.add("organizer", creator);
        o.add("start", when(e.start, null));
        o.add("end", when(e.end, e.start));
        o.addProperty("iCalUID", e.uid != null ? e.uid : e.id + "@google.com");
        JsonArray att = new JsonArray();
        for (String[] a : e.attendees) {
            JsonObject ao = new JsonObject();
            ao.addProperty("email", a[0]);
            ws.principal(a[0]).ifPresent(p -> ao.addProperty("displayName", p.fullName));
            ao.addProperty("optional", Boolean.parseBoolean(a[1]));
            ao.addProperty("responseStatus", "needsAction");
            att.add(ao);
        }
        if (!att.isEmpty()) {
            o.add("attendees", att);
        }
        JsonArray files = new JsonArray();
        for (String a : e.attach) {
            String[] np = a.split("/", 2);
            DFile f = np.length < 2 ? null : ws.files.get(Workspace.hash(np[0] + "@" + ws.domain + "/" + np[1]).substring(0, 28));
            if (f != null) {
                JsonObject fo = new JsonObject();
                fo.addProperty("fileId", f.id);
                fo.addProperty("fileUrl", g.root() + "drive/file/" + f.id + "/view");
                fo.addProperty("title", f.name);
                fo.addProperty("mimeType", f.mimeType);
                files.add(fo);
            }
        }
        if (!files.isEmpty()) {
            o.add("attachments", files);
        }
        return o;
    }

    // ---------------------------------------------------------------- console

    void console(String verb, String arg) {
        switch (verb) {
            case "mail" -> boxes.forEach((p, b) -> {
                if (arg == null || p.name.equals(arg)) {
                    b.msgs.values().forEach(m -> System.out.println(p.email + " " + m.id + " " + names(b, m.labels) + " " + m.subject));
                }
            });
            case "events" -> cals.forEach((p, k) -> {
                if (arg == null || p.name.equals(arg)) {
                    k.events.values().forEach(e -> System.out.println(p.email + " " + e.id + (e.cancelled ? " (cancelled) " : " ")
                            + e.start + " " + e.summary + (e.attach.isEmpty() ? "" : " attached: " + e.attach)));
                }
            });
            case "sent" -> sent.forEach(m -> System.out.println(m.from + " '" + m.subject + "':\n" + text(m)));
            default -> System.out.println("unknown command; type 'help'");
        }
    }

    /** The mailbox of one user or group as the console shows it: id, label names, subject. */
    List<String> mailbox(String name) {
        List<String> l = new ArrayList<>();
        boxes.forEach((p, b) -> {
            if (p.name.equals(name)) {
                b.msgs.values().forEach(m -> l.add(m.id + " " + names(b, m.labels) + " " + m.subject));
            }
        });
        return l;
    }
}
