/*
 * Reasons for a match status. New FOUND results start at NONE, and declaration order sorts
 * results.
 */
package com.zenrelix.ascema.domainmodelpublic;

public enum ResultStatusReason {
    NONE,
    PROCESSED,
    ALERTED_AUTO,
    REDACTED,
    FALSE_MATCH,
    ALLOWED,
    NOT_REDACTED,
    DEVICE_REMOVED,
    QUARANTINED,
    DELETED_FROM_QUARANTINE,
    REVERTED_FROM_QUARANTINE,
    CUSTOM
}
