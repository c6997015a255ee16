/*
 * Describes a file that could not be parsed, with its path, a reason text and a reason category.
 * The category comes from one of three routes: an exact exception-class lookup in REASONS,
 * substring checks on a rendered error line in fromString, or substring checks on the root cause's
 * message in guess, which falls back to OTHER. The public Throwable-based constructors first
 * reduce the thrown exception to its deepest cause before reading its message. fromString instead
 * creates the matching Tika exception from the line and attaches it as the cause.
 */
package com.zenrelix.ascema.parsers.exceptions;

import com.zenrelix.ascema.parsers.UnprocessableReason;

import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.tika.exception.AccessPermissionException;
import org.apache.tika.exception.CorruptedFileException;
import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.TikaMemoryLimitException;
import org.apache.tika.exception.UnsupportedFormatException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.exception.ZeroByteFileException;

public class UnprocessableFileException extends Exception
{
    private static final Logger LOG = Logger.getLogger
            (UnprocessableFileException.class.getName());
    private static final long serialVersionUID = 42L;
    /**
     * Keyed by exact class, and getOrDefault is called with getClass(), so no subclass matches; a
     * subclass of CorruptedFileException, for example, falls through to guess on its message.
     */
    private static final Map<Class<?>, UnprocessableReason> REASONS = Map.of
            (
                    AccessPermissionException.class, UnprocessableReason.ACCESS_PERMISSION,
                    CorruptedFileException.class, UnprocessableReason.CORRUPTED,
                    EncryptedDocumentException.class, UnprocessableReason.ENCRYPTED,
                    TikaMemoryLimitException.class, UnprocessableReason.MEMORY_LIMIT,
                    UnsupportedFormatException.class, UnprocessableReason.UNSUPPORTED_FORMAT,
                    WriteLimitReachedException.class, UnprocessableReason.WRITE_LIMIT,
                    ZeroByteFileException.class, UnprocessableReason.ZERO_BYTE
            );
    /**
     * reasonType is the category, reasonString the given or root-cause message (null when that
     * cause carried none), and path whatever the caller passed.
     */
    private final UnprocessableReason reasonType;
    private final String reasonString;
    private final String path;

    /**
     * Classifies one error line, such as the top line of a recorded stack trace, by substring
     * match on Tika exception class names. The first match in the order below wins, so a line
     * naming both EncryptedDocumentException and ZeroByteFileException yields ENCRYPTED. Unmatched
     * lines are logged at WARNING and give an empty Optional. s must not be null, since contains
     * is called on it directly.
     */
    public static Optional<UnprocessableFileException> fromString(final String path, final String s)
    {
        if (s.contains("AccessPermissionException"))
        {
            return Optional.of(new UnprocessableFileException(path, new AccessPermissionException(s), s,
                    UnprocessableReason.ACCESS_PERMISSION));
        }
        if (s.contains("CorruptedFileException"))
        {
            return Optional.of(new UnprocessableFileException(path, new CorruptedFileException(s), s,
                    UnprocessableReason.CORRUPTED));
        }
        if (s.contains("EncryptedDocumentException"))
        {
            return Optional.of(new UnprocessableFileException(path, new EncryptedDocumentException(s), s,
                    UnprocessableReason.ENCRYPTED));
        }
        if (s.contains("TikaMemoryLimitException"))
        {
            return Optional.of(new UnprocessableFileException(path, new TikaMemoryLimitException(s), s,
                    UnprocessableReason.MEMORY_LIMIT));
        }
        if (s.contains("UnsupportedFormatException"))
        {
            return Optional.of(new UnprocessableFileException(path, new UnsupportedFormatException(s), s,
                    UnprocessableReason.UNSUPPORTED_FORMAT));
        }
        if (s.contains("ZeroByteFileException"))
        {
            return Optional.of(new UnprocessableFileException(path, new ZeroByteFileException(s), s,
                    UnprocessableReason.ZERO_BYTE));
        }
        LOG.log(Level.WARNING, "unknown exception in parser callback {0}", s);

        return Optional.empty();
    }

