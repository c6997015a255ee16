/*
 * Records the created, modified and last accessed instants of a file, taken from file system
 * attributes, from explicit values or from the current moment. The created and accessed instants
 * may be absent, so they are returned as Optional.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Optional;

public class FileDates implements Serializable
{

    private static final long serialVersionUID = -8332117245528228604L;

    private Instant created = null;
    private final Instant modified;
    private Instant accessed = null;

    public FileDates()
    {

        // One Instant is shared, so all three dates are equal.
        Instant instant = Instant.now();

        this.accessed = instant;
        this.modified = instant;
        this.created = instant;
    }

    public FileDates(BasicFileAttributes attrs)
    {
        this.modified = attrs.lastModifiedTime().toInstant();
        this.accessed = attrs.lastAccessTime().toInstant();
        this.created = attrs.creationTime().toInstant(); 

    }

    public FileDates(Instant created, Instant modified, Instant accessed)
    {
        this.created = created;
        this.modified = modified;
        this.accessed = accessed;

    }

    /**
     * Wraps created in an Optional that is empty when the field is null; getModified, by contrast,
     * returns its value unwrapped, and that value can be null through the three-argument
     * constructor.
     */
    public Optional<Instant> getCreated()
    {
        if (created == null)
        {
            return Optional.empty();
        }
        return Optional.of(created);
    }

    public Instant getModified()
    {
        return modified;
    }

    public Optional<Instant> getAccessed()
    {
        if (accessed == null)
        {
            return Optional.empty();
        }
        return Optional.of(accessed);
    }

}
