/*
 * Reasons a file can be reported as unprocessable.
 */
package com.zenrelix.ascema.parsers;

public enum UnprocessableReason {
    ACCESS_PERMISSION,
    CORRUPTED,
    ENCRYPTED,
    MEMORY_LIMIT,
    UNSUPPORTED_FORMAT,
    WRITE_LIMIT,
    ZERO_BYTE,
    OTHER;
}
