/*
 * Converts OneNote pages, Teams chat messages and Outlook messages from the Graph models into
 * jakarta.mail MimeMessage objects. Each method builds a mixed multipart that holds the file
 * attachments, with an alternative child for the body. An HTML body goes inside a related part
 * under the alternative one; only the chat and Outlook methods can produce a plain text body
 * instead. Attachment content comes from the client as a stream or as base64 bytes, or from the
 * chat message itself. A MessagingException is logged and turned into an empty Optional, so
 * callers do not receive a partly built message in that case.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

import com.zenrelix.ascema.core.jobrunner.MailMessageUtils;
import com.zenrelix.ascema.o365.jobrunner.ChatMessageUtils;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.microsoft.graph.beta.models.Attachment;
import com.microsoft.graph.beta.models.BodyType;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.ChatMessageAttachment;
import com.microsoft.graph.beta.models.FollowupFlagStatus;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.OnenotePage;
import com.microsoft.graph.beta.models.Recipient;
import com.microsoft.graph.beta.models.User;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Flags;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.PreencodedMimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class O365MailMessageUtils extends MailMessageUtils
{
       private static final Logger LOG = Logger.getLogger(O365MailMessageUtils.class.getName());


    /**
     * The subject is the path passed in and the sender is the user or group email. The sent date
     * is taken from the parent notebook's last modified time, and only when a parent notebook is
     * present.
     */
    public static Optional<MimeMessage> createMimeMessageFromNote( O365Client client, Document doc, OnenotePage page, String path, UserOrGroup ug ) 
    {
        try {
            // The session is built from the JVM system properties and only serves to construct the
            // message; nothing here sends it.
            MimeMessage mimeMessage = new MimeMessage(Session.getInstance(System.getProperties()));
            mimeMessage.setSubject(path);
            if (page.getParentNotebook() != null)
                mimeMessage.setSentDate(Date.from(page.getParentNotebook().getLastModifiedDateTime().toInstant()));
            mimeMessage.setFrom(ug.getEmail());
            
            Multipart mpMixed = new MimeMultipart("mixed");
            Multipart mpMixedAlternative = newChild(mpMixed, "alternative");

            Multipart mpRelated = newChild(mpMixedAlternative, "related");
            // embedded attachments are referenced by <object> elements
            Elements elems = doc.getElementsByTag("object");
            if (elems != null)
            {
                for (Element elem : elems)
                {
                    Attributes attrs = elem.attributes();
                    if (attrs != null)
                    {
                        // The data attribute is the reference handed to the client to fetch the
                        // content, and data-attachment supplies the file name. Objects whose data
                        // attribute is missing or empty are skipped.
                        String dataAttr = attrs.get("data");
                        String fileName = attrs.get("data-attachment");
                        if (dataAttr != null && !dataAttr.isEmpty())
                        {
                            try 
                            (InputStream attachmentIs = client.getNotesAttachmentContent( ug, dataAttr) )
                            {
                                // Create a new MimeBodyPart for the attachment
                                MimeBodyPart attachmentBodyPart = new MimeBodyPart();
                                // Create a DataSource from the attachment stream
                                DataSource source = new ByteArrayDataSource(attachmentIs, "application/octet-stream");
                                // ByteArrayDataSource reads the whole stream into memory before
                                // the try block closes it, so the part still has its content after
                                // the stream is closed.
                                attachmentBodyPart.setDataHandler(new DataHandler(source));
                                attachmentBodyPart.setFileName(fileName);
                                // Add the attachment to the multipart
                                mpMixed.addBodyPart(attachmentBodyPart);
                                
                            } catch (IOException ex) {
                                // A read failure skips only this attachment; the remaining objects
                                // and the body are still processed.
                                Logger.getLogger(O365MailMessageUtils.class.getName()).log(Level.WARNING, null, ex);
                            }
                        }
                    }
                }
            }
            MimeBodyPart html = new MimeBodyPart();
            // The HTML body is the whole jsoup document serialised as it stands, including the
            // object elements that referenced the attachments.
            html.setContent(doc.toString(), "text/html");

            mpRelated.addBodyPart(html);

            mimeMessage.setContent(mpMixed);
            return Optional.of( mimeMessage);

        } catch (MessagingException ex) {
            Logger.getLogger(O365MailMessageUtils.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }
    public static Optional<MimeMessage> createMimeMessageFromChat( O365Client client, ChatMessage msg, String path ) 
    {
        try {
            MimeMessage mimeMessage = new MimeMessage(Session.getInstance(System.getProperties()));
            mimeMessage.setSubject(path);
            mimeMessage.setSentDate(Date.from(ChatMessageUtils.parseCreatedDateTime(msg).atZone(ZoneId.systemDefault()).toInstant()));
            Optional<User> userOpt = client.getUserFromId(ChatMessageUtils.getFromUserId(msg));
            // The From header is set only when the sender's user id resolves to a user; otherwise
            // the message has no sender.
            if (userOpt.isPresent())
                mimeMessage.setFrom(userOpt.get().getMail());
            
            Multipart mpMixed = new MimeMultipart("mixed");
            Multipart mpMixedAlternative = newChild(mpMixed, "alternative");

            
            
            // file parts
            List<ChatMessageAttachment> attachments = msg.getAttachments();
            if (attachments != null && !attachments.isEmpty())
            {
                for (ChatMessageAttachment attachment : attachments)
                {
                    // Only attachments whose content type equals the Graph file attachment type
                    // are copied; all others are left out.
                    if (attachment.getContentType().equals("#microsoft.graph.fileAttachment"))
                    {
                        byte[] base64Content = attachment.getContent().getBytes();
                        // The content string's bytes go into a PreencodedMimeBodyPart, which
                        // writes them unchanged as the base64 body instead of encoding them again,
                        // so the content must already be base64 text.
                        MimeBodyPart filePart = new PreencodedMimeBodyPart("base64");
                        filePart.setContent(base64Content, "application/octet-stream");
                        filePart.setFileName(attachment.getName());
                        mpMixed.addBodyPart(filePart);
                    }
                }
            }
             MimeBodyPart text = new MimeBodyPart();
             MimeBodyPart html = new MimeBodyPart();
            // An HTML body goes into a new related part under alternative; plain text goes
            // straight into alternative.
            if (ChatMessageUtils.isHtml(msg))
            {
                html.setContent(msg.getBody().getContent(), "text/html");
                Multipart mpRelated = newChild(mpMixedAlternative, "related");
                mpRelated.addBodyPart(html);
                
            } else 
            {
                
                text.setContent(msg.getBody().getContent(),"text/plain");
                mpMixedAlternative.addBodyPart(text);
            }
            
            
            mimeMessage.setContent(mpMixed);
            return Optional.of(mimeMessage);
        } catch (MessagingException ex) {
            Logger.getLogger(O365MailMessageUtils.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }
     
    /**
     * Outlook messages keep their subject, sent date, flag and read state, sender and all three
     * recipient lists.
     */
    public static Optional<MimeMessage> createMimeMessageFromOutlook(Message msg,O365Client client, String userId) 
    {
        try {
            MimeMessage mimeMessage = new MimeMessage(Session.getInstance(System.getProperties()));
            mimeMessage.setSubject(msg.getSubject());
            if (msg.getSentDateTime() != null)
                mimeMessage.setSentDate(Date.from(msg.getSentDateTime().toInstant()));
            // The flag, read state and all recipient lists must be non-null, or a
            // NullPointerException ends the conversion.
            mimeMessage.setFlag(Flags.Flag.FLAGGED, msg.getFlag().getFlagStatus().equals(FollowupFlagStatus.Flagged));
            mimeMessage.setFlag(Flags.Flag.SEEN, msg.getIsRead());
            if (msg.getFrom() != null)
                mimeMessage.setFrom(msg.getFrom().getEmailAddress().getAddress());
            
            // addRecipients parses each address string. An address it cannot parse throws
            // AddressException, which is a MessagingException, so the whole conversion returns
            // empty.
            for (Recipient rec : msg.getToRecipients())
                mimeMessage.addRecipients(jakarta.mail.Message.RecipientType.TO, rec.getEmailAddress().getAddress());
            
            for (Recipient rec : msg.getCcRecipients())
                mimeMessage.addRecipients(jakarta.mail.Message.RecipientType.CC, rec.getEmailAddress().getAddress());
            
            
            
            for (Recipient rec : msg.getBccRecipients())
                mimeMessage.addRecipients(jakarta.mail.Message.RecipientType.BCC, rec.getEmailAddress().getAddress());

            Multipart mpMixed = new MimeMultipart("mixed");
            Multipart mpMixedAlternative = newChild(mpMixed, "alternative");

            
            
            // file parts
            if (msg.getHasAttachments())
            {
                // Attachments are fetched only when the message reports having them; the Boolean
                // is unboxed, so it must be set.
                List<Attachment> attachments = client.getOutlookAttachments(userId, msg);
                for (Attachment attachment : attachments)
                {
                    if (attachment.getOdataType().equals("#microsoft.graph.fileAttachment"))
                    {
                        // The client supplies the content already base64-encoded, which matches
                        // the preencoded part that writes it unchanged.
                        byte[] base64Content = client.extractMailAttachmentAsBase64(attachment);
                        MimeBodyPart filePart = new PreencodedMimeBodyPart("base64");
                        filePart.setContent(base64Content, "application/octet-stream");
                        filePart.setFileName(attachment.getName());
                        mpMixed.addBodyPart(filePart);
                    }
                }
            }
             MimeBodyPart text = new MimeBodyPart();
             MimeBodyPart html = new MimeBodyPart();
            // Any body type other than Html is written as text/plain.
            if (msg.getBody().getContentType().equals(BodyType.Html))
            {
                html.setContent(msg.getBody().getContent(), "text/html");
                Multipart mpRelated = newChild(mpMixedAlternative, "related");
                mpRelated.addBodyPart(html);
                
            } else 
            {
                
                text.setContent(msg.getBody().getContent(),"text/plain");
                mpMixedAlternative.addBodyPart(text);
            }
            
            
            mimeMessage.setContent(mpMixed);
            return Optional.of(mimeMessage);
        } catch (MessagingException ex) {
            Logger.getLogger(O365MailMessageUtils.class.getName()).log(Level.WARNING, null, ex);
        }
        return Optional.empty();
    }
}
