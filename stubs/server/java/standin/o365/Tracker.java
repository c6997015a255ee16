/*
 * STAND-IN of Microsoft Graph (beta), its change tracking; not part of this project (see
 * GraphStandIn). What the delta calls answer from: each folder read again numbers what is new,
 * changed or gone.
 */
package standin.o365;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The files and folders under folders of the data folder, each with the sequence number of its
 * last change; a delta token is such a number.
 */
final class Tracker {

    static final class Item {
        String id;
        /** The folder it was found under, and its path there ("" is that folder). */
        Path root;
        String path;
        boolean folder;
        long modified;
        long created;
        long size;
        long seq;
        boolean deleted;

        String name() {
            return path.isEmpty() ? "root" : path.substring(path.lastIndexOf('/') + 1);
        }

        Path file() {
            return root.resolve(path);
        }

        String parent() {
            int i = path.lastIndexOf('/');
            return i < 0 ? "" : path.substring(0, i);
        }
    }

    private final Map<String, Map<String, Item>> byKey = new HashMap<>();
    private final Map<String, Item> byId = new HashMap<>();
    private long seq = 0;

    /** The last sequence number given. */
    long seq() {
        return seq;
    }

    Item byId(String id) {
        return byId.get(id);
    }

    /**
     * Reads the folder again (all of it, or its own files and folders): new and changed items get the next
     * sequence number, gone ones are marked deleted. Ids come from idOf(path).
     */
    Map<String, Item> scan(String key, Path folder, boolean deep, Function<String, String> idOf) {
        Map<String, Item> items = byKey.computeIfAbsent(key, k -> new HashMap<>());
        Map<String, BasicFileAttributes> now = new HashMap<>();
        now.put("", null);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> s = deep ? Files.walk(folder) : Files.list(folder)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String rel = folder.relativize(p).toString().replace('\\', '/');
                    if (!rel.isEmpty() && !p.getFileName().toString().startsWith(".")) {
                        now.put(rel, Files.readAttributes(p, BasicFileAttributes.class));
                    }
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        now.forEach((rel, a) -> {
            Item it = items.get(rel);
            long mod = a == null ? 0 : a.lastModifiedTime().toMillis();
            long size = a == null || a.isDirectory() ? 0 : a.size();
            if (it == null || it.deleted) {
                it = new Item();
                it.id = idOf.apply(rel);
                it.root = folder;
                it.path = rel;
                it.folder = a == null || a.isDirectory();
                it.created = a == null ? 0 : a.creationTime().toMillis();
                it.seq = ++seq;
                items.put(rel, it);
                byId.put(it.id, it);
            } else if (it.modified != mod || it.size != size) {
                it.seq = ++seq;
            }
            it.modified = mod;
            it.size = size;
        });
        for (Item it : items.values()) {
            if (!now.containsKey(it.path) && !it.deleted) {
                it.deleted = true;
                it.seq = ++seq;
            }
        }
        return items;
    }

    /** The files of the folder that are there now, by name. */
    List<Item> files(String key, Path folder, Function<String, String> idOf) {
        List<Item> l = new ArrayList<>();
        for (Item it : scan(key, folder, false, idOf).values()) {
            if (!it.deleted && !it.folder) {
                l.add(it);
            }
        }
        l.sort((a, b) -> a.path.compareTo(b.path));
        return l;
    }

    static String hash(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))).substring(0, 12);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
