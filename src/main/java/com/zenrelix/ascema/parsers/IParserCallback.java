package com.zenrelix.ascema.parsers;

import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

/**
 * The interface for the callback object that will be called after the
 * full content of an InputStream has been fully read and parsed to extract
 * the text and metadata
 */
public interface IParserCallback {

    /**
     * Event callback after successful parsing of an InputStream.
     * @param result the parse result which holds the Metadata and plain text.
     */
    void callback(ParseResult result);

    /**
     * Event callback if the InputStream contains a password protected file or
     * nested archive that could not be processed.
     * @param ex the execption that suggests the input could not be processed.
     */
    void onUnProcessable(UnprocessableFileException ex);

    /**
     * Event callback if the InputStream contains a password protected file
     * @param ex the execption that suggests the input is password protected.
     */
    void onPasswordProtected(PasswordProtectedWithMetadataException ex);
}
