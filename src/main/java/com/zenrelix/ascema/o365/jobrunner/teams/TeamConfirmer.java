/*
 * Re-reads a Teams channel message or reply named by stored confirm info and passes its body text,
 * then its first file attachment, to a confirm callback, reporting one result code. The group,
 * channel and message ids must all be present, and a reply id switches the lookup to the reply
 * endpoint. The body is always confirmed before any attachment is looked at, and the attachment
 * check decides the final code.
 */
package com.zenrelix.ascema.o365.jobrunner.teams;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.o365.jobrunner.ChatMessageUtils;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.ChatMessageAttachment;

import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.tika.metadata.Metadata;

public class TeamConfirmer extends BaseConfirmer {

    /**
     * Outcomes: a missing group, channel or message id gives ALL_FAILED_RESULTS_NOT_CHANGED; a
     * message that can no longer be fetched gives ALL_OK_RESULTS_NOT_CHANGED; a message with no
     * file attachment gives CHECK_FLAG; otherwise runConfirm decides.
     */
    public static ConfirmResultType confirmRedacted(
            final O365Client client,
            final O365ConfirmInfo confirmInfo,
            final ConfirmCommand command,
            IConfirmCallback callback
    ) {
        Optional<String> groupOpt = confirmInfo.getGroupId();
        Optional<String> channelOpt = confirmInfo.getChannelId();
        Optional<String> msgOpt = confirmInfo.getMessageId();
        Optional<String> replyOpt = confirmInfo.getReplyId();
        if (!groupOpt.isPresent() || !channelOpt.isPresent() || !msgOpt.isPresent()) {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
        Optional<ChatMessage> message;
        if (replyOpt.isPresent()) {
            message = client.getTeamsChatMessageReply(
                    groupOpt.get(),
                    channelOpt.get(),
                    msgOpt.get(),
                    replyOpt.get());
        } else {
            message = client.getTeamsChatMessage(
                    groupOpt.get(),
                    channelOpt.get(),
                    msgOpt.get());
        }

        if (message.isEmpty()) {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }

        callback.confirm(
                message.get().getId(),
                new ParseResult(
                        ChatMessageUtils.parseBodyText(message.get()),
                        new Metadata()
                ));
        if (!message.get().getAttachments().isEmpty()) {
            for (ChatMessageAttachment attachment : message.get().getAttachments()) {
                if (attachment.getContentType().equals(TeamIterator.FILE_ATTACHMENT_TYPE)) {
                    // Attachment content is Base64 text, so it is decoded to raw bytes before
                    // runConfirm. The method returns on the first file attachment, so later
                    // attachments are not examined.
                    final byte[] decodedString = Base64.decodeBase64(attachment.getContent().getBytes());
                    return runConfirm(attachment.getName(), decodedString, callback, command);
                }
            }
        }

        return ConfirmResultType.CHECK_FLAG;
    }

}
