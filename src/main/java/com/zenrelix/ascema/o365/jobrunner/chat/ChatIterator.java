/*
 * Walks the messages of one chat for one user and turns each message into a file record: the body
 * first, then its file attachments as further sub-parts. Each record goes to the iteration
 * callback together with confirm info holding the ids needed to find the message again. run loads
 * the chat permissions before any message is processed, and processMessage copies them into every
 * record. Progress is written to the shared resume state, so a chat that was already finished is
 * skipped on a later run. getContent uses the same stored ids to rebuild one message as MIME
 * bytes.
 */
package com.zenrelix.ascema.o365.jobrunner.chat;

import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.o365.jobrunner.BaseO365Iterator;
import com.zenrelix.ascema.o365.jobrunner.ChatMessageUtils;
import com.zenrelix.ascema.o365.jobrunner.EmlGeneratorWorkaround;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.o365.jobrunner.outlook.O365MailMessageUtils;
import com.zenrelix.ascema.o365.jobrunner.outlook.OutlookIterator;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.microsoft.graph.beta.models.Chat;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.User;

import jakarta.mail.MessagingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class ChatIterator extends BaseO365Iterator implements Runnable {
    final static private Logger LOG = Logger.getLogger(ChatIterator.class.getName());

    /**
     * Content type that marks a file attachment; attachments of any other type are skipped both
     * here and in ChatConfirmer.
     */
    public static final String FILE_ATTACHMENT_TYPE = "#microsoft.graph.fileAttachment";

    private final O365Client client;
    private final User user;
    private final Chat chat;
    private final IOneDriveIterationCallback callback;
    private final ParserRecursive parser;
    private final String reportedPath;
    /**
     * Set by run before the message loop starts, and null until then.
     */
    private Set<FilePermission> permissions;

    public ChatIterator(O365Client client, User u, Chat chat, int sleepBetweenFilesMs,
            IOneDriveIterationCallback callback, SearchFilterCommon searchConfig, SearchFolderState searchState) {
        super(sleepBetweenFilesMs, searchConfig, searchState);
        this.client = client;
        this.chat = chat;
        this.user = u;
        this.callback = callback;
        this.parser = ParserFactory.buildRecurisveParser();
        // Path prefix for every record from this iterator, "Chat/" followed by the user's display
        // name.
        this.reportedPath = "Chat/" + user.getDisplayName();
        EmlGeneratorWorkaround.load();
    }

    /**
     * Fetches the message again by its stored ids and writes it out as a MIME message. An empty
     * array is returned when an id is missing, the message is gone, no MIME message can be built,
     * or writing throws.
     */
    @Override
    public byte[] getContent(O365ConfirmInfo confirmInfo) {
        var userOpt = confirmInfo.getUserId();
        var chatOpt = confirmInfo.getChatId();
        var messageOpt = confirmInfo.getMessageId();
        if (!userOpt.isPresent() || !chatOpt.isPresent() || !messageOpt.isPresent()) {
            return new byte[] {};
        }
        var message = client.getChatMessage(userOpt.get(), chatOpt.get(), messageOpt.get());
        if (message.isPresent()) {
            // The MIME message name joins the reported path and the message id with an underscore,
            // whereas record paths use a slash.
            var mm = O365MailMessageUtils.createMimeMessageFromChat(client, message.get(), reportedPath + "_" + message.get().getId());
            if (mm.isPresent()) {
                try {
                    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        mm.get().writeTo(bytes);  
                        return bytes.toByteArray();
                    }
                } catch (MessagingException ex) {
                    LOG.log(Level.WARNING, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(OutlookIterator.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        }
    
        return new byte[] {};
    }

    @Override
    public String getLoggingName() {
        return user.getDisplayName();
    }

    /**
     * A stop only prevents the remaining messages from being processed; it never interrupts a
     * message already in progress.
     */
    @Override
    public void run() {
        // A chat completed in an earlier run is skipped entirely.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping chat {0}", user.getDisplayName());
            return;
        }

        // This must run before the loop because processMessage copies these permissions into every
        // record.
        this.permissions = PermissionHelper.getForChat(client, chat);
        LOG.log(Level.INFO, "Start chat search for {0}", user.getDisplayName());
        var messages = client.getMessagesForChat(chat);
        for (var message: messages) {
            if (!stop) {
                processMessage(message);
            }
        }

        // The chat is marked finished only when the loop reached the end without a stop, so a
        // resumed search walks a stopped chat again.
        if (!stop) {
            searchState.setFolderSearchFinished(true);
        }
    }

    /**
     * Builds one record per chat message, with the body and attachment sub-parts sharing the same
     * file info and metadata, then counts the message in the search state.
     */
    private void processMessage(ChatMessage message) {
        // Messages that are not of the chat message type return before fileProcessed, so they are
        // not counted in the progress.
        if (!ChatMessageUtils.isChatMessageType(message)) {
            return;
        }
        
        if (stop) {
            return;
        }
        if (TRACE_LOG) {
            LOG.log(Level.INFO, "process {0}", message.getId());
        }

        // Only the creation time is available, so it serves as both the created and the modified
        // date, and the date filter sees the same value twice.
        Instant ftModify =  ChatMessageUtils.parseCreatedDateTime(message).atZone(ZoneId.systemDefault()).toInstant();
        var ftCreate = ftModify;
        var fileDates = new FileDates(ftCreate, ftModify, null); 
        long size = 0;
        
        // Messages rejected by the date filter still count as processed, with a size of 0.
        if (datesOK(ftModify, ftCreate)) {
            String senderId = ChatMessageUtils.getFromUserId(message);
            // The display name is the fallback sender identity. It is replaced by the directory
            // user's mail address when the lookup finds the user and that user has one.
            String senderEmail = ChatMessageUtils.getFromUserDisplayName(message);
            
            var senderUser = client.getUserFromId(senderId);
            if (senderUser.isPresent() && senderUser.get().getMail() != null) {
                senderEmail = senderUser.get().getMail();
            }

            // The record's path is the reported path plus "/" and the message id; the size
            // reported later is read back from info after the callback, not taken from this 0.
            O365FileInfo info = new O365FileInfo(senderEmail, senderEmail, reportedPath + "/" + message.getId(), message.getId(), 
                    fileDates, 0, "Message Body", "", MimeType.TEXT, permissions);
            Metadata md = ChatMessageUtils.createMetadata(senderEmail, message, "Message Body");

            List<FileInfoSubPart> subParts = new ArrayList<>(); 
            // message body
            FileInfoSubPart bodyPart = new FileInfoSubPart("Message Body", new MetadataWrapper(md), ChatMessageUtils.parseBodyText(message));
            // The link points to the chat as a whole, because it comes from the chat and not from
            // the message.
            bodyPart.setLink(chat.getWebUrl());
            subParts.add(bodyPart);

            // attachments
            if (!message.getAttachments().isEmpty()) {
                for (var attachment : message.getAttachments()) {
                    // only handle file attachments
                    if (!attachment.getContentType().equals(FILE_ATTACHMENT_TYPE)) {
                        continue;
                    }

                    // One attachment can yield several sub-parts, so the whole returned list is
                    // appended.
                    subParts.addAll(ChatMessageUtils.parseAttachment(parser, attachment, info, md, callback));
                }
            }
            info.setSubParts(subParts);
            // Carries the user, chat and message ids that getContent and ChatConfirmer later read
            // back.
            O365ConfirmInfo confirmInfo = O365ConfirmInfo.createForChat(user, chat, message);
            callback.callback(this, info, user.getMail(), NamedArea.fromCloud(CloudPlatformAreaType.O365_CHAT), confirmInfo, false);
            size = info.getSize();
        }
        searchState.fileProcessed(size);
    }
}
