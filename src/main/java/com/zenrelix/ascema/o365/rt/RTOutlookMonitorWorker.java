/*
 * Polls Microsoft Graph delta queries for one user's mailbox and turns each new or changed message
 * into an O365FileInfo, with a body part and parsed file-attachment parts, which is handed to the
 * callback under the O365 mail area. init must run first: it registers for action events, records
 * the folder delta link and gives every reported folder a baseline message delta link whose items
 * are discarded. Each doSomeWork round then asks for folder changes, then for message changes in
 * every watched folder, keeping the returned links in folderDeltaLink and folderToDeltaLink.
 * Messages whose key was recently announced by an ActionChangingEvent are skipped for 30 seconds.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.o365.jobrunner.outlook.OutlookIterator;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.google.common.eventbus.Subscribe;
import com.microsoft.graph.beta.models.Attachment;
import com.microsoft.graph.beta.models.MailFolder;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.tika.metadata.Metadata;

/**
 * Outlook monitor thread for a user
 *
 */
public class RTOutlookMonitorWorker implements IPerUserGroupWorker {

    private static final Logger LOG = Logger.getLogger(RTOutlookMonitorWorker.class.getName());

    private final RTO365Client client;
    private final User user;
    private volatile boolean stop = false;
    private final IO365RTCallback callback;
    /**
     * Passed to getMailFolderDelta each time; it stays null until a response carries a link worth
     * keeping.
     */
    private String folderDeltaLink = null;
    // key is folder, value is deltaLink
    private final Map<MailFolder, String> folderToDeltaLink = new HashMap<>();
    private final ParserRecursive parser;
    /**
     * Folder lookups by id; only found folders are stored and entries are never removed, so a
     * missing folder is asked for again on every message that names it.
     */
    private final Map<String, Optional<MailFolder>> folderCache = new HashMap<>();
    /**
     * Cleared by init when the user has no mail folders, which turns doSomeWork into a no-op and
     * makes canDoWork report false.
     */
    private boolean working = true;
    private final Map<String, String> ignoreActionsCache;

    public RTOutlookMonitorWorker(RTO365Client client, User user, IO365RTCallback callback) {

        this.client = client;
        this.user = user;
        this.callback = callback;
        this.parser = ParserFactory.buildRecurisveParser();
        // Entries expire 30 seconds after being put; the synchronized wrapper guards puts from the
        // event handler against reads in dealWithMessgeChange.
        this.ignoreActionsCache = Collections.synchronizedMap(new PassiveExpiringMap<>(30, TimeUnit.SECONDS));
    }

