/*
 * Describes a delay as a unit and an integer amount, and turns it into an absolute due date
 * counted from the current moment.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DeferredTime implements Serializable
{

    private static final long serialVersionUID = 1L;

    private final DeferredTimeUnit unit;
    private final int value;

    /**
     * Defaults to zero days, so toDateDueFromNow gives the current time.
     */
    public DeferredTime()
    {
        this.unit = DeferredTimeUnit.DAYS;
        this.value = 0;
    }

    public DeferredTime(DeferredTimeUnit unit, int value)
    {
        this.unit = unit;
        this.value = value;
    }

    public DeferredTimeUnit getUnit()
    {
        return unit;
    }

    public int getValue()
    {
        return value;
    }

    public Date toDateDueFromNow()
    {

        // Adds the amount in local time, so DAYS with 3 gives now plus three days, and then
        // converts through the system default zone to a Date.
        LocalDateTime now = LocalDateTime.now();
        now = now.plus(value, DeferredTimeUnit.toChronoUnit(unit));
        return Date.from(now.atZone(ZoneId.systemDefault()).toInstant());

    }

}
