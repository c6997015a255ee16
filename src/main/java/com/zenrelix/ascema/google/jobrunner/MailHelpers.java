package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.emailalerts.EmailFormatter;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleCloudCredentialsWrapper;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class MailHelpers {
    private static final Logger LOG = Logger.getLogger(MailHelpers.class.getName());

    private EmailFormatter emailFormatter;
    /**
     * Labels are cached by user id and label id together, so each user gets their own entry for
     * up to 10 minutes.
     */
    private final Cache<String, Label> labelIdToLabel = CacheBuilder.newBuilder().
            maximumSize(128).expireAfterWrite(10, TimeUnit.MINUTES).build();
   private final Properties props = new Properties();
    private final Session session = Session.getDefaultInstance(props, null);
    private final SettingsFile settings = SettingsFile.getInstance();

    public MailHelpers() {
        try {
            // If the formatter cannot be built it stays null and sendEmail returns false.
            this.emailFormatter = new EmailFormatter(WorkingFolder.getWorkingFolder());
        } catch (IOException ex) {
            Logger.getLogger(MailHelpers.class.getName()).log(Level.WARNING, null, ex);
        }
    }
    
    public Label getLabelFromId(String userId, String labelId, Gmail gmail) {
        try {
            // The loader runs only on a cache miss; a failed API call is wrapped in
            // ExecutionException and yields null, which is not cached.
            return labelIdToLabel.get(userId + "\u0000" + labelId, () -> {
                Label label = gmail.users().labels().get(userId, labelId).execute();
                return label;
            });
        } catch (ExecutionException ex) {
            Logger.getLogger(MailHelpers.class.getName()).log(Level.WARNING, null, ex);
            return null;
        }
    }
    
    /**
     * Sends an alert to the admin address from the stored cloud credentials, not to the given
     * user, whose email and id only go to the log and link; returns true only when Gmail returns a
     * sent message.
     */
    public boolean sendEmail(Gmail gmail, ServerUIDetails ui, CloudUser user, String cc, String title, String bodytext) {
        try {
            LOG.log(Level.INFO, "Send alert message to {0}", user.getEmail());
            if(this.emailFormatter == null) {
                LOG.warning("no email formatter to send email");
                return false;
            }
            String contentType = "text/html; charset=UTF-8";
            String body = this.emailFormatter.getHtmlEmailBody(bodytext, ui.getUrlForGoogle(user.getId()));
            // if there is no HTML body, fall back to a plain text message
            if(body == null || body.isEmpty()) {
                body = this.emailFormatter.getPlainTextEmailBody(bodytext, ui.getUrlForGoogle(user.getId()));
                // Empty content type means the header is left out and setText's plain text default
                // applies.
                contentType = "";
            }
            
            Optional<CloudCredentials> ccopt = this.settings.getCloudCredentials();
            if(ccopt.isEmpty()) {
                LOG.warning("no credentails to send email");
                return false;
            }
            GoogleCloudCredentialsWrapper gcc = new GoogleCloudCredentialsWrapper(ccopt.get());
            
            MimeMessage email = new MimeMessage(session);

            // An empty From address; Gmail fills in the sender for the "me" account.
            email.setFrom(new InternetAddress());
            
            // Set to the admin's email address
            email.addRecipient(
                    Message.RecipientType.TO,
                    new InternetAddress(gcc.getAdminEmail()));
            email.setSubject(title);
            email.setText(body);
            if(!contentType.isEmpty()) {
                email.setHeader("Content-Type", contentType);
            }
            
            if (cc != null && !cc.isEmpty()) {
                // optional CC recipient
                email.addRecipient(
                        Message.RecipientType.CC,
                        new InternetAddress(cc));
            }

            // send through the Gmail API as a raw, base64url-encoded message
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                email.writeTo(buffer);
                byte[] bytes = buffer.toByteArray();
                // The Gmail API's raw field takes the whole MIME message in URL-safe base64
                // without padding.
                String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
                com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
                message.setRaw(encodedEmail);

                // "me" stands for the account the Gmail client is authorised as.
                com.google.api.services.gmail.model.Message sent = gmail.users().messages().send("me", message).execute();
                
                if(sent == null) return false;

                LOG.log(Level.INFO, "Sent message {0}", sent.getId());
                return true;
            } catch (IOException ex) {
                Logger.getLogger(GoogleMonitor.class.getName()).log(Level.WARNING, null, ex);
                return false;
            }
        } catch (AddressException ex) {
            Logger.getLogger(GoogleMonitor.class.getName()).log(Level.WARNING, null, ex);
            return false;
        } catch (MessagingException ex) {
            Logger.getLogger(GoogleMonitor.class.getName()).log(Level.WARNING, null, ex);
        }
        return false;
    }
}