    /**
     * Called through the event bus only after init registers this worker, and events for other
     * areas are ignored. The item id is both key and value, and it only suppresses a message if it
     * equals the user id, folder id and message id joined as in dealWithMessgeChange.
     */
    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        if (ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL))) {
            ignoreActionsCache.put(ev.getItemId(), ev.getItemId());
        }
    }

    @Override
    public void checkForNewTopLevel() {
    }

    @Override
    public void doSomeWork() {

        // False only when init found no mail folders, so nothing is polled.
        if (working) {
            // watch the folders for changes
            RTO365Client.OutlookMailFolderDelta folderChanges = client.getMailFolderDelta(user, folderDeltaLink);

            // An empty change list keeps the old link, so the next round asks again from the same
            // point.
            if (!folderChanges.items().isEmpty()) {

                // store the link for the next round of questions
                folderDeltaLink = folderChanges.deltaLink();

                Logger.getLogger(RTOutlookMonitorWorker.class.getName()).log(Level.INFO, "Found {0} folder changes",
                        folderChanges.items().size());

                // was the change:
                // a new folder
                // a changed folder
                // deletion of a folder
                // permission change to a folder
                for (MailFolder change : folderChanges.items()) {

                    checkFolderChange(change);
                }
            }

            // check for changes on the watched folders
            for (MailFolder folder : folderToDeltaLink.keySet()) {

                checkFolderChange(folder);
            }
        }
    }

    @Override
    public boolean canDoWork() {
        return working;
    }

    @Override
    public void stop() {
        // Only unregisters from the event bus; working is not changed, so canDoWork still reports
        // its last value.
        EventBus.eventBus.unregister(this);
    }

    @Override
    public void init() {

        List<MailFolder> folders = client.getClient().getMailFolders(user);
        // With no folders the worker never registers for events and stays idle.
        if (folders == null || folders.isEmpty()) {
            
            LOG.log(Level.INFO, "No mail folders for {0}, exit outlook monitor", user.getDisplayName());
            working = false;
            
        } else {

            EventBus.eventBus.register(this);
            
            // start from the current folder delta link and put every reported folder in the watched list
            RTO365Client.OutlookMailFolderDelta folderChanges = client.getMailFolderDelta(user, folderDeltaLink);

            // On the first init the map is empty, so checkFolderChange only records a baseline
            // link for each reported folder and drops its messages.
            if (!folderChanges.deltaLink().isEmpty()) {

                // store the link for the next round of questions
                folderDeltaLink = folderChanges.deltaLink();

                for (MailFolder change : folderChanges.items()) {

                    checkFolderChange(change);
                }
            }
            
            // The count comes from getMailFolders, not from the number of folders now being
            // watched.
            LOG.log(Level.INFO, "monitor {0} mail folders for {1}", new Object[]{folders.size(), user.getDisplayName()});

        }
    }

    /**
     * Known folders are read from their stored link and each changed message is processed; unknown
     * ones only get a baseline read with an empty link. Either way the map then holds the newest
     * link for the folder.
     */
    private void checkFolderChange(MailFolder mailFolder) {

        // we do this even on creation of a folder - just keep the initial delta association for later checks
        // we get the initial list of each watched folder back here but just throw away
        if (folderToDeltaLink.containsKey(mailFolder)) {

            RTO365Client.OutlookMessageDelta delta = client.getMessageFolderDelta(user, mailFolder, folderToDeltaLink.get(mailFolder));

            folderToDeltaLink.put(mailFolder, delta.deltaLink());

            // watch for things that have changed
            for (Message m : delta.items()) {

                dealWithMessgeChange(m);
            }

        } else {

            // dont know about this folder currently 
            // load up deltas but dont really expect any changes here as probably just created
            // so throw away data but put folder in the watched list
            RTO365Client.OutlookMessageDelta delta = client.getMessageFolderDelta(user, mailFolder, "");

            folderToDeltaLink.put(mailFolder, delta.deltaLink());
        }
    }

    /**
     * Returns the cached result for an id when present; otherwise asks the client and caches only
     * a found folder.
     */
    private Optional<MailFolder> getFolder(String folderId) {

        if (folderCache.containsKey(folderId)) {
            return folderCache.get(folderId);
        }

        Optional<MailFolder> opt = client.getFolder(user, folderId);
        if (opt.isPresent()) {
            folderCache.put(folderId, opt);
        }

        return opt;
    }

    protected void dealWithMessgeChange(Message message) {

        // messages flagged as removed in the additional data are skipped
        if (message.getAdditionalData().containsKey("@removed")) {
            return;
        }

        // perhaps I should be using other times here, like message received
        Instant ftModify = message.getSentDateTime() != null ? message.getSentDateTime().toInstant() : Instant.now();
        // Created, like modified above, comes from the sent time, and accessed comes from the
        // received time; each missing time falls back to the current instant.
        Instant ftCreate = message.getSentDateTime() != null ? message.getSentDateTime().toInstant() : Instant.now();
        Instant accessed = message.getReceivedDateTime() != null ? message.getReceivedDateTime().toInstant() : Instant.now();

        Optional<MailFolder> folderOpt = getFolder(message.getParentFolderId());
        String parentFolderPath;
        MailFolder folder = null;
        if (folderOpt.isPresent()) {
            parentFolderPath = folderOpt.get().getDisplayName();
            folder = folderOpt.get();
        } else {
            // An unknown folder leaves folder null for the confirm info and uses the user's
            // display name as the path prefix.
            parentFolderPath = user.getDisplayName();
        }

        // Matched against ids put by handleActionChangingEvent; a hit means the change came from a
        // recent action and is not reported.
        String key = user.getId() + message.getParentFolderId() + message.getId();

        if (ignoreActionsCache.containsKey(key)) {

            LOG.log(Level.INFO, "ignoring outlook event for recent action ");
            return;
        }

        FileDates fileDates = new FileDates(ftCreate, ftModify, accessed);

        String sender = OutlookIterator.getSender(message);
        String recipient = user.getMail();

        Set<FilePermission> permissions = PermissionHelper.getForOutlook(message);
        // Example: folder Inbox and subject Report give Inbox/Report@ followed by the sent time's
        // string form, or by null when the sent time is missing.
        O365FileInfo info = new O365FileInfo(sender, recipient, parentFolderPath + "/" + message.getSubject() + "@" + message.getSentDateTime(),
                message.getInternetMessageId(), fileDates, 0, message.getSubject(), "", MimeType.TEXT, permissions);

        Metadata md = OutlookIterator.createMetadata(sender, message, "Email Body");

        List<FileInfoSubPart> subParts = new ArrayList<>();
        // The body part carries the message web link; file-attachment parts parsed below are
        // appended after it and share its metadata and link.
        FileInfoSubPart bodyPart = new FileInfoSubPart("Email Body", new MetadataWrapper(md), OutlookIterator.parseBodyText(message));
        bodyPart.setLink(message.getWebLink());
        subParts.add(bodyPart);

        if (message.getHasAttachments()) {

            List<Attachment> attachments = client.getClient().getOutlookAttachments(user.getId(), message);

            for (Attachment attachment : attachments) {

                if (stop) {

                    break;
                }

                // Only file attachments are parsed; other OData attachment types are skipped.
                if (attachment.getOdataType().equals("#microsoft.graph.fileAttachment")) {

                    subParts.addAll(OutlookIterator.parseAttachment(client.getClient(), parser, attachment, info, md, message.getWebLink(), callback));
                }
            }
        }

        info.setSubParts(subParts);

        // Reported under the user's mail address with confirm info built from the user, the
        // possibly null folder and the message; the last argument is false, where the site worker
        // passes its filename-only flag.
        callback.callback(info, this.user.getMail(), NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL),
                O365ConfirmInfo.createForOutlook(this.user, folder, message), false);

    }
}
