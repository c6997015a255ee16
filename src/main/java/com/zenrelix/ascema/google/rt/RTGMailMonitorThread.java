/*
 * Watches one Gmail mailbox for newly added messages and passes each one, with its body and
 * attachments, to the callback. run seeds lastMsgHistoryId from the newest listed message, then
 * loops over getAllNewMessages and processMessage. getAllNewMessages reads the history feed from
 * that id forward and advances it. Each added message is fetched in raw form, parsed into MIME,
 * and turned into a GoogleFileInfo with a body subpart plus attachment subparts. Idle polls sleep
 * 5, 10, then 15 s, and failures back off 5, 10, 20, then 30 s. Messages named by a Gmail-area
 * ActionChangingEvent are skipped for 30 seconds.
 */
package com.zenrelix.ascema.google.rt;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.google.jobrunner.FileHelpers;
import com.zenrelix.ascema.google.jobrunner.GMailIterator;
import com.zenrelix.ascema.google.jobrunner.ParsedMimeMessage;
import com.zenrelix.ascema.google.jobrunner.PermissionsHelper;
import com.zenrelix.ascema.google.jobrunner.UserOrGroup;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.common.eventbus.Subscribe;

import jakarta.activation.CommandMap;
import jakarta.activation.DataSource;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Session;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.tika.metadata.Metadata;

public class RTGMailMonitorThread implements IRTMonitorThread {
    private static final Logger LOG = Logger.getLogger(RTGMailMonitorThread.class.getName());

    /**
     * ZERO means no starting point is known, and getAllNewMessages then lists messages instead of
     * reading history.
     */
    private BigInteger lastMsgHistoryId = BigInteger.ZERO;

    private final Gmail service;
    private final UserOrGroup userOrGroup;

    private final IGoogleRTCallback callback;

    private volatile boolean stop = false;
    private final Session session;

    private final int minInterval = 5;
    private final int maxInterval = 15;
    /**
     * Idle delay runs 5, 10, 15, 15… seconds across consecutive empty polls and resets to 5 once a
     * poll returns messages.
     */
    private int interval = minInterval;
    private final int exponent = 2;

    private final int max_exception_interval = 30;
    /**
     * Error delay runs 5, 10, 20, 30, 30… seconds across consecutive failing iterations and resets
     * to 5 after any iteration that completes.
     */
    private int exception_interval = minInterval;

    private final ParserRecursive parser;

    /**
     * Used as an expiring set of message ids posted through ActionChangingEvent; the value is
     * never read.
     */
    private final Map<String, String> ignoreActionsCache;


    public RTGMailMonitorThread(UserOrGroup userOrGroup, Gmail gmailService, IGoogleRTCallback cb) {
        this.service = gmailService;
        this.userOrGroup = userOrGroup;
        this.callback = cb;
        this.parser = ParserFactory.buildRecurisveParser();

        Properties props = new Properties();

        // The cast requires the default CommandMap to be a MailcapCommandMap. The handlers added
        // here are installed as the JVM-wide default, so they affect every later mail parse in the
        // process, not just this monitor.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);

        // getDefaultInstance returns the process-wide default session, so these empty properties
        // take effect only if no default session exists yet.
        session = Session.getDefaultInstance(props, null);

        this.ignoreActionsCache = Collections.synchronizedMap(new PassiveExpiringMap<>(30, TimeUnit.SECONDS));
    }

