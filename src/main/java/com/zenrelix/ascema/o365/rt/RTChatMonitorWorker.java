/*
 * Polls one chat of one user and reports each new or edited chat message as a file made of its
 * body and its parsed file attachments. doSomeWork fetches the recent changes, keeps those changed
 * after lastChecked, and then moves lastChecked to the value the poll returns. canDoWork keeps the
 * worker idle while a backoff runs. Each reported message carries the chat's permissions, read
 * once in the constructor, and a path under the user's display name.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.o365.jobrunner.ChatMessageUtils;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.o365.jobrunner.chat.ChatIterator;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.microsoft.graph.beta.models.Chat;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.ChatMessageAttachment;
import com.microsoft.graph.beta.models.User;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

/**
 * Chat monitor worker for one chat of a user: polls the messages changed recently and reports
 * each one not seen before.
 */
public class RTChatMonitorWorker implements IPerUserGroupWorker {

    private static final Logger LOG = Logger.getLogger(RTChatMonitorWorker.class.getName());

    /**
     * Pause after the service asks to slow down; shorter than the poll window of
     * getMessagesAddedRecently, so no change falls between two polls.
     */
    private static final long BACKOFF_SECONDS = 30;

    private final RTO365Client client;
    private final Chat chat;
    private final User user;
    private final IO365RTCallback callback;
    private final ParserRecursive parser;
    private final String reportedPath;
    private final Set<FilePermission> permissions;
    /**
     * Messages last changed before this were reported by an earlier poll (or predate the
     * worker).
     */
    private Instant lastChecked = Instant.now();
    private Instant backoffUntil = Instant.MIN;

    public RTChatMonitorWorker(O365Client client, Chat chat, User user, IO365RTCallback callback) {
        this.client = new RTO365Client(client);
        this.chat = chat;
        this.user = user;
        this.callback = callback;
        this.parser = ParserFactory.buildRecurisveParser();
        this.reportedPath = "Chat/" + user.getDisplayName();
        // Read once for the worker's life, so every message reported carries the permissions the
        // chat had when the worker was built.
        this.permissions = PermissionHelper.getForChat(client, chat);
    }

    @Override
    public void checkForNewTopLevel() {
        // chats are found by ChatWatcher
    }

    @Override
    public boolean canDoWork() {
        // backoffUntil starts at Instant.MIN, so work is allowed until the first backoff.
        return Instant.now().isAfter(backoffUntil);
    }

    @Override
    public void doSomeWork() {
        RTO365Client.ChatMessageDelta changes;
        try {
            changes = client.getMessagesAddedRecently(user, chat);
        } catch (BackoffException ex) {
            LOG.log(Level.INFO, "Backing off chat polling for {0}", user.getDisplayName());
            // lastChecked is not moved here, so the first poll after the pause still compares
            // against the last successful one.
            backoffUntil = Instant.now().plusSeconds(BACKOFF_SECONDS);
            return;
        }
        // The poll window overlaps the previous one, so messages already reported are skipped.
        for (ChatMessage message : changes.messages()) {
            // The last modification time is used when present, so edits are reported; otherwise
            // the creation time is used.
            Instant changed = message.getLastModifiedDateTime() != null ? message.getLastModifiedDateTime().toInstant()
                    : message.getCreatedDateTime().toInstant();
            // E.g. with lastChecked at 10:00:00, a message changed at 09:59:50 is skipped as
            // already seen, and one changed at 10:00:05 is reported.
            if (changed.isAfter(lastChecked)) {
                dealWithMessageChange(message);
            }
        }
        // Moved after every successful poll, even one that returned no messages.
        lastChecked = changes.lastChecked();
    }

    protected void dealWithMessageChange(ChatMessage message) {
        // Messages that are not plain chat messages are ignored.
        if (!ChatMessageUtils.isChatMessageType(message)) {
            return;
        }
        // Both file dates come from the message's creation time, so an edited message keeps its
        // original dates.
        Instant ftModify = ChatMessageUtils.parseCreatedDateTime(message).atZone(ZoneId.systemDefault()).toInstant();
        FileDates fileDates = new FileDates(ftModify, ftModify, null);

        // Falls back to the display name when the sender can't be resolved to a user with mail.
        String senderEmail = ChatMessageUtils.getFromUserDisplayName(message);
        Optional<User> sender = client.getClient().getUserFromId(ChatMessageUtils.getFromUserId(message));
        if (sender.isPresent() && sender.get().getMail() != null) {
            senderEmail = sender.get().getMail();
        }

        // The path is the chat path plus the message id, and the size stays 0.
        O365FileInfo info = new O365FileInfo(senderEmail, senderEmail, reportedPath + "/" + message.getId(), message.getId(),
                fileDates, 0, "Message Body", "", MimeType.TEXT, permissions);
        Metadata md = ChatMessageUtils.createMetadata(senderEmail, message, "Message Body");

        List<FileInfoSubPart> subParts = new ArrayList<>();
        FileInfoSubPart bodyPart = new FileInfoSubPart("Message Body", new MetadataWrapper(md), ChatMessageUtils.parseBodyText(message));
        // The body part links to the chat, not to the single message.
        bodyPart.setLink(chat.getWebUrl());
        subParts.add(bodyPart);
        if (message.getAttachments() != null) {
            for (ChatMessageAttachment attachment : message.getAttachments()) {
                // only file attachments are parsed
                if (ChatIterator.FILE_ATTACHMENT_TYPE.equals(attachment.getContentType())) {
                    // The parts of each file share the body's metadata and are appended after the
                    // body part.
                    subParts.addAll(ChatMessageUtils.parseAttachment(parser, attachment, info, md, callback));
                }
            }
        }
        info.setSubParts(subParts);
        // The final flag is false here, while the drive worker passes true for files matched only
        // by a name pattern.
        callback.callback(info, user.getMail(), NamedArea.fromCloud(CloudPlatformAreaType.O365_CHAT),
                O365ConfirmInfo.createForChat(user, chat, message), false);
    }
}
