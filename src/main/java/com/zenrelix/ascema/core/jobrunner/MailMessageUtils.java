/*
 * Converts a PST message in createMimeMessageFromPst. It sets the headers first, then builds a
 * "mixed" multipart whose first part is an "alternative" multipart holding the plain body and any
 * HTML body, followed by one part per attachment. An embedded message goes back through the same
 * method. Any failure gives an empty Optional and a warning. An embedded message that cannot be
 * built is left out while the rest of the message goes on.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTMessage;
import com.pff.PSTRecipient;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds MIME messages from mail items held in other formats.
 */
public class MailMessageUtils {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * A MIME message with the sender, recipients, subject, date, plain and HTML bodies and the
     * attachments (embedded messages as message/rfc822) of an Outlook PST message.
     */
    public static Optional<MimeMessage> createMimeMessageFromPst(PSTMessage msg) {
        try {
            MimeMessage mime = new MimeMessage(Session.getInstance(System.getProperties()));
            mime.setSubject(msg.getSubject(), "UTF-8");
            // The client submit time is preferred, with the delivery time as fallback; with
            // neither, no sent date is set.
            Date sent = msg.getClientSubmitTime() != null ? msg.getClientSubmitTime() : msg.getMessageDeliveryTime();
            if (sent != null) {
                mime.setSentDate(sent);
            }
            String from = msg.getSenderEmailAddress();
            if (from != null && !from.isEmpty()) {
                mime.setFrom(address(from, msg.getSenderName()));
            }
            for (int i = 0; i < msg.getNumberOfRecipients(); i++) {
                PSTRecipient r = msg.getRecipient(i);
                // The SMTP address is used when present, else the PST email address; a recipient
                // with neither is skipped.
                String email = r.getSmtpAddress() != null && !r.getSmtpAddress().isEmpty() ? r.getSmtpAddress() : r.getEmailAddress();
                if (email == null || email.isEmpty()) {
                    continue;
                }
                // MAPI_CC and MAPI_BCC map to their MIME types; any other recipient type becomes
                // TO.
                Message.RecipientType type = switch (r.getRecipientType()) {
                    case PSTRecipient.MAPI_CC -> Message.RecipientType.CC;
                    case PSTRecipient.MAPI_BCC -> Message.RecipientType.BCC;
                    default -> Message.RecipientType.TO;
                };
                mime.addRecipient(type, address(email, r.getDisplayName()));
            }

            // The alternative part is added first, so the bodies come before the attachments in
            // the mixed multipart.
            Multipart mixed = new MimeMultipart("mixed");
            Multipart alternative = newChild(mixed, "alternative");
            MimeBodyPart text = new MimeBodyPart();
            // The plain part is always added, empty when there is no body, so the alternative
            // multipart never ends up with no parts.
            text.setText(msg.getBody() == null ? "" : msg.getBody(), "UTF-8");
            alternative.addBodyPart(text);
            String html = msg.getBodyHTML();
            if (html != null && !html.isEmpty()) {
                MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setContent(html, "text/html; charset=UTF-8");
                alternative.addBodyPart(htmlPart);
            }
            // Attachments are added in PST order; an exception from any of them ends the whole
            // build.
            for (int i = 0; i < msg.getNumberOfAttachments(); i++) {
                addAttachment(mixed, msg.getAttachment(i));
            }
            mime.setContent(mixed);
            // saveChanges updates the headers, such as Content-Type and Message-ID, from the
            // content just set.
            mime.saveChanges();
            return Optional.of(mime);
        } catch (MessagingException | PSTException | IOException ex) {
            LOG.warn("Cannot build MIME message from PST message: {}", ex.getMessage());
        }
        return Optional.empty();
    }

    private static InternetAddress address(String email, String name) throws MessagingException {
        try {
            return new InternetAddress(email, name, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return new InternetAddress(email);
        }
    }

    private static void addAttachment(Multipart mixed, PSTAttachment att) throws MessagingException, PSTException, IOException {
        MimeBodyPart part = new MimeBodyPart();
        // Embedded messages recurse; when the inner build fails, no part is added for this
        // attachment.
        if (att.getAttachMethod() == PSTAttachment.ATTACHMENT_METHOD_EMBEDDED) {
            Optional<MimeMessage> inner = createMimeMessageFromPst(att.getEmbeddedPSTMessage());
            if (inner.isEmpty()) {
                return;
            }
            part.setContent(inner.get(), "message/rfc822");
        } else {
            try (InputStream in = att.getFileInputStream()) {
                // An attachment without a data stream adds no part.
                if (in == null) {
                    return;
                }
                // Without a MIME tag the data is typed as application/octet-stream.
                String type = att.getMimeTag() == null || att.getMimeTag().isEmpty() ? "application/octet-stream" : att.getMimeTag();
                // ByteArrayDataSource reads the whole stream into memory here, so the part stays
                // readable after the stream is closed.
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(in, type)));
            }
            // The long file name is preferred over the short one; with neither, the part has no
            // file name.
            String name = att.getLongFilename() == null || att.getLongFilename().isEmpty() ? att.getFilename() : att.getLongFilename();
            if (name != null && !name.isEmpty()) {
                part.setFileName(name);
            }
        }
        mixed.addBodyPart(part);
    }

    /**
     * Adds a multipart of the given subtype as a part of the parent, and returns it.
     */
    protected static Multipart newChild(Multipart parent, String subtype) throws MessagingException {
        // A multipart can only sit inside a parent through a body part, hence the wrapper.
        MimeMultipart child = new MimeMultipart(subtype);
        MimeBodyPart wrapper = new MimeBodyPart();
        wrapper.setContent(child);
        parent.addBodyPart(wrapper);
        return child;
    }
}
