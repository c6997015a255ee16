package com.zenrelix.ascema.parsers;

/**
 * The MimeType enum describes the different kinds of file content.
 *
 */
public enum MimeType {
    /** The file was empty or just did like a file extension */
    INVALID,
    /**  binary types that will never contain text or nested files */
    BINARY,
    /** text document a parser can take as input */
    TEXT,
    /** library file that could include a encrypted pass protected compressed file */
    ZIP,
    /** Known OCR file that OCR vs parser library can extract text from */
    OCR_ABLE;
}