    @Override
    public void stop(StopReason reason, String reasonString) {
        //TODO: handle reason
        this.stop = true;
    }

    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        if(ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL))) {
            this.ignoreActionsCache.put(ev.getItemId(), ev.getItemId());
        }
    }

    @Override
    public void run() {
        try {
            Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.INFO, "Gmail Monitor Thread start");

            // Only the first page of the listing is read, and its first entry is taken as the most
            // recent message.
            Gmail.Users.Messages.List request = this.service.users().messages().list(this.userOrGroup.getId());

            ListMessagesResponse messages = request.execute();
            if ((messages == null) || (messages.getMessages() == null) || (messages.getMessages().isEmpty())) {
                // lastMsgHistoryId stays ZERO here, so the first poll takes the listing path in
                // getAllNewMessages.
                LOG.warning("No message history for user");
            } else {
                //we must set the most recent historyId
                Message last = messages.getMessages().get(0);
                // Listed messages carry only ids, so the message is fetched again to obtain its
                // historyId.
                last = this.service.users().messages().get(this.userOrGroup.getId(), last.getId()).execute();
                this.lastMsgHistoryId = last.getHistoryId();
            }

            EventBus.eventBus.register(this);
            while (!this.stop) {
                try {
                    List<Message> changes = getAllNewMessages();
                    if (!changes.isEmpty()) {
                        Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.INFO, "Found {0} changes", changes.size());
                        for (Message change : changes) {
                            processMessage(change);
                        }
                        interval = minInterval;
                    } else {
                        TimeUnit.SECONDS.sleep(interval);
                        interval = Math.min(maxInterval, interval * exponent);
                    }
                    // Any iteration that finishes without throwing, whether or not it found
                    // messages, resets the error backoff.
                    exception_interval = minInterval;
                } catch (Exception e) {
                    Logger.getLogger(RTGMailMonitorThread.class.getName()).log(
                            Level.WARNING,
                            "Backing off {0} seconds. Exception in GDrive monitor loop: {1}",
                            new Object[]{exception_interval, e});
                    try {
                        // Skips the backoff sleep once stop has been requested, so the loop exits
                        // promptly.
                        if (!this.stop) {
                            TimeUnit.SECONDS.sleep(exception_interval);
                        }
                    } catch (InterruptedException ex) {
                        Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.WARNING, null, ex);
                    }
                    exception_interval = Math.min(max_exception_interval, exception_interval * exponent);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.WARNING, null, ex);
        }
        EventBus.eventBus.unregister(this);
    }

    private Optional<Message> convertToFullMessage(Message in) {
        boolean draft = false;
        try {
            // Only the first label is checked, so a draft whose DRAFT label is not listed first is
            // treated as a normal message.
            if ((in.getLabelIds() != null)
                    && (!in.getLabelIds().isEmpty())
                    && in.getLabelIds().get(0).equals("DRAFT")) {
                draft = true;
            }
            // The "raw" format returns the whole message source, which ParsedMimeMessage parses
            // later.
            Message fullMessage
                    = this.service.users().messages().get(this.userOrGroup.getId(), in.getId())
                    .setFormat("raw").execute();
            if (fullMessage != null) {
                return Optional.of(fullMessage);
            }
        } catch (IOException ex) {
            // Fetch failures are logged only for non-drafts; either way the result is empty and
            // the message is skipped.
            if (!draft) {
                Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.WARNING, "failed to convert " + in.getId(), ex);
            }
        }
        return Optional.empty();
    }

    private Optional<ParsedMimeMessage> parseMessage(Message m) {
        try {
            // Any exception during MIME parsing is logged and yields an empty result, so one
            // malformed message never stops the batch.
            if (m == null) {
                return Optional.empty();
            }
            ParsedMimeMessage parsed = new ParsedMimeMessage(this.session, m);
            return Optional.of(parsed);
        } catch (Exception ex) {
            Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.WARNING, null, ex);
            return Optional.empty();
        }
    }

    private List<Message> getAllNewMessages() {
        List<Message> ret = new ArrayList<>();

        try {
            // A known history id selects the incremental history path; ZERO falls through to a
            // full listing below.
            if (!this.lastMsgHistoryId.equals(BigInteger.ZERO)) {
                Gmail.Users.History.List list = this.service.users().history().list(this.userOrGroup.getId())
                        .setStartHistoryId(this.lastMsgHistoryId)
                        .setHistoryTypes(Collections.singletonList("messageAdded"));
                while (true) { //we go over all changes here until we have nothing left
                    ListHistoryResponse response = list.execute();
                    //we ignore any embedded messages in response, might be useful for other changes to mail folders etc
                    if (response.getHistoryId() != null) {
                        // The stored id is advanced on every page, so the next poll starts after
                        // everything this walk has seen.
                        this.lastMsgHistoryId = response.getHistoryId();
                    }
                    List<History> history = response.getHistory();
                    if (history != null) {
                        for (History hitem : history) {
                            if (hitem.getMessagesAdded() != null) {
                                for (HistoryMessageAdded msgAdded : hitem.getMessagesAdded()) {
                                    Message msg = msgAdded.getMessage();
                                    Optional<Message> full = convertToFullMessage(msg);
                                    if (full.isPresent()) {
                                        ret.add(full.get());
                                    }
                                }
                            }
                        }
                    }
                    // A stop request ends the paging early, and the messages gathered so far are
                    // still returned.
                    if (!stop && response.getNextPageToken() != null && !response.getNextPageToken().isEmpty()) {
                        list.setPageToken(response.getNextPageToken());
                        // Each next-page request carries both the page token and the latest
                        // history id.
                        list.setStartHistoryId(this.lastMsgHistoryId);
                    } else {
                        break;
                    }
                }

                return ret;
            }
            //
            // no history id yet: list the messages and take the history id from the first one we get
            //

            Gmail.Users.Messages.List request = this.service.users().messages().list(this.userOrGroup.getId());
            // Only the first page of the listing is read, and every message on it is returned for
            // processing, not only the newest.
            ListMessagesResponse response = request.execute();

            if ((response == null) || (response.getMessages() == null) || (response.getMessages().isEmpty())) {
                return ret;
            }

            //now we go through all the messages
            for (Message m : response.getMessages()) {
                Optional<Message> full = convertToFullMessage(m);
                if (full.isPresent()) {
                    // Only the first converted message with a history id sets the start point;
                    // later ones leave it alone.
                    if (this.lastMsgHistoryId.equals(BigInteger.ZERO) && full.get().getHistoryId() != null) {
                        this.lastMsgHistoryId = full.get().getHistoryId();
                    }
                    ret.add(full.get());
                }
            }
        } catch (IOException ex) {
            // After an IOException partway through, messages gathered earlier are still returned,
            // and any history id already stored is kept.
            Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.WARNING, null, ex);
        }
        return ret;
    }

    private void processMessage(Message msg) {
        try {
            // The ignore check uses the Gmail message id and runs before parsing, so skipped
            // messages are never fetched further.
            if(this.ignoreActionsCache.containsKey(msg.getId())) {
                LOG.log(Level.INFO, "ignore message for recent action {0}", msg.getId());
                return;
            }

            Optional<ParsedMimeMessage> parsedOpt = parseMessage(msg);
            if (!parsedOpt.isPresent()) {
                LOG.warning("failed to parse message");
                return;
            }
            ParsedMimeMessage message = parsedOpt.get();

            // A message has only a sent date, so creation, modification and access dates all take
            // that same value.
            Instant ftModify = message.getSentDate();
            Instant ftCreate = message.getSentDate();
            Instant accessed = message.getSentDate();

            FileDates fileDates = new FileDates(ftCreate, ftModify, accessed);
            String sender = message.getFrom();

            Set<FilePermission> permissions = PermissionsHelper.getPermissionsFromMessage(message);

            GoogleFileInfo info = new GoogleFileInfo(sender,
                    this.userOrGroup.getEmail(),
                    GMailIterator.messageToPath(this.userOrGroup, message),
                    message.getMessageID(), fileDates, message.getSize(), message.getSubject(),
                    message.getContentMD5(), MimeType.TEXT, "MAIL", permissions);

            Metadata md = GMailIterator.createMetadata(sender, message, "Email Body");
            List<FileInfoSubPart> subParts = new ArrayList<>();

            // The body always becomes the first subpart, with attachments appended after it.
            FileInfoSubPart bodyPart = new FileInfoSubPart("Email Body",
                    new MetadataWrapper(md), GMailIterator.parseBodyText(message));
            bodyPart.setLink(message.getLink());
            subParts.add(bodyPart);

            //should really be made part of GMailIterator
            if (message.hasAttachments()) {
                for (DataSource attachment : message.getAttachmentList()) {
                    String contentType = attachment.getContentType();
                    // Attachments whose content type FileHelpers.isIgnoreType matches are skipped
                    // entirely.
                    if (FileHelpers.isIgnoreType(contentType)) {
                        continue;
                    }

                    // One attachment can yield several subparts, for example an archive, so they
                    // are added as a list.
                    subParts.addAll(GMailIterator.parseAttachment(
                            this.parser, attachment, info, md, message.getLink(), this.callback));
                }
            }
            info.setSubParts(subParts);
            GoogleConfirmInfo confirmInfo = GoogleConfirmInfo.createForGmail(this.userOrGroup, message);
            // Mail is always sent for full content scanning, so the filename-only flag is false.
            this.callback.callback(info, this.userOrGroup.getEmail(), NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL), confirmInfo, false);

        } catch (IOException ex) {
            Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.WARNING, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(RTGMailMonitorThread.class.getName()).log(Level.WARNING, null, ex);
        }
    }
}
