/*
 * Checks that DateConverter writes Java dates as date-only DateTime values, and that it reads both
 * date-only values and full timestamps back as local midnight of the same day.
 */
package com.zenrelix.ascema.google.jobrunner.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.api.client.util.DateTime;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateConverterTest {

    @Test
    void labelDatesAreWrittenAndReadBackAsCalendarDays() {
        // GregorianCalendar months are zero-based, so month 2 is the third month, which gives the
        // 03 in the expected text; the time of day is dropped when writing.
        Date day = new GregorianCalendar(2024, 2, 5, 17, 30).getTime();

        List<DateTime> written = DateConverter.fromJavaDate(List.of(day));
        assertEquals("2024-03-05", written.get(0).toStringRfc3339());

        // A timestamp with a time of day and the date-only value written above must both become
        // the same local midnight.
        List<Date> read = DateConverter.toJavaDate(List.of(new DateTime("2024-03-05T10:00:00Z"), written.get(0)));
        Date midnight = new GregorianCalendar(2024, 2, 5).getTime();
        assertEquals(List.of(midnight, midnight), read);
    }
}
