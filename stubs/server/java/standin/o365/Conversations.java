/*
 * STAND-IN of Microsoft Graph (beta), its Teams, chat and OneNote part; not part of this project
 * (see GraphStandIn). Channels and chats are folders of message files, notebooks folders of HTML
 * pages.
 */
package standin.o365;

import static standin.o365.GraphStandIn.bytes;
import static standin.o365.GraphStandIn.json;
import static standin.o365.GraphStandIn.notFound;
import static standin.o365.GraphStandIn.o;

import standin.o365.GraphStandIn.Reply;
import standin.o365.GraphStandIn.Req;
import standin.o365.Tracker.Item;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Layout: groups/&lt;id&gt;/team/&lt;channel&gt;/ holds a channel's messages, chats/&lt;name&gt;/ a chat's
 * (members.txt: its members' ids). A message is a file &lt;id&gt;-&lt;sender id&gt;.txt (or .html), the
 * replies to it the files of the folder &lt;id&gt;. users/&lt;id&gt;/notes/&lt;notebook&gt;/&lt;section&gt;/
 * (or a group's) holds OneNote pages as .html files and the files they embed with
 * &lt;object data="file"&gt;.
 */
final class Conversations {

    private static final Pattern MESSAGE = Pattern.compile("([^-/]+)-([^/.]+)\\.(txt|html)");
    private final GraphStandIn g;
    private final Tracker tracker;

    Conversations(GraphStandIn g, Tracker tracker) {
        this.g = g;
        this.tracker = tracker;
    }

    // ---------------------------------------------------------------- messages

    private ObjectNode messageJson(Item it, String replyTo) throws IOException {
        Matcher m = MESSAGE.matcher(it.name());
        m.matches();
        JsonNode from = g.user(m.group(2)).orElseThrow(() -> new IllegalStateException("no user " + m.group(2) + " for " + it.file()));
        // Both createdDateTime and lastModifiedDateTime come from the file's modification time
        // here, whereas Graph keeps a message's creation time apart from the time of its last
        // edit.
        ObjectNode n = o("id", m.group(1), "messageType", "message", "createdDateTime", Drives.iso(it.modified),
                "lastModifiedDateTime", Drives.iso(it.modified), "replyToId", replyTo, "webUrl", g.base + "/" + g.data.relativize(it.file()),
                "from", o("user", o("id", from.path("id").asText(), "displayName", from.path("displayName").asText(), "userIdentityType", "aadUser")),
                "body", o("contentType", m.group(3).equals("html") ? "html" : "text", "content", Files.readString(it.file(), StandardCharsets.UTF_8)));
        // The attachments array is always empty in this stub, while Graph lists a message's files,
        // cards and other attachments there.
        n.putArray("attachments");
        return n;
    }

    /** The messages of a folder (a channel, a chat or a message's replies), with their files' tracking. */
    private List<Item> messages(String key, Path folder) {
        return tracker.files(key, folder, rel -> key + "/" + rel).stream().filter(it -> MESSAGE.matcher(it.name()).matches()).toList();
    }

    private static String id(Item it) {
        return it.name().substring(0, it.name().indexOf('-'));
    }

    private Optional<Item> message(List<Item> l, String id) {
        return l.stream().filter(it -> id(it).equals(id)).findFirst();
    }

    private List<ObjectNode> all(List<Item> l, String replyTo) throws IOException {
        List<ObjectNode> out = new ArrayList<>();
        for (Item it : l) {
            out.add(messageJson(it, replyTo));
        }
        return out;
    }

    private static ObjectNode member(JsonNode u) {
        return o("@odata.type", "#microsoft.graph.aadUserConversationMember", "id", "mb-" + u.path("id").asText(), "userId", u.path("id").asText(),
                "displayName", u.path("displayName").asText(), "email", u.path("mail").asText());
    }

    private List<ObjectNode> members(Iterable<String> ids) {
        List<ObjectNode> l = new ArrayList<>();
        ids.forEach(id -> g.user(id).ifPresent(u -> l.add(member(u))));
        return l;
    }

    // ---------------------------------------------------------------- Teams

    private Path team(String group) {
        return g.data.resolve("groups").resolve(group).resolve("team");
    }

    private Map<String, Path> channels(String group) {
        Map<String, Path> m = new java.util.LinkedHashMap<>();
        for (Item it : tracker.scan("channels/" + group, team(group), false, rel -> "ch-" + Drives.slug(rel)).values()) {
            if (!it.deleted && it.folder && !it.path.isEmpty()) {
                m.put(it.id, it.file());
            }
        }
        return m;
    }

    private Reply teams(Req r) throws IOException {
        Optional<JsonNode> group = g.group(r.seg().get(1));
        if (group.isEmpty() || !Files.isDirectory(team(group.get().path("id").asText()))) {
            return notFound("team " + r.seg().get(1));
        }
        String gid = group.get().path("id").asText();
        if (r.match("GET", "teams/*/allChannels") != null) {
            List<ObjectNode> l = new ArrayList<>();
            // Every channel is reported as standard here, while Graph gives private and shared
            // channels their own membership types.
            channels(gid).forEach((id, p) -> l.add(o("id", id, "displayName", p.getFileName().toString(), "membershipType", "standard")));
            l.sort((a, b) -> a.path("displayName").asText().compareTo(b.path("displayName").asText()));
            return g.page(r, l);
        }
        if (r.seg().size() < 4 || !r.seg().get(2).equals("channels") || !channels(gid).containsKey(r.seg().get(3))) {
            return notFound("channel");
        }
        Path channel = channels(gid).get(r.seg().get(3));
        String key = "channel/" + gid + "/" + r.seg().get(3);
        List<Item> roots = messages(key, channel);
        if (r.match("GET", "teams/*/channels/*/members") != null) {
            List<String> ids = new ArrayList<>();
            group.get().path("members").forEach(x -> ids.add(x.asText()));
            return g.page(r, members(ids));
        }
        if (r.match("GET", "teams/*/channels/*/messages") != null) {
            return g.page(r, all(roots, null));
        }
        if (r.match("GET", "teams/*/channels/*/messages/delta()") != null) {
            // a thread changes with its message or any of its replies
            long since = Long.parseLong(r.query().getOrDefault("token", "0"));
            List<ObjectNode> l = new ArrayList<>();
            for (Item it : roots) {
                long seq = it.seq;
                for (Item reply : replies(key, it)) {
                    seq = Math.max(seq, reply.seq);
                }
                if (seq > since) {
                    l.add(messageJson(it, null));
                }
            }
            return g.delta(r, l, tracker.seq());
        }
        Optional<Item> msg = r.seg().size() > 5 ? message(roots, r.seg().get(5)) : Optional.empty();
        if (msg.isEmpty()) {
            return notFound("message");
        }
        if (r.match("GET", "teams/*/channels/*/messages/*") != null) {
            return json(200, messageJson(msg.get(), null));
        }
        if (r.match("GET", "teams/*/channels/*/messages/*/replies") != null) {
            return g.page(r, all(replies(key, msg.get()), id(msg.get())));
        }
        if (r.match("GET", "teams/*/channels/*/messages/*/replies/*") != null) {
            Optional<Item> reply = message(replies(key, msg.get()), r.seg().get(7));
            return reply.isPresent() ? json(200, messageJson(reply.get(), id(msg.get()))) : notFound("reply " + r.seg().get(7));
        }
        return null;
    }

    private List<Item> replies(String key, Item root) {
        return messages(key + "/" + id(root), root.file().resolveSibling(id(root)));
    }

    // ---------------------------------------------------------------- chats

    private Map<String, Path> chats() {
        Map<String, Path> m = new java.util.LinkedHashMap<>();
        for (Item it : tracker.scan("chats", g.data.resolve("chats"), false, rel -> "chat-" + Drives.slug(rel)).values()) {
            if (!it.deleted && it.folder && !it.path.isEmpty()) {
                m.put(it.id, it.file());
            }
        }
        return m;
    }

    private List<String> chatMembers(Path chat) throws IOException {
        Path f = chat.resolve("members.txt");
        return Files.exists(f) ? List.of(Files.readString(f).trim().split("[\\s,]+")) : List.of();
    }

    private ObjectNode chatJson(String id, Path chat, Req r) throws IOException {
        List<String> members = chatMembers(chat);
        // The chat type here follows only the number of members in members.txt, with more than two
        // making a group, while Graph reports the type a chat was created with, including meeting
        // chats.
        ObjectNode n = o("id", id, "topic", chat.getFileName().toString(), "chatType", members.size() > 2 ? "group" : "oneOnOne",
                "createdDateTime", Drives.iso(Drives.modified(chat)), "webUrl", g.base + "/" + g.data.relativize(chat));
        if (r.expands("members")) {
            n.set("members", GraphStandIn.JSON.valueToTree(members(members)));
        }
        return n;
    }

    private Reply chats(Req r) throws IOException {
        boolean byUser = r.seg().get(0).equals("users");
        String chatId = r.seg().size() > (byUser ? 3 : 1) ? r.seg().get(byUser ? 3 : 1) : null;
        Map<String, Path> chats = chats();
        if (byUser && r.match("GET", "users/*/chats") != null) {
            String user = g.user(r.seg().get(1)).map(u -> u.path("id").asText()).orElse("");
            List<ObjectNode> l = new ArrayList<>();
            for (Map.Entry<String, Path> e : chats.entrySet()) {
                if (chatMembers(e.getValue()).contains(user)) {
                    l.add(chatJson(e.getKey(), e.getValue(), r));
                }
            }
            return g.page(r, l);
        }
        if (chatId == null || !chats.containsKey(chatId)) {
            return notFound("chat " + chatId);
        }
        Path chat = chats.get(chatId);
        List<Item> msgs = messages("chat/" + chatId, chat);
        if (r.match("GET", "chats/*/members") != null) {
            return g.page(r, members(chatMembers(chat)));
        }
        if (r.match("GET", "chats/*/messages") != null || r.match("GET", "users/*/chats/*/messages") != null) {
            List<ObjectNode> l = new ArrayList<>();
            for (ObjectNode n : all(msgs, null)) {
                if (GraphStandIn.filtered(n, r.query().get("$filter"))) {
                    l.add(n);
                }
            }
            return g.page(r, l);
        }
        if (r.match("GET", "users/*/chats/*/messages/*") != null) {
            Optional<Item> m = message(msgs, r.seg().get(5));
            return m.isPresent() ? json(200, messageJson(m.get(), null)) : notFound("message " + r.seg().get(5));
        }
        return null;
    }

    // ---------------------------------------------------------------- OneNote

    private Path notes(String kind, String owner) {
        return g.data.resolve(kind).resolve(owner).resolve("notes");
    }

    private List<Item> noteFiles(String kind, String owner) {
        List<Item> l = new ArrayList<>();
        for (Item it : tracker.scan("notes/" + kind + "/" + owner, notes(kind, owner), true,
                rel -> (rel.endsWith(".html") ? "pg" : "res") + Tracker.hash(kind + "/" + owner + "/" + rel)).values()) {
            if (!it.deleted && !it.folder && it.path.split("/").length == 3) {
                l.add(it);
            }
        }
        l.sort((a, b) -> a.path.compareTo(b.path));
        return l;
    }

    private ObjectNode pageJson(Req r, Item it) {
        String[] p = it.path.split("/");
        Path notebook = it.root.resolve(p[0]);
        ObjectNode n = o("id", it.id, "title", p[2].replaceFirst("\\.html$", ""), "createdDateTime", Drives.iso(it.created),
                "lastModifiedDateTime", Drives.iso(it.modified), "contentUrl", r.url().replaceAll("\\?.*", "").replaceAll("/pages.*", "/pages/" + it.id + "/content"),
                "links", o("oneNoteWebUrl", o("href", g.base + "/" + g.data.relativize(it.file()))));
        if (r.expands("parentNotebook")) {
            n.set("parentNotebook", o("id", "nb-" + Drives.slug(p[0]), "displayName", p[0], "lastModifiedDateTime", Drives.iso(Drives.modified(notebook))));
        }
        if (r.expands("parentSection")) {
            n.set("parentSection", o("id", "sec-" + Drives.slug(p[0] + " " + p[1]), "displayName", p[1]));
        }
        return n;
    }

    private Reply onenote(Req r, String kind, String owner) throws IOException {
        List<Item> files = noteFiles(kind, owner);
        if (r.match("GET", kind + "/*/onenote/pages") != null) {
            List<ObjectNode> l = new ArrayList<>();
            files.stream().filter(it -> it.id.startsWith("pg")).forEach(it -> l.add(pageJson(r, it)));
            return g.page(r, l);
        }
        Optional<Item> it = r.seg().size() > 4 ? files.stream().filter(f -> f.id.equals(r.seg().get(4))).findFirst() : Optional.empty();
        if (it.isEmpty()) {
            return notFound("OneNote " + (r.seg().size() > 4 ? r.seg().get(4) : ""));
        }
        if (r.match("GET", kind + "/*/onenote/pages/*") != null) {
            return json(200, pageJson(r, it.get()));
        }
        if (r.match("GET", kind + "/*/onenote/pages/*/content") != null) {
            // an embedded file is given as its resource's address, as the service gives it
            Path section = it.get().file().getParent();
            Matcher m = Pattern.compile("data=\"([^\":]+)\"").matcher(Files.readString(it.get().file(), StandardCharsets.UTF_8));
            StringBuilder html = new StringBuilder();
            while (m.find()) {
                String rel = it.get().root.relativize(section.resolve(m.group(1))).toString().replace('\\', '/');
                String res = "res" + Tracker.hash(kind + "/" + owner + "/" + rel);
                m.appendReplacement(html, Matcher.quoteReplacement("data=\"" + g.base + "/beta/" + kind + "/" + owner + "/onenote/resources/" + res + "/content\""));
            }
            m.appendTail(html);
            return bytes(html.toString().getBytes(StandardCharsets.UTF_8), "text/html");
        }
        if (r.match("GET", kind + "/*/onenote/resources/*/content") != null) {
            return bytes(Files.readAllBytes(it.get().file()), Drives.mimeType(it.get().name()));
        }
        return null;
    }

    // ---------------------------------------------------------------- the calls

    Reply route(Req r) throws IOException {
        String first = r.seg().get(0);
        if (first.equals("teams") && r.seg().size() > 2) {
            return teams(r);
        }
        if (r.match("GET", "groups/*/team") != null) {
            Optional<JsonNode> group = g.group(r.seg().get(1));
            return group.isPresent() && Files.isDirectory(team(group.get().path("id").asText()))
                    ? json(200, o("id", group.get().path("id").asText(), "displayName", group.get().path("displayName").asText()))
                    : notFound("team of " + r.seg().get(1));
        }
        if (first.equals("chats") && r.seg().size() > 2 || first.equals("users") && r.seg().size() > 2 && r.seg().get(2).equals("chats")) {
            return chats(r);
        }
        if ((first.equals("users") || first.equals("groups")) && r.seg().size() > 3 && r.seg().get(2).equals("onenote")) {
            Optional<JsonNode> who = first.equals("users") ? g.user(r.seg().get(1)) : g.group(r.seg().get(1));
            return who.isPresent() ? onenote(r, first, who.get().path("id").asText()) : notFound(first + " " + r.seg().get(1));
        }
        return null;
    }
}
