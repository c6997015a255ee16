/*
 * Walks every mail folder of one user and turns each message into an O365FileInfo, with the body
 * and parsed file attachments as sub-parts. Each file info goes to the iteration callback together
 * with confirm info that can locate the message again. Progress lives in the inherited
 * SearchFolderState: a folder or mailbox is marked finished only if the walk was not stopped, so a
 * later run over the same state skips completed folders. OutlookConfirmer reuses the static
 * helpers for metadata, body text and attachment parsing. getContent rebuilds a message from those
 * same ids as MIME bytes.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

import com.zenrelix.ascema.core.fileinfo.EmailSubPartDetails;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.o365.jobrunner.BaseO365Iterator;
import com.zenrelix.ascema.o365.jobrunner.EmlGeneratorWorkaround;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.ParserSimple;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;
import com.microsoft.graph.beta.models.Attachment;
import com.microsoft.graph.beta.models.BodyType;
import com.microsoft.graph.beta.models.MailFolder;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.Recipient;
import com.microsoft.graph.beta.models.SingleValueLegacyExtendedProperty;
import com.microsoft.graph.beta.models.User;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * Implements Runnable so that the whole walk runs from run(). The stop flag, search state, sleep
 * interval, trace flag and date check come from BaseO365Iterator.
 */
