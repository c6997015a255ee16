/*
 * Holds the email headers taken from one parsed part's metadata and decides whether that part
 * counts as an email. The metadata constructor reads the recipient and sender, falling back to
 * message header keys for each. It takes the client submit time as the sent date, or the created
 * date when that is absent. The email flag is set only when both sender and recipient are
 * non-empty, and getEmailDetails joins the stored fields into one summary line.
 */
package com.zenrelix.ascema.core.fileinfo;

import com.zenrelix.ascema.parsers.MetadataWrapper;

import java.io.Serializable;

import org.apache.tika.metadata.TikaCoreProperties;

public class EmailSubPartDetails implements Serializable{
    private static final long serialVersionUID = 1l;

    private String to;
    private String from;
    private final String title;
    private final String sentDate;
    private final String descriptorNodeId;
    private final boolean isEmail;

    /**
     * Every field is an empty string and the part is never an email, so this serves as the
     * placeholder for parts that have no email metadata.
     */
    public EmailSubPartDetails() {
        isEmail = false;
        to = "";
        from = "";
        title = "";
        sentDate = "";
        descriptorNodeId = "";
    }
    
    public EmailSubPartDetails(MetadataWrapper md) {
        String createdDate = md.get(TikaCoreProperties.CREATED);
        to = md.get(MetadataWrapper.TO_EMAIL);
        if (to == null) {
            to = md.get("Message-To");
        }
        title = md.get(TikaCoreProperties.TITLE);
        descriptorNodeId = md.get("descriptorNodeId");
        
        from = md.get(MetadataWrapper.FROM_EMAIL);
        if (from == null) {
            from = md.get("Message-From");
        }
        // Only the first submit-time value is used; when the key is missing or has no values the
        // created date is used instead, which may itself be null.
        String[] arr = md.getValues("meta:mapi-msg-client-submit-time");
        if (arr != null && arr.length > 0) {
            sentDate = arr[0];
        } else {
            sentDate = createdDate;
        }
        // For example, to "a@x" with from "" gives false, as does a null sender left after both
        // lookups.
        isEmail = (to != null && !to.isEmpty() && from != null && !from.isEmpty());
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getTitle() {
        return title;
    }

    public String getSentDate() {
        return sentDate;
    }

    public String getDescriptorNodeId() {
        return descriptorNodeId;
    }

    public boolean isIsEmail() {
        return isEmail;
    }

    /**
     * The creator is passed in because this class holds none. Null or empty fields are skipped,
     * and each field but the date ends in a comma. So title "Q3", no creator and from "a" gives
     * "Title: Q3, From: a,".
     */
    String getEmailDetails(String creator) {
        StringBuilder builder = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            builder.append("Title: ").append(title).append(",");
        }
        if (creator != null && !creator.isEmpty()) {
            builder.append(" Creator: ").append(creator).append(",");
        }
        if (from != null && !from.isEmpty()) {
            builder.append(" From: ").append(from).append(",");
        }
        if (to != null && !to.isEmpty()) {
            builder.append(" To: ").append(to).append(",");
        }
        if (sentDate != null && !sentDate.isEmpty()) {
            builder.append(" Date: ").append(sentDate);
        }
        return builder.toString();
    }
    
}
