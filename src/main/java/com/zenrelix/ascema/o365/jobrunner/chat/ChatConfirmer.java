/*
 * Re-checks a redacted chat message. It fetches the message again by the user, chat and message
 * ids stored in the confirm info, reports the parsed body text through the callback, and then
 * hands the first file attachment to the base class's runConfirm.
 */
package com.zenrelix.ascema.o365.jobrunner.chat;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.o365.jobrunner.ChatMessageUtils;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.tika.metadata.Metadata;

public class ChatConfirmer extends BaseConfirmer {

    public static ConfirmResultType confirmRedacted(O365Client client, O365ConfirmInfo confirmInfo, ConfirmCommand command, IConfirmCallback callback) {
        var userOpt = confirmInfo.getUserId();
        var chatOpt = confirmInfo.getChatId();        
        var messageOpt = confirmInfo.getMessageId();
        
        // All three ids are needed to address the message, so if any is absent nothing can be
        // fetched and the whole confirmation counts as failed.
        if (!userOpt.isPresent()
            || !messageOpt.isPresent()
            || !chatOpt.isPresent()) {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }

        var message = client.getChatMessage(userOpt.get(), chatOpt.get(), messageOpt.get());
        // A message that can no longer be found is reported as OK with unchanged results, not as a
        // failure.
        if (message.isEmpty()) {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
        // The body is parsed with empty metadata, so the callback receives only the extracted
        // text.
        var res = new ParseResult(ChatMessageUtils.parseBodyText(message.get()), new Metadata());
        
        // body redacted result
        callback.confirm(message.get().getId(), res);
        // the result of the first file attachment decides the outcome
        if (!message.get().getAttachments().isEmpty()) {
            for (var attachment : message.get().getAttachments()) {
                // only verify file attachments
                if (!attachment.getContentType().equals(ChatIterator.FILE_ATTACHMENT_TYPE)) {
                    continue;
                }

                // Attachment content arrives Base64 encoded and is decoded to raw bytes before
                // runConfirm checks it under the attachment's name.
                byte[] decodedString = Base64.decodeBase64(attachment.getContent().getBytes());
                return runConfirm(attachment.getName(), decodedString, callback, command);
            }
        }

        // Reached when the message has no file attachment, after only the body result was
        // reported.
        return ConfirmResultType.CHECK_FLAG;
    }

}
