/*
 * Polls the Microsoft Graph message delta of one Teams channel and reports each chat message, with
 * its body and parsed file attachments, through the callback under the group's mail address in the
 * Teams area. init reads the delta once and keeps only its link as the baseline; doSomeWork then
 * fetches changes from that link. Each handled message is followed by a fetch of its replies,
 * which are handled the same way with the message as parent, so replies of replies are walked
 * recursively. Channel permissions are computed once in the constructor and shared by every
 * reported message.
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
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.microsoft.graph.beta.models.Channel;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.ChatMessageAttachment;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.Team;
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
 * Teams onedriveSharePoint channel monitor thread
 *
 */
public class RTTeamMonitorWorker implements IPerUserGroupWorker {

    private final RTO365Client client;
    private final Team team;
    private final Group group;
    private final Channel channel;
    private final IO365RTCallback callback;
    /**
     * Null until init stores the baseline link; replaced only when a round returns changes.
     */
    private String deltaLink = null;
    private final ParserRecursive parser;
    private final String reportedPath;
    /**
     * Computed once from the team and channel and attached to every O365FileInfo, so later
     * permission changes are not picked up by this worker.
     */
    private final Set<FilePermission> permissions;

    // need options to determine what is important in searching
    public RTTeamMonitorWorker(O365Client client, Team team, Group group, Channel channel, IO365RTCallback callback) {

        this.client = new RTO365Client(client);
        this.team = team;
        this.group = group;
        this.channel = channel;
        this.callback = callback;
        // Example: group Sales and channel General give Team/Sales/General; each message id is
        // appended to it.
        this.reportedPath = "Team/" + group.getDisplayName() + "/" + channel.getDisplayName();
        this.parser = ParserFactory.buildRecurisveParser();

        this.permissions = PermissionHelper.getForChannel(client, team, channel);
    }

    @Override
    public void checkForNewTopLevel() {
        // TODO handle change in teams
    }

    @Override
    public void doSomeWork() {

        RTO365Client.TeamDelta changes = this.client.getTeamChannelDelta(team, channel, deltaLink);

        // An empty round keeps the old link.
        if (!changes.items().isEmpty()) {

            // store the link for the next round of questions
            deltaLink = changes.deltaLink();

            Logger.getLogger(RTTeamMonitorWorker.class.getName()).log(Level.INFO, "Found {0} teams changes",
                    changes.items().size());

            for (ChatMessage change : changes.items()) {

                // Top-level changes have no parent; replies are given one inside
                // dealWithMessageChange.
                dealWithMessageChange(change, null);

            }
        }
    }

    @Override
    public boolean canDoWork() {
        return true;
    }

    @Override
    public void init() {
        Logger.getLogger(RTTeamMonitorWorker.class.getName()).log(Level.INFO, "Teams Monitor Thread start for  {0}", channel.getDisplayName());

        // baseline start point we will check on team channel
        RTO365Client.TeamDelta changes = this.client.getTeamChannelDelta(team, channel, deltaLink);
        // The baseline items are discarded; only the link is kept.
        if (!changes.deltaLink().isEmpty()) {

            // store the link for the next round of questions
            deltaLink = changes.deltaLink();
        }
    }

    protected void dealWithMessageChange(ChatMessage message, ChatMessage parent) {
        
        // Non-chat deltas return before any user lookup, callback or reply fetch.
        if (!ChatMessageUtils.isChatMessageType(message)) {

            // ignore deltas that are not chat messages
            return;
        }
        
        // The parsed created time is read in the system default zone and serves as both created
        // and modified, with no accessed time.
        Instant ftModify = ChatMessageUtils.parseCreatedDateTime(message).atZone(ZoneId.systemDefault()).toInstant();
        Instant ftCreate = ftModify;

        FileDates fileDates = new FileDates(ftCreate, ftModify, null);

        String senderId = ChatMessageUtils.getFromUserId(message);
        // Starts as the sender's display name and is replaced by the user's mail address when the
        // lookup finds one; the value is used as both sender and recipient.
        String senderEmail = ChatMessageUtils.getFromUserDisplayName(message);

        // could put this in a local cache and only make call first time for a give user id
        Optional<User> user = this.client.getClient().getUserFromId(senderId);
        if (user.isPresent() && user.get().getMail() != null) {
            senderEmail = user.get().getMail();
        }

        O365FileInfo info = new O365FileInfo(senderEmail, senderEmail,
                reportedPath + "/" + message.getId(), message.getId(), fileDates, 0, "Message Body", "", MimeType.TEXT, this.permissions);

        Metadata md = ChatMessageUtils.createMetadata(senderEmail, message, "Message Body");

        List<FileInfoSubPart> subParts = new ArrayList<>();
        FileInfoSubPart bodyPart = new FileInfoSubPart("Message Body", new MetadataWrapper(md), ChatMessageUtils.parseBodyText(message));
        bodyPart.setLink(message.getWebUrl());
        subParts.add(bodyPart);

        if (!message.getAttachments().isEmpty()) {

            for (ChatMessageAttachment attachment : message.getAttachments()) {

                // only file attachments are parsed
                if (attachment.getContentType().equals("#microsoft.graph.fileAttachment")) {

                    subParts.addAll(ChatMessageUtils.parseAttachment(this.parser, attachment, info, md, this.callback));

                }
            }

        }

        info.setSubParts(subParts);

        O365ConfirmInfo confirmInfo;
        // A null parent means a top-level message; replies get reply confirm info that also names
        // the parent.
        if (parent == null) {
            confirmInfo = O365ConfirmInfo.createForTeam(team, channel, message);
        } else {
            confirmInfo = O365ConfirmInfo.createForTeamReply(team, channel, parent, message);
        }
        callback.callback(info, group.getMail(), NamedArea.fromCloud(CloudPlatformAreaType.O365_TEAM), confirmInfo, false);

        // there are also replies to each message, each handled with this message as parent
        List<ChatMessage> replies = this.client.getClient().getTeamsChatMessageReplies(team.getId(),channel.getId(), message.getId());
        for(ChatMessage reply : replies) {
            
            dealWithMessageChange(reply, message);
        }
        
    }

}
