package com.zenrelix.ascema.parsers;

import org.apache.tika.metadata.Metadata;

/**
 * The Parse Result is simply a placeholder object that will store
 * the result of a file parse got the text and the metadata extract
 * from a document / file.
 *
 */
public class ParseResult {
    // The text extraction of a file.
    private final String text;
    // Some parses will optional produce a formated version of the
    // text that might include position.
    private final String xml;
    // extracted metadata.
    private final MetadataWrapper metadata;

	/**
     * Constructor using default values where there is no
     * text, xml or metadata available to return. A return
     * value to indicate a possible import failure.
     */
    public ParseResult() {
        this.text = "";
        this.xml = "";
        // This is the only constructor that leaves metadata null; callers of getMetadata must
        // allow for it.
        this.metadata = null;
    }

    /**
     * Constructor used by logic that import file but expects an error
	 * as the file is password protected, invalid or could be a file
	 * format that does not do analysis on.
     * @param metadata
     */
    public ParseResult(MetadataWrapper metadata) {
        this.metadata = metadata;
        this.text = "";
        this.xml = "";
    }

    /**
     * Constructor used when there is only full text and metadata
     */
    public ParseResult(String text, Metadata metadata) {
        // The text and xml fields are never null after the other constructors, so hasXml can call
        // isEmpty without a null check.
        this.text = text == null ? "" : text;

        if (metadata == null) {
            this.metadata = new MetadataWrapper(new Metadata());
        } else {
            this.metadata = new MetadataWrapper(metadata);
        }

        this.xml = "";
    }

    /**
     * Constructor used when filling a text, an xml, and metadata
     */
    public ParseResult(String text, String xml, Metadata metadata) {
        this.text = text == null ? "" : text;

        // Null metadata is replaced by an empty wrapper, so getMetadata is non-null for results
        // built from parsed content.
        if (metadata == null) {
            this.metadata = new MetadataWrapper(new Metadata());
        } else {
            this.metadata = new MetadataWrapper(metadata);
        }

        this.xml = xml == null ? "" : xml;
    }

    /**
     * Gets the extracted text.
     * @return plain text.
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the automatically Tika XML document that included position
     * information below xml/body and formatting details.
     * @return the XML document, or an empty string if none was produced
     */
    public String getXml() {
        return xml;
    }

    public boolean hasXml() {
        return !this.xml.isEmpty();
    }

    public MetadataWrapper getMetadata() {
        return metadata;
    }
}
