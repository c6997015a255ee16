/*
 * Wraps a serializable copy of a Gmail message and, while it is being built, walks the message's
 * MIME tree once. The walk keeps the first plain and the first HTML text body and stores every
 * other leaf part in memory as an attachment. Subject, sender, recipients and MD5 are read from
 * the wrapped MimeMessage on each call. Id, labels, date and size come from the
 * SerializableMimeMessage accessors. The parsed fields are filled only by the constructor and are
 * only read after that.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.google.api.services.gmail.model.Message;

import jakarta.activation.DataSource;
import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * A Gmail message split into its plain and HTML bodies and its attachments, over the serializable
 * form that the mail cache stores.
 */
public class ParsedMimeMessage {

    private final SerializableMimeMessage message;
    private final List<DataSource> attachments = new ArrayList<>();
    private String plainContent;
    private String htmlContent;

    /**
     * Converts the Gmail API message to its serializable form first, then goes through the other
     * constructor, so both ways in parse in the same way.
     */
    public ParsedMimeMessage(Session session, Message msg) throws MessagingException, IOException {
        this(new SerializableMimeMessage(session, msg));
    }

    public ParsedMimeMessage(SerializableMimeMessage message) throws MessagingException, IOException {
        this.message = message;
        // Parsing runs inside the constructor, so content that can't be read fails the
        // construction with the exception instead of leaving a half-filled object.
        parse(message.getMimeMessage());
    }

    /**
     * The first text/plain and text/html bodies that are not attachments give the content; every
     * other leaf part, named or inline, is an attachment.
     */
    private void parse(Part part) throws MessagingException, IOException {
        // Containers are walked depth first in part order, so "first" body means first in document
        // order; a container itself is never content or an attachment.
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                parse(mp.getBodyPart(i));
            }
            return;
        }
        // Either test is enough: an attachment disposition in any letter case, or any file name
        // even on an inline part. For example, an inline image named logo.png goes to the
        // attachments.
        boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
        // Only the first text/plain body that qualifies is kept. A second one fails the null check
        // and falls through to the attachment branch, and the same holds for HTML.
        if (!attachment && plainContent == null && part.isMimeType("text/plain")) {
            plainContent = part.getContent().toString();
        } else if (!attachment && htmlContent == null && part.isMimeType("text/html")) {
            htmlContent = part.getContent().toString();
        } else {
            // Reads the whole decoded stream into memory with the part's full content type. The
            // name stays null for unnamed parts, such as a second plain body.
            ByteArrayDataSource ds = new ByteArrayDataSource(part.getInputStream(), part.getContentType());
            ds.setName(part.getFileName());
            attachments.add(ds);
        }
    }

    public SerializableMimeMessage getMimeMessage() {
        return message;
    }

    public String getId() {
        return message.getId();
    }

    public String getMessageID() {
        return message.getMessageID();
    }

    public String getLabels() {
        return message.getLabels();
    }

    public Instant getSentDate() {
        return message.getSentDate();
    }

    public Integer getSize() {
        return message.getSize();
    }

    /**
     * The message in the Gmail web client.
     */
    public String getLink() {
        // Built from the Gmail id that getId returns, not from the Message-ID header.
        return "https://mail.google.com/mail/u/0/#all/" + message.getId();
    }

    public String getSubject() throws MessagingException {
        return message.getMimeMessage().getSubject();
    }

    public String getContentMD5() throws MessagingException {
        return message.getMimeMessage().getContentMD5();
    }

    /**
     * The address of the first sender, or null when there is none.
     */
    public String getFrom() throws MessagingException {
        Address[] from = message.getMimeMessage().getFrom();
        // A missing From header and an empty one both give null.
        if (from == null || from.length == 0) {
            return null;
        }
        // An address that is not an InternetAddress falls back to its string form, so the result
        // is not always a bare e-mail address.
        return from[0] instanceof InternetAddress ia ? ia.getAddress() : from[0].toString();
    }

    /**
     * To, Cc and Bcc recipients; null when the message has none.
     */
    public InternetAddress[] getAllRecipients() throws MessagingException {
        Address[] all = message.getMimeMessage().getAllRecipients();
        if (all == null) {
            return null;
        }
        List<InternetAddress> ret = new ArrayList<>();
        for (Address a : all) {
            // Recipients of other address types are dropped, so the array can be empty even when
            // the message has recipients.
            if (a instanceof InternetAddress ia) {
                ret.add(ia);
            }
        }
        return ret.toArray(new InternetAddress[0]);
    }

    public boolean hasPlainContent() {
        return plainContent != null;
    }

    public String getPlainContent() {
        return plainContent;
    }

    public boolean hasHtmlContent() {
        return htmlContent != null;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    public List<DataSource> getAttachmentList() {
        return attachments;
    }
}
