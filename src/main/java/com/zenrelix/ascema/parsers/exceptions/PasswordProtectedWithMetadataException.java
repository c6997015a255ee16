/*
 * Signals an encrypted document while keeping what was learned about it: the Tika metadata is
 * wrapped once, at construction, and that wrapper is what getMetadata returns.
 */
package com.zenrelix.ascema.parsers.exceptions;

import com.zenrelix.ascema.parsers.MetadataWrapper;

import org.apache.tika.metadata.Metadata;

public class PasswordProtectedWithMetadataException extends Exception
{
    private static final long serialVersionUID = 42L;
    private final MetadataWrapper metadata;

    public PasswordProtectedWithMetadataException(final String msg, final Metadata md)
    {
        super(msg);
        this.metadata = new MetadataWrapper(md);
    }

    public MetadataWrapper getMetadata()
    {
        return metadata;
    }
}
