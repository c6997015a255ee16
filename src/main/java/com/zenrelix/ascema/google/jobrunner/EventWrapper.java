/*
 * Wraps a Google Calendar Event so callers get fallbacks instead of nulls for missing parts.
 * Missing attachments or attendees give empty lists. A missing creator or time gives an empty
 * string, a missing created time gives Instant.MIN, and a missing start or end gives 0. Start and
 * end prefer the date-time of a timed event and fall back to the date of an all-day event.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttachment;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

/**
 * wrapper class for Google calendar events
 */
public class EventWrapper {
    
    private final Event event;
    
    public EventWrapper(Event event) {
        this.event = event;
    }

    public String getStatus() {
        return event.getStatus();
    }

    public String getDescription() {
        return event.getDescription();
    }
    
    public List<EventAttachment> getAttachments() {
        // Returns the event's own list when present, otherwise an immutable empty list.
        if (null!=event.getAttachments()) {
            return event.getAttachments();
        }
        return Collections.emptyList();
    }

    public String getSummary() {
        return event.getSummary();
    }

    public String getICalUID() {
        return event.getICalUID();
    }
    
    public List<EventAttendee> getAttendees() {
        if (null!=event.getAttendees()) return event.getAttendees();
        return  Collections.emptyList();
    }

    public Instant getCreated() {
        DateTime dt = event.getCreated();
        // Converts through the RFC 3339 text; Instant.MIN for a missing created time sorts before
        // any real time.
        if (dt!=null) return Instant.parse(dt.toStringRfc3339());
        return Instant.MIN;
    }

    public String getCreatorEmail() {
        Event.Creator  creator = event.getCreator();
        if (creator!=null) return creator.getEmail();
        return "";
    }

    /**
     * The date-time wins over the date; 0 is returned when neither is set, which looks the same as
     * the epoch itself.
     */
    public long getStartAsMillisSinceEpoch() {
        EventDateTime dt = event.getStart();
        if (dt!=null) {
            if (dt.getDateTime()!=null) return dt.getDateTime().getValue();
            // all-day events only carry a date
            if (dt.getDate()!=null) return dt.getDate().getValue();
        }
        return 0;
    }
    
    
    /**
     * Same preference as the millisecond form: the date-time text first, then the date text, and
     * an empty string when both are missing.
     */
    public String getStartAsString() {
        EventDateTime dt = event.getStart();
        if (dt==null) return "";
        
        if (dt.getDateTime()!=null) return dt.getDateTime().toStringRfc3339();
        if (dt.getDate()!=null) return dt.getDate().toStringRfc3339();
        return "";
    }


    /**
     * Mirrors the start lookup on the event's end, with 0 when no end time or date is set.
     */
    public long getEndAsMillisSinceEpoch() {
        EventDateTime dt = event.getEnd();
        if (dt!=null) {
            if (dt.getDateTime()!=null) return dt.getDateTime().getValue();
            // all-day events only carry a date
            if (dt.getDate()!=null) return dt.getDate().getValue();
        }
        return 0;
    }
    
        
    /**
     * Mirrors getStartAsString on the end, with an empty string when the end is missing.
     */
    public String getEndAsString() {
        EventDateTime dt = event.getEnd();
        if (dt==null) return "";
        if (dt.getDateTime()!=null) return dt.getDateTime().toStringRfc3339();
        if (dt.getDate()!=null) return dt.getDate().toStringRfc3339();
        return "";
    }

    public String getId() {
        return event.getId();
    }

    /**
     * Gives the RFC 3339 text of the creation time, or an empty string where getCreated returns
     * Instant.MIN.
     */
    public String getCreatedString() {
        DateTime dt = event.getCreated();
        if (dt!=null) return dt.toStringRfc3339();
        return "";
    }

    public String getHtmlLink() {
        return event.getHtmlLink();
    }


}
