/*
 * Lists the units a deferred delay can use and maps each one to the java.time ChronoUnit of the
 * same name.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.time.temporal.ChronoUnit;

/**
 * Unit of a deferred action's delay.
 */
public enum DeferredTimeUnit {
    MINUTES,
    HOURS,
    DAYS,
    WEEKS,
    MONTHS;

    public static ChronoUnit toChronoUnit(DeferredTimeUnit unit) {
        // A null unit makes the switch throw NullPointerException.
        return switch (unit) {
            case MINUTES -> ChronoUnit.MINUTES;
            case HOURS -> ChronoUnit.HOURS;
            case DAYS -> ChronoUnit.DAYS;
            case WEEKS -> ChronoUnit.WEEKS;
            case MONTHS -> ChronoUnit.MONTHS;
        };
    }
}
