package com.zenrelix.ascema.core.fileinfo;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.Serializable;
import java.util.Map;

import org.apache.tika.metadata.Metadata;

/**
 * The parsed text, the XML form of it, and the metadata of one sub part of a file.
 */
public class SubPartContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String content;
    private final String xml;
    /**
     * Not final, because setMetadata swaps in the caller's map itself, uncopied. A BiMap refuses a
     * value that another key already holds.
     */
    private BiMap<String, String> metadata = HashBiMap.create();

    public SubPartContent() {
        this("", "");
    }

    public SubPartContent(String content) {
        this(content, "");
    }

    public SubPartContent(String content, String xml) {
        // Null text or XML becomes empty, so the getters and contentIsEmpty never meet null.
        this.content = content == null ? "" : content;
        this.xml = xml == null ? "" : xml;
    }

    public String getContent() {
        return content;
    }

    public String getXML() {
        return xml;
    }

    public boolean contentIsEmpty() {
        return content.isEmpty();
    }

    public BiMap<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(BiMap<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * A second value for a key is appended to the first. A value that another key already holds is
     * not added again, since the map holds each value once.
     */
    public void addValueToMetadata(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        String existing = metadata.get(key);
        // For example, "a" and then "b" under one key give "a, b".
        String combined = existing == null ? value : existing + ", " + value;
        // BiMap.put would throw for a value bound to another key, so that case is skipped here. If
        // this key already holds the combined value, nothing changes.
        if (!metadata.containsValue(combined)) {
            metadata.put(key, combined);
        }
    }

    /**
     * The metadata as a Tika Metadata object.
     */
    public Metadata getMetadataObject() {
        // A new object on every call. Each key gets its single, possibly comma-joined, value.
        Metadata md = new Metadata();
        for (Map.Entry<String, String> e : metadata.entrySet()) {
            md.add(e.getKey(), e.getValue());
        }
        return md;
    }
}
