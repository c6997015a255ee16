/*
 * Holds one attachment's size, title, content type and raw created and modified date strings read
 * from JSON. On request it converts those strings to Instants through the shared formatter,
 * falling back to a default the caller supplies.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;

import org.json.JSONObject;

@SuppressWarnings("EqualsAndHashcode")
public class AttachmentMetadata {
    
    /**
     * Reads the nested "date" field and uses an empty string when it is absent.
     */
    static class AttachmentDate {
        public String date = "";
        
        public AttachmentDate(JSONObject obj) {
            this.date = obj.optString("date", "");
        }
    }
    /**
     * -1 marks a missing size and hasFileSize tests for it, so a JSON size of -1 also counts as
     * missing.
     */
    private int fileSize = -1;
    private final String title;
    private final String contentType;
    private String createdDate;
    private String lastUpdated;

    /**
     * Shared static SimpleDateFormat, which is not thread-safe. The pattern uses HH, a 24-hour
     * field, and Z, which expects offsets such as +0000.
     */
    private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    
    /**
     * A missing title or content type becomes an empty string, while the date fields stay null
     * unless their nested objects exist.
     */
    AttachmentMetadata(JSONObject obj) {
        this.fileSize = obj.optInt("fileSize", -1);
        this.title = obj.optString("title", "");
        this.contentType = obj.optString("contentType", "");
        JSONObject dateObj = obj.optJSONObject("createdDate");
        if (dateObj != null) {
            this.createdDate = new AttachmentDate(dateObj).date;
        }
        dateObj = obj.optJSONObject("lastModifiedDate");
        if (dateObj != null) {
            this.lastUpdated = new AttachmentDate(dateObj).date;
        }
    }
    
    public int getFileSize() {
        return fileSize;
    }
    
    public boolean hasFileSize() {
        return (fileSize != -1);
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the default for a null, empty or unparseable lastUpdated string; a string without a
     * numeric offset such as +0000 fails the pattern and also falls back.
     */
    public Instant getModificationDate(Instant defaultDate) {
        if (lastUpdated == null || lastUpdated.isEmpty()) {
            return defaultDate;
        }
        try {
            return df.parse(lastUpdated).toInstant();
        } catch (ParseException e) {
            return defaultDate;
        }
    }

    /**
     * Applies the same fallback rules as getModificationDate to the created date.
     */
    public Instant getCreationDate(Instant defaultDate) {
        if (createdDate == null || createdDate.isEmpty()) {
            return defaultDate;
        }
        try {
            return df.parse(createdDate).toInstant();
        } catch (ParseException e) {
            return defaultDate;
        }
    }
}