public class OutlookIterator extends BaseO365Iterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(OutlookIterator.class.getName());

    /**
     * Matched against each attachment's OData type. It is public so the confirmer filters
     * attachments in the same way.
     */
    public static final String FILE_ATTACHMENT_TYPE = "#microsoft.graph.fileAttachment";
    private static final String ITEM_ATTACHMENT_TYPE = "#microsoft.graph.itemAttachment";

    private final O365Client client;
    private final User user;
    private final IOneDriveIterationCallback callback;
    /**
     * One recursive parser is built per iterator and reused for every attachment of every message.
     */
    private final ParserRecursive parser;
    private final SearchFilterCommon config;

    public OutlookIterator(O365Client client,
            User user,
            int sleepBetweenFilesMs,
            IOneDriveIterationCallback callback,
            SearchFilterCommon searchCommon,
            SearchFolderState searchState) {
        super(sleepBetweenFilesMs, searchCommon, searchState);

        this.client = client;
        this.user = user;
        this.config = searchCommon;
        this.callback = callback;

        this.parser = ParserFactory.buildRecurisveParser();

        EmlGeneratorWorkaround.load();
    }

    /**
     * Serialises the message named by the confirm info into MIME bytes. A missing id, a message
     * that cannot be fetched, a failed MIME conversion or a write error all return an empty array
     * instead of null, so callers should test the length.
     */
    @Override
    public byte[] getContent(O365ConfirmInfo confirmInfo) {

        Optional<String> userOpt = confirmInfo.getUserId();
        Optional<String> folderOpt = confirmInfo.getFolderId();
        Optional<String> msgIdOpt = confirmInfo.getMessageId();

        if (userOpt.isPresent()
                && folderOpt.isPresent()
                && msgIdOpt.isPresent()) {
            Optional<Message> msgOpt = client.getMessage(userOpt.get(), folderOpt.get(), msgIdOpt.get());

            if (msgOpt.isPresent()) {

                Message msg = msgOpt.get();

                Optional<MimeMessage> mm = O365MailMessageUtils.createMimeMessageFromOutlook(msg,
                        client,
                        userOpt.get());
                if (mm.isPresent()) {

                    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        mm.get().writeTo(bytes);
                        return bytes.toByteArray();
                    } catch (MessagingException ex) {
                        LOG.log(Level.WARNING, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(OutlookIterator.class.getName()).log(Level.WARNING, null, ex);
                    }
                }

            }

        }

        return new byte[0];
    }

    @Override
    public String getLoggingName() {
        return this.user.getDisplayName();
    }

    @Override
    public void run() {

        // A search state that is already complete means the whole mailbox is skipped without
        // listing its folders.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping mail {0}", user.getDisplayName());
            return;
        }

        LOG.log(Level.INFO, "Get mail for {0}", user.getDisplayName());

        List<MailFolder> allFolders = client.getMailFolders(user);

        for (MailFolder folder : allFolders) {

            if (stop) {
                break;
            }

            // The state for each folder is keyed by folder id and created on first visit, so
            // completion is tracked and checked separately for each folder.
            SearchFolderState state = searchState.addorGetSubFolder(folder.getId());

            if (state.isComplete()) {
                LOG.log(Level.INFO, "Already processed, {0}", folder.getDisplayName());
                continue;
            }

            processFolder(folder);

            // If stop was raised during this folder, the folder is not marked finished, so a later
            // run over the same state walks it again.
            if (!stop) {
                state.setFolderSearchFinished(true);
            }

        }
        // The mailbox as a whole is marked finished only when no stop cut the folder loop short.
        if (!stop) {
            searchState.setFolderSearchFinished(true);
        }

    }

    private void processFolder(MailFolder folder) {

        // The path is made of the mail address, the folder display name and slashes, for example
        // a@b/Inbox/. Each message then appends subject@sentTime to it.
        String path = user.getMail() + "/" + folder.getDisplayName() + "/";

        // Get an iterator over the folder's messages
        Optional<MailFolderIterator> iterOpt = client.getMailIterator(user, folder, this.config);
        if (!iterOpt.isPresent()) {
            LOG.log(Level.WARNING, "Can''t iterate mailfolder {0}", folder.getDisplayName());
            return;
        }

        MailFolderIterator iter = iterOpt.get();

        // Checks stop for each message, so once stop is set, the remaining messages delivered by
        // fetch are skipped.
        MailFolderIterator.IMessageIteratorCallback callback = (Message msg) -> {
            if (!stop) {
                processMessage(folder, path, msg);
            }
        };

        iter.fetch(callback);
    }

    /**
     * Returns an empty string when the sender, or its email address object, is absent.
     */
    public static String getSender(Message message) {
        String sender = "";
        if (message.getSender() != null
                && message.getSender().getEmailAddress() != null) {

            sender = message.getSender().getEmailAddress().getAddress();
        }
        return sender;
    }

    /**
     * Builds one file info for each message whose dates pass datesOK; other messages are only
     * counted, with size zero. The body text is the first sub-part, followed by parts parsed from
     * file attachments. The callback then receives the info with confirm info built from the user,
     * folder and message.
     */
    private void processMessage(MailFolder folder, String parentFolderPath, Message message) {

        if (TRACE_LOG) {
            LOG.log(Level.INFO, "process {0}", message.getId());
        }

        // Create and modify are both the sent time and accessed is the received time; a draft has
        // neither, so the current time stands in, as in RTOutlookMonitorWorker.
        Instant ftModify = message.getSentDateTime() != null ? message.getSentDateTime().toInstant() : Instant.now();
        Instant ftCreate = ftModify;
        Instant accessed = message.getReceivedDateTime() != null ? message.getReceivedDateTime().toInstant() : Instant.now();

        long size = 0;
        FileDates fileDates = new FileDates(ftCreate, ftModify, accessed);

        // Filters on the sent time, used for both modify and create, and never on the received
        // time.
        boolean dateOk = datesOK(ftModify, ftCreate);

        if (dateOk) {

            String sender = getSender(message);

            Set<FilePermission> permissions = PermissionHelper.getForOutlook(message);

            String bodytext = OutlookIterator.parseBodyText(message);

            // The size argument is the body text length, so a 120-character body gives 120. The
            // display path ends in subject@sentTime.
            O365FileInfo info = new O365FileInfo(sender,
                    user.getMail(),
                    parentFolderPath + message.getSubject() + "@" + message.getSentDateTime(),
                    message.getId(),
                    fileDates,
                    bodytext.length(),
                    message.getSubject(),
                    "",
                    MimeType.TEXT,
                    permissions);

            Metadata md = OutlookIterator.createMetadata(sender, message, "Email Body");

            List<FileInfoSubPart> subParts = new ArrayList<>();

            FileInfoSubPart bodyPart = new FileInfoSubPart("Email Body", new MetadataWrapper(md), bodytext);
            bodyPart.setLink(message.getWebLink());
            subParts.add(bodyPart);
            
            if (message.getHasAttachments()) {

                // The stop check inside the loop lets a stop request end a long attachment list
                // early.
                List<Attachment> attachments = client.getOutlookAttachments(user.getId(), message);

                for (Attachment attachment : attachments) {

                    if (stop) {
                        break;
                    }

                    // Only file attachments are parsed; item attachments and any other types add
                    // no sub-part.
                    if (attachment.getOdataType().equals(FILE_ATTACHMENT_TYPE)) {

                        // The iteration callback also serves as the error callback, so
                        // unprocessable or password-protected attachments are reported to the same
                        // object that receives the file info.
                        subParts.addAll(parseAttachment(client,
                                parser,
                                attachment,
                                info,
                                md,
                                message.getWebLink(),
                                callback));
                    }
                }
            }

            info.setSubParts(subParts);

            this.callback.callback(this,
                    info,
                    user.getMail(),
                    NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL),
                    O365ConfirmInfo.createForOutlook(user,
                            folder,
                            message),
                    false);

            // Taken from the info after the sub-parts are set, not from the constructor argument.
            // It stays zero for messages rejected by the date filter.
            size = info.getSize();

        }

        // Counted for every message, including those skipped by the date filter.
        searchState.fileProcessed(size);

        // Throttles between messages. An interrupt only cuts the current sleep short, and the walk
        // carries on.
        if (sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(sleepBetweenFilesMs);
            } catch (InterruptedException ex) {
            }
        }

    }

    /**
     *
     * Build metadata from the outlook object - this includes extended properties
     *
     * @param sender sender address
     * @param message the outlook message
     * @param partName resource name of the part
     * @return the built metadata
     */
    public static Metadata createMetadata(final String sender, final Message message, final String partName) {

        Metadata md = new Metadata();

        // The sent time is preferred, then the created time; a message with neither gets an empty
        // CREATED value.
        String created = "";
        if (message.getSentDateTime() != null) {
            created = message.getSentDateTime().toInstant().toString();
        } else if (message.getCreatedDateTime() != null) {
            created = message.getCreatedDateTime().toInstant().toString();
        }

        md.add("resourceName", partName);
        md.add(TikaCoreProperties.CREATOR, sender);
        md.add(TikaCoreProperties.CREATED, created);
        md.add(TikaCoreProperties.TITLE, message.getSubject());

        // To, Cc and Bcc addresses are joined into one string with "; ", so To a@b and Cc c@d give
        // "a@b; c@d". The shared first flag keeps the separator off the front, whichever list is
        // the first non-empty one.
        StringBuilder to = new StringBuilder();
        boolean first = true;

        if (message.getToRecipients() != null) {
            for (Recipient r : message.getToRecipients()) {
                if (!first) {
                    to.append("; ");
                } else {
                    first = false;
                }
                to.append(r.getEmailAddress().getAddress());

            }
        }

        if (message.getCcRecipients() != null) {
            for (Recipient r : message.getCcRecipients()) {
                if (!first) {
                    to.append("; ");
                } else {
                    first = false;
                }
                to.append(r.getEmailAddress().getAddress());
            }
        }

        if (message.getBccRecipients() != null) {
            for (Recipient r : message.getBccRecipients()) {
                if (!first) {
                    to.append("; ");
                } else {
                    first = false;
                }
                to.append(r.getEmailAddress().getAddress());
            }
        }

        md.add(MetadataWrapper.TO_EMAIL, to.toString());
        md.add(MetadataWrapper.FROM_EMAIL, sender);

        List<SingleValueLegacyExtendedProperty> page = message.getSingleValueExtendedProperties();

        if (page != null) {
            for (SingleValueLegacyExtendedProperty prop : page) {

                // Each extended property value is read as semicolon-separated key=value pairs, so
                // k1=v1;k2=v2 adds k1 and k2. A pair with no "=" is dropped. From a=b=c only a and
                // b are kept.
                String vals[] = prop.getValue().split(";");
                for (String s : vals) {

                    String kv[] = s.split("=");
                    if (kv.length >= 2) {
                        md.add(kv[0], kv[1]);
                    }

                }
            }
        }

        return md;

    }

    /**
     * Returns a plain-text body as it is and sends an HTML body through the simple parser. A parse
     * error gives an empty string, as does a null or empty body.
     */
    public static String parseBodyText(Message message) {
        if (message.getBody().getContent() != null
                && !message.getBody().getContent().isEmpty()) {
            if (message.getBody().getContentType().equals(BodyType.Html)) {

                try {
                    ParserSimple parserSimple = ParserFactory.buildSimpleParser();
                    return parserSimple.parse(message.getBody().getContent().getBytes());
                } catch (Exception e) {
                    LOG.warning(e.getMessage());
                    return "";
                }
            } else {
                return message.getBody().getContent();

            }
        }
        return "";
    }

    /**
     * Extract and parse an attachment
     *
     * @param link link to email
     */
    public static List<FileInfoSubPart> parseAttachment(O365Client client,
            ParserRecursive parser,
            Attachment attachment,
            O365FileInfo info,
            Metadata emailMetadata,
            String link,
            IIterationErrorsCallback cb) {

        // The parser callbacks below fill this list, and it is returned after parse returns. An
        // attachment with no content yields an empty list.
        final List<FileInfoSubPart> parts = new ArrayList<>();

        byte[] decodedString = client.extractMailAttachmentContent(attachment);

        if (decodedString.length > 0) {
            parser.parse(attachment.getName(), decodedString, new IParserCallback() {

                @Override
                public void callback(ParseResult res) {

                    // Each result is given the outer attachment's name. Results for which
                    // createSubPart yields nothing are dropped.
                    res.getMetadata().setName(attachment.getName());
                    Optional<FileInfoSubPart> part = info.createSubPart(res);
                    if (part.isPresent()) {
                        part.get().setLink(link);
                        // Each kept part carries the email link and the email's metadata, so it
                        // can be traced back to its message.
                        part.get().setEmailParts(new EmailSubPartDetails(new MetadataWrapper(emailMetadata)));
                        parts.add(part.get());
                    }

                }

                @Override
                public void onUnProcessable(UnprocessableFileException ex) {
                   
                    // An unprocessable attachment adds no part; only the exception and the email
                    // link are reported.
                    cb.onUnprocessable(ex, link);
                }

                @Override
                public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                    // dealWithPasswordProtected is given the info and the parts list. The path it
                    // returns is what the error callback reports.
                    String path = CacheBase.dealWithPasswordProtected(ex,
                            info,
                            parts,
                            link);

                    cb.onPasswordProtected(path, link, ex.getMessage());
                }

            });
        }

        return parts;
    }

}
