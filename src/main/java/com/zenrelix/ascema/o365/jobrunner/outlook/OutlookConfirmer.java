/*
 * Fetches an Outlook message again and feeds its text back through the confirm callback, so the
 * caller can check what the message now contains. The body and the subject are each passed to the
 * callback directly. Every non-empty file attachment goes through BaseConfirmer.runConfirm with
 * the same command and callback.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;
import com.microsoft.graph.beta.models.Attachment;
import com.microsoft.graph.beta.models.Message;

import java.util.List;
import java.util.Optional;

import org.apache.tika.metadata.Metadata;

/**
 * Holds only a static method; the client, ids, command and callback all arrive as arguments.
 */
public class OutlookConfirmer extends BaseConfirmer {

    /**
     * Returns ALL_FAILED_RESULTS_NOT_CHANGED when any of the three ids is missing, and
     * ALL_OK_RESULTS_NOT_CHANGED when the message can no longer be fetched. Otherwise the body is
     * confirmed first, using the iterator's own metadata and text extraction, and then the subject
     * alone with empty metadata.
     */
    public static ConfirmResultType confirmRedacted(O365Client client,
            O365ConfirmInfo confirmInfo,
            ConfirmCommand command,
            IConfirmCallback callback) {

        Optional<String> userOpt = confirmInfo.getUserId();
        Optional<String> folderOpt = confirmInfo.getFolderId();
        Optional<String> msgIdOpt = confirmInfo.getMessageId();

        if (userOpt.isPresent()
                && folderOpt.isPresent()
                && msgIdOpt.isPresent()) {

            String userId = userOpt.get();
            String folderId = folderOpt.get();
            String messageId = msgIdOpt.get();

            Optional<Message> msgOpt = client.getMessage(userId, folderId, messageId);
            if (msgOpt.isEmpty()) {
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }

            Message msg = msgOpt.get();

            Metadata md = OutlookIterator.createMetadata(OutlookIterator.getSender(msg), msg, "Email Body");
            callback.confirm(msg.getSubject(), new ParseResult(OutlookIterator.parseBodyText(msg), md));
            callback.confirm(msg.getSubject(), new ParseResult(msg.getSubject(), new Metadata()));

            ConfirmResultType ret = ConfirmResultType.CHECK_FLAG;
            // Attachments are fetched only when the message flags them, and only those matching
            // the iterator's file attachment type are read.
            if (msg.getHasAttachments()) {

                List<Attachment> attachments = client.getOutlookAttachments(userId, msg);

                for (Attachment attachment : attachments) {

                    if (attachment.getOdataType().equals(OutlookIterator.FILE_ATTACHMENT_TYPE)) {

                        byte[] decodedString = client.extractMailAttachmentContent(attachment);

                        // Every non-empty file attachment is checked; the first one that does not
                        // pass decides the result, else the last one's result stands.
                        if (decodedString.length > 0) {

                            ret = BaseConfirmer.runConfirm(attachment.getName(),
                                    decodedString,
                                    callback, command);
                            if (ret.equals(ConfirmResultType.SOME_FAILED)
                                    || ret.equals(ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED)) {
                                return ret;
                            }
                        }

                    }
                }
            }

            // CHECK_FLAG when no attachment content was checked, so the result depends only on
            // the body and subject callbacks.
            return ret;

        }

        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }
}
