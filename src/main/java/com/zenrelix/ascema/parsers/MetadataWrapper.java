package com.zenrelix.ascema.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * This is a Wrapper for Metadata that masks Metadata fields that change
 * depending on the environment or parser used to create the file.
 *
 */
public class MetadataWrapper {

    private final Metadata metadata;
    /* holds a list of metadata fields This is the list of the fields that randomly change
     * given the same input. Removing them makes it possible to do a comparison
     * check that the metadata has changed */
    private final static Set<String> metadataToIgnore = new HashSet();

    /**
     * These are public and not final, so any caller can reassign them.
     */
    public static String TO_EMAIL = "Message:To-Email";
    public static String FROM_EMAIL = "Message:From-Email";

    static {
        // Keys listed here are left out by getMetadataAsMap, so two parses of the same input
        // compare equal even when these values vary between runs or environments.
        metadataToIgnore.add("xmpTPg:NPages");
        metadataToIgnore.add("Template");
        metadataToIgnore.add("Character Count");
        metadataToIgnore.add("Character-Count-With-Spaces");
        metadataToIgnore.add("meta:character-count-with-spaces");
        metadataToIgnore.add("meta:character-count");
        metadataToIgnore.add("Application-Name");
        metadataToIgnore.add("Page-Count");
        metadataToIgnore.add("meta:page-count");
        metadataToIgnore.add("modified");
        metadataToIgnore.add("save-date");
        metadataToIgnore.add("meta:save-date");
        metadataToIgnore.add("extended-properties:Application");
        metadataToIgnore.add("extended-properties:TotalTime");
        metadataToIgnore.add("X-Parsed-By");
        metadataToIgnore.add("X-TIKA:Parsed-By");
        metadataToIgnore.add("Last-Modified");
        metadataToIgnore.add("dcterms:modified");
        metadataToIgnore.add("Last-Save-Date");
        metadataToIgnore.add("Total-Time");
        metadataToIgnore.add("Content-Type");
        metadataToIgnore.add("language");
        metadataToIgnore.add("Language");
        metadataToIgnore.add("dclanguage");
        metadataToIgnore.add("Word-Count");
        metadataToIgnore.add("meta:word-count");
        metadataToIgnore.add("Paragraph-Count");
        metadataToIgnore.add("meta:paragraph-count");
        metadataToIgnore.add("Revision-Number");
        metadataToIgnore.add("cp:revision");
        metadataToIgnore.add("X-TIKA:parse_time_millis");
        metadataToIgnore.add("X-TIKA:Parsed-By-Full-Set");
        // resourceName is dropped from the map even though setName writes it, so a renamed copy
        // still compares equal.
        metadataToIgnore.add("resourceName");
        metadataToIgnore.add("embeddedRelationshipId");
    }

    public MetadataWrapper(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setName(String name) {
        this.metadata.set("resourceName", name);
    }

    /**
     * @return the filename of the parse object. There is no standard method
     * known to extract embedded resource names, potentially we could test if
     * there are other fields or trim extra data like
     *   "document.docx/embeddedBin16.bin"
     * yields "document.docx" but
     *   "document"
     * yields "document"
     *
     * Returns Optional.empty() if filename was not set.
     */
    public Optional<String> getFileName() {

        // Lookup order sets priority: the embedded resource path is preferred to resourceName, and
        // both to the relationship id.
        if (metadata.get(TikaCoreProperties.EMBEDDED_RESOURCE_PATH) != null) {
            return Optional.of(metadata.get(TikaCoreProperties.EMBEDDED_RESOURCE_PATH));
            // <meta name="resourceName" content="document.docx/embeddedBin16.bin"/>
        }
        if (metadata.get("resourceName") != null) {
            return Optional.of(metadata.get("resourceName"));
            // <meta name="embeddedRelationshipId" content="rId25"/>
        }
        if (metadata.get("embeddedRelationshipId") != null) {
            return Optional.of(metadata.get("embeddedRelationshipId"));
        }

        return Optional.empty();
    }

    public boolean isEmpty() {
        // True only when the metadata has no names at all; ignored keys still count here.
        return (metadata.size() == 0);
    }

    public String get(Property key) {
        return this.metadata.get(key);
    }

    public String get(String key) {
        return this.metadata.get(key);
    }

    public String[] getValues(Property property) {
        return this.metadata.getValues(property);
    }

    public String[] getValues(String name) {
        return this.metadata.getValues(name);
    }

    /**
     * Returns an empty map rather than failing when the wrapped metadata is null; only the first
     * value of each multi-valued key is kept.
     */
    public Map<String, String> getMetadataAsMap() {
        Map<String, String> ret = new HashMap();

        if (metadata != null) {
            for (String k : metadata.names()) {
                if (!metadataToIgnore.contains(k)) {
                    ret.put(k, metadata.get(k));
                }
            }
        }
        return ret;
    }

    public List<String> formatMetadataAsList() {
        List<String> metadataList = new ArrayList();
        Map<String, String> md = getMetadataAsMap();
        // Entries come out in HashMap order, which is not stable, and empty values are skipped.
        for (String property : md.keySet()) {
            String value = md.get(property);
            if (value.length() > 0) {
                metadataList.add(property + ":" + value);
            }
        }

        return metadataList;
    }

    public boolean isContentTypeZip() {
        String contentType = metadata.get("Content-Type");
        // Matching is exact and case-sensitive, so a type with parameters appended does not match.
        return contentType != null
            && (contentType.equals("application/zip")
                || contentType.equals("application/x-7z-compressed")
                || contentType.equals("application/x-tar")
                || contentType.equals("application/x-gzip")
                || contentType.equals("application/x-gtar")
                || contentType.equals("application/x-bzip2")
                || contentType.equals("application/x-bzip"));
    }

}
