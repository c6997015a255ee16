// STAND-IN of a Confluence Server (on-premises) site's data: not part of this project. It holds
// what ConfluenceStandIn serves, loaded from a folder of plain files (README, "Confluence"), and
// rescans that folder so that a file dropped in or changed becomes new content or a new version.
package standin.confluence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Users and groups from users.txt; a space per folder (its key the folder's name, space.txt: name,
 * then the owner's user name); in a space folder or its blog/ folder every file is a page or blog
 * post (title = file name less its extension), with its attachments in "Title.attachments/" and
 * its comments in "Title.comments/".
 */
final class Site {

    record User(String name, String email, String display, String secret, List<String> groups) {
        /** Confluence Server's user key: a stable 32-digit hex string. */
        String key() {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        }
    }

    record Space(long id, String key, String name, User owner) {
    }

    /** One version of an item: a page's or comment's body, or an attachment's bytes and comment. */
    record Version(int number, String when, User by, byte[] data, String comment) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static final class Content {
        final long id;
        final String type;
        final String title;
        final Space space;
        final Content container;
        final Path file;
        final List<Version> versions = new ArrayList<>();
        final Set<String> labels = new TreeSet<>();
        /** operation ("read", "update") to user keys, and to group names */
        final Map<String, Set<String>> users = Map.of("read", new LinkedHashSet<>(), "update", new LinkedHashSet<>());
        final Map<String, Set<String>> groups = Map.of("read", new LinkedHashSet<>(), "update", new LinkedHashSet<>());

        Content(long id, String type, String title, Space space, Content container, Path file) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.space = space;
            this.container = container;
            this.file = file;
        }

        Version current() {
            return versions.get(versions.size() - 1);
        }

        Optional<Version> version(int n) {
            return n >= 1 && n <= versions.size() ? Optional.of(versions.get(n - 1)) : Optional.empty();
        }

        String where() {
            return space.key() + "/" + (container == null ? "" : container.title + "/") + title;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Space> spaces = new LinkedHashMap<>();
    final Map<Long, Content> content = new LinkedHashMap<>();
    private final Map<Path, Content> byFile = new HashMap<>();
    /** files whose items were deleted through the API: not loaded again while they stay as they are */
    private final Map<Path, Content> trashed = new HashMap<>();
    private final Path root;
    private long nextId = 1001;
    /** set once the first scan is done, so that only later additions are reported */
    private boolean loaded;

    Site(Path root) throws IOException {
        this.root = root;
        for (String line : Files.readAllLines(root.resolve("users.txt"))) {
            String[] f = line.split(",", -1);
            if (line.isBlank() || line.startsWith("#") || f.length < 4) {
                continue;
            }
            List<String> groups = f.length > 4 ? Arrays.stream(f[4].split(";")).map(String::trim).filter(g -> !g.isEmpty()).toList() : List.of();
            users.put(f[0].trim(), new User(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), groups));
        }
        scan();
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    Optional<User> login(String nameOrEmail, String secret) {
        return users.values().stream().filter(u -> (u.name().equals(nameOrEmail) || u.email().equalsIgnoreCase(nameOrEmail))
                && u.secret().equals(secret)).findFirst();
    }

    Optional<User> token(String token) {
        return users.values().stream().filter(u -> u.secret().equals(token)).findFirst();
    }

    Optional<User> userByKey(String key) {
        return users.values().stream().filter(u -> u.key().equals(key)).findFirst();
    }

    Set<String> groupNames() {
        Set<String> all = new TreeSet<>();
        users.values().forEach(u -> all.addAll(u.groups()));
        return all;
    }

    List<Content> children(Content c, String type) {
        return content.values().stream().filter(x -> x.container == c && x.type.equals(type)).toList();
    }

    Content add(String type, String title, Space space, Content container, Path file, Version first) {
        Content c = new Content(nextId++, type, title, space, container, file);
        c.versions.add(first);
        content.put(c.id, c);
        if (file != null) {
            byFile.put(file, c);
        }
        return c;
    }

    /** Removes an item and what it holds; a file-backed item's file is left alone and not loaded again. */
    void delete(Content c) {
        content.values().stream().filter(x -> x == c || x.container == c).toList().forEach(x -> {
            content.remove(x.id);
            byFile.remove(x.file);
        });
        if (c.file != null) {
            trashed.put(c.file, c);
        }
    }

    /** Loads the folder: new files become items, changed ones new versions, removed ones are gone. */
    synchronized void scan() throws IOException {
        Set<Path> seen = new HashSet<>();
        for (Path dir : sorted(root)) {
            String key = dir.getFileName().toString();
            if (!Files.isDirectory(dir) || key.startsWith(".")) {
                continue;
            }
            Space space = spaces.get(key);
            if (space == null) {
                Path about = dir.resolve("space.txt");
                List<String> lines = Files.exists(about) ? Files.readAllLines(about) : List.of();
                User owner = lines.size() > 1 ? users.get(lines.get(1).trim()) : null;
                space = new Space(spaces.size() + 1, key, lines.isEmpty() ? key : lines.get(0).trim(),
                        owner != null ? owner : users.values().iterator().next());
                spaces.put(key, space);
            }
            scanPages(space, dir, "page", seen);
            scanPages(space, dir.resolve("blog"), "blogpost", seen);
        }
        Set<Content> gone = new HashSet<>();
        byFile.forEach((f, c) -> {
            if (!seen.contains(f)) {
                gone.add(c);
            }
        });
        gone.forEach(c -> {
            content.values().removeIf(x -> x == c || x.container == c);
            byFile.remove(c.file);
            System.out.println("gone: " + c.where());
        });
        loaded = true;
    }

    private void scanPages(Space space, Path dir, String type, Set<Path> seen) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        for (Path f : sorted(dir)) {
            String name = f.getFileName().toString();
            if (!Files.isRegularFile(f) || name.equals("space.txt") || name.startsWith(".")) {
                continue;
            }
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            Content page = sync(f, type, title, space, null, seen);
            if (page == null) {
                continue;
            }
            for (Path a : sorted(dir.resolve(title + ".attachments"))) {
                sync(a, "attachment", a.getFileName().toString(), space, page, seen);
            }
            for (Path c : sorted(dir.resolve(title + ".comments"))) {
                sync(c, "comment", "Re: " + title, space, page, seen);
            }
        }
    }

    private Content sync(Path f, String type, String title, Space space, Content container, Set<Path> seen) throws IOException {
        if (!Files.isRegularFile(f)) {
            return null;
        }
        seen.add(f);
        byte[] data = Files.readAllBytes(f);
        Content c = byFile.get(f);
        Content old = trashed.get(f);
        if (old != null && Arrays.equals(old.current().data(), data)) {
            return null;
        }
        trashed.remove(f);
        if (c == null) {
            String when = Files.getLastModifiedTime(f).toInstant().truncatedTo(ChronoUnit.MILLIS).toString();
            c = add(type, title, space, container, f, new Version(1, when, space.owner(), data, ""));
            if (loaded) {
                System.out.println("added: " + c.id + " " + type + " " + c.where());
            }
        } else if (!Arrays.equals(c.current().data(), data)) {
            Version v = c.current();
            // Confluence credits a new version to the user who made the edit. Here every version
            // that comes from a changed file is credited to the space's owner.
            c.versions.add(new Version(v.number() + 1, now(), space.owner(), data, v.comment()));
            System.out.println("changed: " + c.id + " " + c.where() + " now version " + (v.number() + 1));
        }
        return c;
    }

    private static List<Path> sorted(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().toList();
        } catch (UncheckedIOException ex) {
            throw ex.getCause();
        }
    }
}
