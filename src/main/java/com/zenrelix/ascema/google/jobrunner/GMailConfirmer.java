/*
 * Re-checks a Gmail message that was found earlier. It gets credentials for the recorded user or
 * group, fetches the message in raw form, parses it as MIME, and passes the body text and the
 * attachments to the confirm callback. The outcome comes back as a ConfirmResultType. A message
 * that no longer exists, through a 404 or a null reply, counts as all ok and unchanged. Missing
 * ids or credentials, and API or I/O errors, count as all failed.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.auth.oauth2.GoogleCredentials;

import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GMailConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(GMailConfirmer.class.getName());

    /**
     * Re-fetches a Gmail message and re-checks its body and each non-ignored attachment
     * through the callback. The user id takes priority over the group id for both the credentials
     * and the mailbox id.
     */
    static ConfirmResultType confirmRedacted(GoogleConfirmInfo confirmInfo, ConfirmCommand command, IConfirmCallback callback) {
        Optional<String> userOpt = confirmInfo.getUserId();
        Optional<String> groupOpt = confirmInfo.getGroupId();
        Optional<String> msgOpt = confirmInfo.getMessageId();

        Optional<GoogleCredentials> credsOpt = Optional.empty();

        if (userOpt.isPresent()) {
            credsOpt = GoogleCredentialsFactory.getCredentailsForUser(userOpt.get());
        } else if (groupOpt.isPresent()) {
            credsOpt = GoogleCredentialsFactory.getCredentailsForUser(groupOpt.get());
        }

        // Both credentials and a message id are required; without either, the method falls through
        // to the final failed result.
        if (credsOpt.isPresent() && msgOpt.isPresent()) {
            Gmail gmail = ServiceFactory.getInstance().getGmailFromCredentials(credsOpt.get());

            // The same user-over-group priority picks the mailbox id passed to the Gmail API.
            String id = null;

            if (userOpt.isPresent()) {
                id = userOpt.get();
            } else if (groupOpt.isPresent()) {
                id = groupOpt.get();
            }

            if (id != null) {
                try {
                    // The raw format returns the whole message as one encoded string rather than a
                    // tree of parts, and ParsedMimeMessage is built from it.
                    Message msg = gmail.users().messages().get(id, msgOpt.get()).setFormat("raw").execute();

                    if (msg == null) {
                        return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
                    }

                    Properties props = new Properties();
                    // The session is used only to parse MIME; getDefaultInstance returns a
                    // JVM-wide shared session.
                    Session session = Session.getDefaultInstance(props, null);

                    ParsedMimeMessage email = new ParsedMimeMessage(session, msg);

                    // The body is checked under the subject, and its outcome reaches only the
                    // callback. ret stays CHECK_FLAG when no attachment is checked.
                    ParseResult res = new ParseResult(GMailIterator.parseBodyText(email),
                            GMailIterator.createMetadata(email.getFrom(), email, "Email Body"));

                    callback.confirm(email.getSubject(), res);

                    ConfirmResultType ret = ConfirmResultType.CHECK_FLAG;
                    if (email.hasAttachments()) {
                        for (DataSource attachment : email.getAttachmentList()) {
                            // Attachments of ignored content types, and attachments with no
                            // stream, are not checked at all.
                            if (!FileHelpers.isIgnoreType(attachment.getContentType())) {
                                InputStream attachmentStream = attachment.getInputStream();

                                if (attachmentStream != null) {
                                    // Every readable attachment is confirmed; the first one that
                                    // does not pass decides the result, else the last one's
                                    // result stands.
                                    ret = runConfirm(email.getId(), attachmentStream,
                                            callback, command);
                                    if (ret.equals(ConfirmResultType.SOME_FAILED)
                                            || ret.equals(ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED)) {
                                        return ret;
                                    }
                                }
                            }
                        }
                    }

                    return ret;

                } catch (GoogleJsonResponseException ex) {
                    // A 404 means the message is gone, which is treated as all ok and unchanged.
                    if (ex.getStatusCode() == 404) {
                        LOG.info("404 response");
                        return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
                    }

                    Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, null, ex);
                    return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
                } catch (IOException ex) {
                    Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, null, ex);
                    return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
                } catch (MessagingException ex) {
                    Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        }

        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }

}
