/*
 * Walks one Gmail mailbox, belonging to a user or a group, page by page. Each message becomes a
 * GoogleFileInfo with a body sub-part and sub-parts parsed from its attachments, and that info is
 * handed to the iteration callback. run drives the loop: it builds a date-range query with
 * createFilter, lists messages, gets each parsed message through the shared GoogleMailCache and
 * calls processMessage on it, persisting the cache after every page. Progress and completion are
 * recorded in the SearchFolderState passed in, so a mailbox already marked complete is skipped on
 * a later run. getContent separately re-fetches a single message's raw bytes.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.fileinfo.EmailSubPartDetails;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.google.jobrunner.actions.GmailLabelAction;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleMailCache;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

public class GMailIterator extends BaseGoogleIterator implements Runnable {
    
    private static final Logger LOG = Logger.getLogger(GMailIterator.class.getName());    
    /**
     * Gmail client authorised for this mailbox; used both for listing messages and for fetching
     * raw content.
     */
    private final Gmail service;
    private final IGoogleDriveIterationCallback callback;
    private final SearchFilterCommon config;
    /**
     * Built once per iterator and reused for every attachment of every message this iterator
     * processes.
     */
    private final ParserRecursive parser;
    /**
     * Shared with the other iterators of the search; it supplies parsed messages and is persisted
     * after each page.
     */
    private final GoogleMailCache cache;
            

    public GMailIterator(UserOrGroup ug, Gmail svcAccGmail, int sleepBetweenFilesMs, IGoogleDriveIterationCallback callback, 
            SearchFilterCommon searchConfig, GoogleMailCache cache, SearchFolderState searchState) {
        super(ug, sleepBetweenFilesMs, searchConfig, searchState);
        this.service= svcAccGmail;
        this.callback = callback;
        this.config = searchConfig;
        this.cache = cache;
                
        parser = ParserFactory.buildRecurisveParser();
    }

    /**
     * The user id wins over the group id when both are set. If neither is present, the message id
     * is missing, or the fetch throws IOException, an empty array is returned rather than null, so
     * callers must treat length 0 as failure.
     */
    @Override
    public byte [] getContent(GoogleConfirmInfo confirmInfo) { 
        Optional<String> userOpt = confirmInfo.getUserId();
        Optional<String> groupOpt = confirmInfo.getGroupId();
        Optional<String> msgOpt = confirmInfo.getMessageId();
        
        String id = null;
        if (userOpt.isPresent())
            id = userOpt.get();
        else if (groupOpt.isPresent())
            id = groupOpt.get();
        
        if (id != null && msgOpt.isPresent() ) {        
            try {
                Message msg = service.users().messages().get(id, msgOpt.get()).setFormat("raw").execute();
                if (msg != null) {    
                    // The raw field holds the whole message as base64url text, which commons-codec
                    // decodeBase64 accepts along with the standard alphabet.
                    byte[] emailBytes = Base64.decodeBase64(msg.getRaw());
                    return emailBytes;
                }
            } catch (IOException ex) {
                Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        return new byte[] {};
    }

    
    @Override
    public String getLoggingName() {
        return getDisplayName();
    }

    /**
     * Longest subject kept in the path built by messageToPath; abbreviate cuts longer subjects to
     * 30 characters ending in three dots.
     */
    private static final int MAX_SUBJ=30;
    
    /**
     * Paging ends when there is no next token, the stop flag is set, or a listing call fails. Only
     * a run that ended without stop or failure marks the folder finished, and an unexpected
     * exception marks it unfinished.
     */
    @Override
    public void run() {
        try {
            if (searchState.isComplete()) {
                LOG.log(Level.INFO, "Already processed, skipping gmail for {0}", getDisplayName());
                return;
            }

            LOG.log(Level.INFO, "Get mail for {0}", this.getDisplayName());
            String q = createFilter();
            
            // One list request is reused across pages; only its page token changes between
            // iterations.
            Gmail.Users.Messages.List request = service.users().messages().list(getId());
        
            // An empty query means no date bounds, so setQ is skipped and all messages are listed.
            if (!q.isEmpty()) {
                request = request.setQ(q);
            }
            
            // page through the message list until there is no next page token
            boolean failed = false;
            do {
                try {
                    ListMessagesResponse messages = request.execute();
                    // A page with no messages still reaches the while test with the next page token
                    // set from it, so an empty page without a next token ends the loop.
                    if (messages == null || messages.getMessages()== null) {                    
                        // A null response yields a null token, which ends the loop at the while
                        // test.
                        request.setPageToken(messages == null ? null : messages.getNextPageToken());
                        continue;
                    }
                    for (Message m : messages.getMessages()) {
                        // Stop breaks only this inner loop; the cache is still persisted for the
                        // page and the while test then ends paging.
                        if (stop) {
                            break;
                        }                        
                        try {
                            // An empty Optional skips the message without logging, so
                            // processMessage only ever sees a parsed message.
                            Optional<ParsedMimeMessage> emailOpt = cache.getParsedMimeMessage(service, m, getId());
                            if (emailOpt.isPresent())
                                processMessage(emailOpt.get());
                        } catch (MessagingException ex) {
                            Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, "failed to parse gmail {0} {1}", new Object[]{m, ex.getMessage()});                        
                        } catch (Exception ex) {
                            Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, "failed to parse gmail {0} {1}", new Object[]{m, ex.getMessage()});
                        }
                    }
                    // Persisting per page keeps the work done so far if a later page fails.
                    cache.persist();
                    request.setPageToken(messages.getNextPageToken());                                
                } catch (IOException e) {
                    LOG.severe(e.getMessage());                
                    failed = true;
                    request.setPageToken(null);// be sure to stop
                }
            } while (!stop && request.getPageToken() != null && request.getPageToken().length() > 0);

            if (!stop && !failed)
                searchState.setFolderSearchFinished(true);
        } catch (Exception ex) {
            Logger.getLogger(GMailIterator.class.getName()).log(Level.WARNING, null, ex);
            searchState.setFolderSearchFinished(false);
        }
    }
    
    /**
     * All three file dates are the sent date. A message outside the configured dates is still
     * counted in searchState, with size 0, and still incurs the pause, but is never passed to the
     * callback.
     */
    private void processMessage(ParsedMimeMessage message) throws Exception {

        if (TRACE_LOG)
            LOG.log(Level.INFO, "process {0}", message.getMessageID());
        
        Instant ftModify = message.getSentDate();        
        Instant ftCreate = message.getSentDate();
        Instant accessed = message.getSentDate();


        long size = 0;
        
        FileDates fileDates = new FileDates(ftCreate, ftModify, accessed);

        // datesOK is inherited; both arguments are the same sent date here.
        boolean dateOk = datesOK(ftModify,ftCreate);
        if (dateOk) {
            String sender = message.getFrom();
            
            Set<FilePermission> permissions = PermissionsHelper.getPermissionsFromMessage(message);
            
            // The path combines the mailbox email, main label, shortened subject and sent instant.
            // MimeType.TEXT and the type tag MAIL mark the whole entry as a mail.
            GoogleFileInfo info = new GoogleFileInfo(sender, getEmail(), messageToPath(userOrGroup, message), message.getMessageID(), fileDates, message.getSize(), 
                    message.getSubject(), message.getContentMD5(), MimeType.TEXT, "MAIL", permissions);

            // This one metadata object describes the body part and is also wrapped into every
            // attachment part's email details.
            Metadata md = createMetadata(sender, message, "Email Body");            
            List<FileInfoSubPart> subParts = new ArrayList<>();
            
            FileInfoSubPart bodyPart = new FileInfoSubPart("Email Body", new MetadataWrapper(md), parseBodyText(message));
            bodyPart.setLink(message.getLink());
            subParts.add(bodyPart);
            
            if (message.hasAttachments()) {
                for (DataSource attachment: message.getAttachmentList() ) {
                
                    String contentType = attachment.getContentType();                

                    // Attachments with no name skip the extension filter and are processed unless
                    // their content type is ignored.
                    boolean process = true;
                    //for inline attachments that dont have a filename
                    if (attachment.getName()!= null)
                        process = extensionMatcher.matches(attachment.getName());
                    
                    if (process && !FileHelpers.isIgnoreType(contentType) ) {                            
                           List<FileInfoSubPart> attachmentParts = parseAttachment(parser, attachment, info, md, message.getLink(), callback);
                           subParts.addAll(attachmentParts);
                    }
                }
            }
                                            
                      
            info.setSubParts(subParts);

            
            GoogleConfirmInfo confirmInfo = GoogleConfirmInfo.createForGmail(userOrGroup, message);
            // Set only for messages that passed the date check; otherwise the count below receives
            // 0.
            size = info.getSize();
            callback.callback(this, info, getEmail(), NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_MAIL), confirmInfo, false);                                    
            
        }
        searchState.fileProcessed(size);
        // Throttles between messages; an interrupt only ends the pause early.
        if (sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(sleepBetweenFilesMs);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Creator and FROM are both the sender, and created is the ISO-8601 text of the sent date, or
     * empty when it is missing. Recipients are joined with "; ", so two recipients a and b give
     * "a; b".
     */
    public static Metadata createMetadata(String sender, ParsedMimeMessage message, String partName) throws Exception {
        Metadata md = new Metadata();
        String created = "";
        if (message.getSentDate() != null) 
            created = message.getSentDate().toString();

        md.add("resourceName", partName);
        
        md.add(TikaCoreProperties.CREATOR, sender);
        md.add(TikaCoreProperties.CREATED, created);
        md.add(TikaCoreProperties.TITLE, message.getSubject());
        StringBuilder to = new StringBuilder();
        //get recipients
        boolean first=true;
        // A null recipient list still adds a TO entry, with empty text.
        if(message.getAllRecipients() != null) {
            for (InternetAddress r : message.getAllRecipients()) {
                if (!first) {
                    to.append("; ");  
                } else first = false;
                to.append(r.getAddress());
            }
        }
        md.add(MetadataWrapper.TO_EMAIL, to.toString());
        md.add(MetadataWrapper.FROM_EMAIL, sender);
        return md;
    }
        
    /**
     * Plain text is preferred over HTML; a message with neither gives an empty body.
     */
    public static String parseBodyText(ParsedMimeMessage message) {
        if (message.hasPlainContent()) {
            return message.getPlainContent();
        }
        else if (message.hasHtmlContent()) {
            return message.getHtmlContent();
        }
        return "";
        
    }

    /**
     * Gives owner email, then the main label, then the subject cut to 30 characters, then @ and
     * the sent instant's ISO-8601 text. A null sent date or subject appears as the text null.
     */
    public static String messageToPath(UserOrGroup ug, ParsedMimeMessage message) throws Exception {        
        String labels = ug.getEmail() + "/" + GmailLabelAction.getMainLabel(message.getLabels());
        String subj = StringUtils.abbreviate(message.getSubject(), MAX_SUBJ);
        return labels + "/" + subj + "@"  +message.getSentDate();
         
    }

    /**
     * Each result the parser reports becomes a sub-part carrying the email metadata and link.
     * Unprocessable and password-protected results go to cb instead, and an IOException opening
     * the stream is reported as unprocessable under the mail's path. The stream is closed in every
     * case, and the list is returned even when empty.
     */
    public static List<FileInfoSubPart> parseAttachment(final ParserRecursive parser, final DataSource attachment, final GoogleFileInfo info, final Metadata emailMetadata, 
            final String link, final IIterationErrorsCallback cb) {
        InputStream attachmentStream = null;
        List<FileInfoSubPart> parts = new ArrayList<>();
        try {
            attachmentStream = attachment.getInputStream();
            if (attachmentStream != null) {                    
                parser.parse(attachment.getName(),attachmentStream, new IParserCallback() {
                    @Override
                    public void callback(ParseResult res) {
                        // Every reported result is renamed to the attachment's name, so all parts
                        // from one attachment carry that name.
                        res.getMetadata().setName(attachment.getName());
                        Optional<FileInfoSubPart> part = info.createSubPart(res);
                        if (part.isPresent()) {
                            part.get().setEmailParts(new EmailSubPartDetails(new MetadataWrapper(emailMetadata)));                        
                            part.get().setLink(link);
                            parts.add(part.get());
                        }
                    }

                    @Override
                    public void onUnProcessable(UnprocessableFileException ex) {                            
                        cb.onUnprocessable(ex, link);
                    }

                    @Override
                    public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                        // dealWithPasswordProtected receives the parts list and returns the path
                        // that is reported to cb.
                        String pathname = CacheBase.dealWithPasswordProtected(ex, info, parts, link);
                        cb.onPasswordProtected(pathname, link, ex.getMessage());                                 
                    }
                });
            }
        } catch (IOException ex) {
            Logger.getLogger(GMailIterator.class.getName()).log(Level.SEVERE, null, ex);
            UnprocessableFileException ufe = new UnprocessableFileException(info.getPath(), ex);
            cb.onUnprocessable(ufe, link);
        } finally {
            try {
                if (attachmentStream != null)
                    attachmentStream.close();
            } catch (IOException ex) {
                Logger.getLogger(GMailIterator.class.getName()).log(Level.SEVERE, null, ex);
            }         
        }
        return parts;
    }

    // builds the Gmail search query for the configured date range
    private String createFilter() {
        
        String ret = "";
        
        // Gmail's after: and before: search operators take dates as yyyy/MM/dd.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        // The earliest start and the latest end give the widest range covering all configured date
        // filters.
        Optional<LocalDate> start = config.getEarliestOfStartDates();
        Optional<LocalDate> end = config.getLatestOfEndDates();
        
        // A start alone gives after:<start>, both give after:<start> before:<end>, and neither
        // gives an empty string.
        if (start.isPresent())
            ret="after:" + start.get().format(formatter);
        
        if (end.isPresent()) {
            if (!ret.isEmpty())
                ret+=" ";
            ret+="before:" + end.get().format(formatter);
        }
        return ret;
    }
}
