/*
 * Lifecycle states of a match; declaration order drives PatternMatchResult.compareTo.
 */
package com.zenrelix.ascema.domainmodelpublic;

public enum ResultStatus {
    FOUND,
    ALERTED,
    QUARANTINED,
    RESOLVED_BY_USER,
    CONFIRMED_RESOLVED
}
