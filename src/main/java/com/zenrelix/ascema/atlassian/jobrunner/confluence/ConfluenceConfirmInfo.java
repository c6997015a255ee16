package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identifies one Confluence item (page, blogpost, attachment or comment) and the version of it
 * that was searched; an empty version means the current one. Its string form, written into the
 * confirm path of each result, is a flat JSON map of strings.
 */
public class ConfluenceConfirmInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(ConfluenceConfirmInfo.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String TYPE = "type";
    private static final String PARENT = "parent";

    private final String id;
    private final String version;
    private final String type;
    private final ParentInfo parent;

    /**
     * The current version of an item whose type is not known.
     */
    public ConfluenceConfirmInfo(String id) {
        this(id, "", "", null);
    }

    /**
     * The current version of an item of the given type.
     */
    public ConfluenceConfirmInfo(String id, String type) {
        this(id, "", type, null);
    }

    public ConfluenceConfirmInfo(String id, String version, String type) {
        this(id, version, type, null);
    }

    public ConfluenceConfirmInfo(String id, String version, String type, ParentInfo parent) {
        // Null fields become "", so equals, hashCode and encodeToString never meet null; only
        // parent may stay null.
        this.id = id == null ? "" : id;
        this.version = version == null ? "" : version;
        this.type = type == null ? "" : type;
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    /**
     * The version number as text, or "" for the current version.
     */
    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public Optional<ParentInfo> getParent() {
        return Optional.ofNullable(parent);
    }

    public boolean isCurrentVersion() {
        return version.isEmpty();
    }

    /**
     * Pages and blog posts sit directly under a space and carry their own restrictions; comments
     * and attachments take those of their parent.
     */
    public boolean isRootType() {
        return "page".equals(type) || "blogpost".equals(type);
    }

    /**
     * True when no item id could be read.
     */
    public boolean isEmpty() {
        return id.isEmpty();
    }

    /**
     * E.g. id "123", version "4", type "page" gives {"id":"123","version":"4","type":"page"};
     * HashMap order means the key order is not fixed, so compare decoded values, not text.
     */
    public String encodeToString() {
        Map<String, String> map = new HashMap<>();
        map.put(ID, id);
        map.put(VERSION, version);
        map.put(TYPE, type);
        // The parent key is written only when the parent encodes.
        if (parent != null) {
            Optional<String> p = parent.encodeToString();
            if (p.isPresent()) {
                map.put(PARENT, p.get());
            }
        }
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException ex) {
            LOG.log(Level.WARNING, null, ex);
            // An empty string here cannot be read back by fromString.
            return "";
        }
    }

    /**
     * Reads the form written by encodeToString; missing keys become "".
     *
     * @throws JsonProcessingException when the text is not a JSON map
     */
    public static ConfluenceConfirmInfo fromString(String json) throws JsonProcessingException {
        // Non-string values are read through toString, so a number 4 becomes "4".
        Map<?, ?> map = MAPPER.readerFor(Map.class).readValue(json);
        ParentInfo parent = null;
        Object p = map.get(PARENT);
        if (p != null) {
            // An unreadable parent is dropped rather than failing the whole read.
            parent = ParentInfo.fromString(p.toString()).orElse(null);
        }
        return new ConfluenceConfirmInfo(str(map.get(ID)), str(map.get(VERSION)), str(map.get(TYPE)), parent);
    }

    /**
     * Reads a confirm path written before the JSON form: the content id, optionally followed by
     * "," and a version number. Anything else gives an empty info.
     */
    public static ConfluenceConfirmInfo fromStringOldFormat(String in) {
        if (in == null) {
            return new ConfluenceConfirmInfo("");
        }
        // "123,4" gives id 123 at version 4 and "123" the current version; "123," also gives the
        // current version, since split drops trailing empty parts. "abc" or "1,2,3" give an empty
        // info.
        String[] parts = in.trim().split(",");
        if (parts.length > 2 || !parts[0].matches("\\d+")) {
            return new ConfluenceConfirmInfo("");
        }
        String version = parts.length == 2 ? parts[1].trim() : "";
        if (!version.isEmpty() && !version.matches("\\d+")) {
            return new ConfluenceConfirmInfo("");
        }
        return new ConfluenceConfirmInfo(parts[0], version, "");
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfluenceConfirmInfo other)) {
            return false;
        }
        // Parent is not part of equality: the same id, version and type are equal whatever the
        // parent.
        return id.equals(other.id) && version.equals(other.version) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version, type);
    }

    @Override
    public String toString() {
        return "ConfluenceConfirmInfo{id=" + id + ", version=" + version + ", type=" + type + '}';
    }
}