    /**
     * Classifies by the deepest cause, falling back to e itself when no root is found; for
     * example, a TikaException wrapping an IOException that wraps a ZeroByteFileException gives
     * ZERO_BYTE. The exception message stays that of e, while reasonString takes the root's
     * message.
     */
    public UnprocessableFileException(final String path, final TikaException e)
    {
        super(e.getMessage());
        Throwable t = ExceptionUtils.getRootCause(e);
        if (t == null)
        {
            t = e;
        }
        this.path = path;
        this.reasonString = t.getMessage();
        // guess runs even when the class is in REASONS, because getOrDefault's default argument is
        // evaluated first; the map entry still wins when present.
        this.reasonType = UnprocessableFileException.REASONS.getOrDefault(t.getClass(), guess(t.getMessage()));
    }

    /**
     * Uses the same root-cause reduction for any throwable, but the category comes only from
     * guess; an OutOfMemoryError whose message holds "Java heap space" therefore becomes
     * MEMORY_LIMIT.
     */
    public UnprocessableFileException(final String path, final Throwable e)
    {
        super(e.getMessage());
        Throwable t = ExceptionUtils.getRootCause(e);
        if (t == null)
        {
            t = e;
        }
        this.path = path;
        this.reasonType = guess(t.getMessage());
        this.reasonString = t.getMessage();
    }

    /**
     * For callers that already know the category, for example from parse metadata; reason becomes
     * both the exception message and reasonString.
     */
    public UnprocessableFileException(final String path, final String reason,
                                      final UnprocessableReason reasonType)
    {
        super(reason);
        this.path = path;
        this.reasonType = reasonType;
        this.reasonString = reason;
    }

    /**
     * Only fromString calls this. Passing e to super makes it the cause, so the message becomes
     * e.toString(): the class name, a colon, then the line.
     */
    private UnprocessableFileException(final String path, final TikaException e,
                                       final String reason, final UnprocessableReason reasonType)
    {
        super(e);
        this.reasonString = reason;
        this.reasonType = reasonType;
        this.path = path;
    }

    public UnprocessableReason getReasonType()
    {
        return reasonType;
    }

    public String getReasonString()
    {
        return reasonString;
    }

    public String getPath()
    {
        return path;
    }

    // maps known parser error messages to a reason
    private UnprocessableReason guess(final String message)
    {
        // Checks run in order and the first hit wins; a message holding both "is null" and "Java
        // heap space" gives CORRUPTED because that check comes first.
        if (message == null)
        {
            return UnprocessableReason.OTHER;
        }
        if (message.contains("Had unexpected type"))
        {
            return UnprocessableReason.CORRUPTED;
        }
        if (message.contains("No part found for relationship"))
        {
            return UnprocessableReason.CORRUPTED;
        }
        if (message.contains("do not match QName"))
        {
            return UnprocessableReason.CORRUPTED;
        }
        if (message.contains("cannot be cast to"))
        {
            return UnprocessableReason.CORRUPTED;
        }
        if (message.contains("must not be before the start"))
        {
            return UnprocessableReason.CORRUPTED;
        }
        if (message.contains("past the end of the file"))
        {
            return UnprocessableReason.CORRUPTED;
        }
        // An over-long spreadsheet record and a refused large array allocation are both filed as
        // WRITE_LIMIT, not CORRUPTED.
        if (message.contains("The content of an excel record cannot exceed 8224 bytes"))
        {
            return UnprocessableReason.WRITE_LIMIT;
        }
        if (message.contains("is null"))
        {
            return UnprocessableReason.CORRUPTED;
        }
        if (message.contains("Tried to allocate an array of length"))
        {
            return UnprocessableReason.WRITE_LIMIT;
        }
        if (message.contains("Java heap space"))
        {
            return UnprocessableReason.MEMORY_LIMIT;
        }
        if (message.contains("Strict OOXML isn't currently supported"))
        {
            return UnprocessableReason.UNSUPPORTED_FORMAT;
        }
        if (message.contains("Based on the Current User stream, you seem to have supplied a PowerPoint95 file, which isn't supported"))
        {
            return UnprocessableReason.UNSUPPORTED_FORMAT;
        }

        // Encryption in old-format workbooks is reported as ENCRYPTED, not UNSUPPORTED_FORMAT.
        if (message.contains("Encryption not supported for Old Excel files"))
        {
            return UnprocessableReason.ENCRYPTED;
        }
        // Any message that is not null but matches none of the checks above, including an empty
        // one, ends up here.
        return UnprocessableReason.OTHER;
    }
}
