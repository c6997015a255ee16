/*
 * Scans the OneNote pages of one user or group as a runnable job, and can also rebuild a single
 * page for confirmation. run asks the client for every page, and processPage reads each page's
 * html. It builds a text body part plus the sub parts parsed from each embedded file, and hands
 * the whole to the iteration callback. The shared search state is told about every page visited,
 * and it is marked finished only when the loop was not stopped. getContent instead packs a page
 * and its files into a MIME message, and NotesConfirmer reuses readPage.
 */
package com.zenrelix.ascema.o365.jobrunner.notes;

import com.zenrelix.ascema.core.fileinfo.EmailSubPartDetails;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.o365.jobrunner.BaseO365Iterator;
import com.zenrelix.ascema.o365.jobrunner.EmlGeneratorWorkaround;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.o365.jobrunner.outlook.O365MailMessageUtils;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;
import com.microsoft.graph.beta.models.OnenotePage;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Walks the OneNote pages of one user or group and reports each page, with the files embedded in
 * it, as one file of sub parts.
 */
public class NotesIterator extends BaseO365Iterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(NotesIterator.class.getName());

    private final O365Client client;
    private final UserOrGroup ug;
    private final IOneDriveIterationCallback callback;
    private final ParserRecursive parser;

    public NotesIterator(O365Client client, UserOrGroup ug, int sleepBetweenFilesMs, IOneDriveIterationCallback callback,
            SearchFilterCommon searchConfig, SearchFolderState searchState) {
        super(sleepBetweenFilesMs, searchConfig, searchState);
        this.client = client;
        this.ug = ug;
        this.callback = callback;
        // Each iterator owns its recursive parser; parseAttachment uses it for every embedded file
        // of every page.
        this.parser = ParserFactory.buildRecurisveParser();
        // Registers the mail content handlers, once per JVM, which getContent needs before it
        // writes the MIME message.
        EmlGeneratorWorkaround.load();
    }

    @Override
    public String getLoggingName() {
        return ug.getDisplayName();
    }

    /**
     * The page as a MIME message (html body, embedded files as attachments); empty when it can't
     * be read.
     */
    @Override
    public byte[] getContent(O365ConfirmInfo confirmInfo) {
        Optional<String> pageIdOpt = confirmInfo.getPageId();
        if (pageIdOpt.isEmpty()) {
            return new byte[0];
        }
        // The page record supplies the path and metadata, and its content is then read by the id
        // it returns; if either lookup fails, an empty array is returned.
        Optional<OnenotePage> page = client.getOneNotePage(ug, pageIdOpt.get());
        Optional<Document> doc = page.flatMap(p -> readPage(client, ug.isIsUser(), ug.getId(), p.getId()));
        if (doc.isPresent()) {
            Optional<MimeMessage> mm = O365MailMessageUtils.createMimeMessageFromNote(client, doc.get(), page.get(), getPath(page.get()), ug);
            if (mm.isPresent()) {
                try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    mm.get().writeTo(bytes);
                    return bytes.toByteArray();
                } catch (MessagingException | IOException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }
            }
        }
        return new byte[0];
    }

    @Override
    public void run() {
        // A state already complete, left by an earlier run that is being resumed, means no page is
        // visited.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping notes of {0}", ug.getDisplayName());
            return;
        }
        for (OnenotePage page : client.getAllOneNotePages(ug)) {
            // stop is checked between pages, so the current page finishes before the loop ends.
            if (stop) {
                break;
            }
            processPage(page);
        }
        // A stopped run leaves the folder unfinished, so a resume visits it again.
        if (!stop) {
            searchState.setFolderSearchFinished(true);
        }
    }

    /**
     * The page's html, parsed; empty when it can't be fetched.
     */
    static Optional<Document> readPage(O365Client client, boolean isUser, String id, String pageId) {
        try (InputStream is = client.getOneNoteContent(isUser, id, pageId)) {
            // A null stream means no content rather than an error.
            if (is == null) {
                return Optional.empty();
            }
            // The html is decoded as UTF-8 before jsoup parses it.
            return Optional.of(Jsoup.parse(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Failed to read OneNote page {0} {1}", new Object[]{pageId, ex.getMessage()});
            return Optional.empty();
        }
    }

    private String getPath(OnenotePage page) {
        // A missing notebook or section gives an empty segment; e.g. page "Plan" with no notebook,
        // in section "Work" of owner Ann, becomes "OneNote/Ann//Work/Plan".
        String notebook = page.getParentNotebook() != null ? page.getParentNotebook().getDisplayName() : "";
        String section = page.getParentSection() != null ? page.getParentSection().getDisplayName() : "";
        return "OneNote/" + ug.getDisplayName() + "/" + notebook + "/" + section + "/" + page.getTitle();
    }

    private void processPage(OnenotePage page) {
        // A missing creation time counts as the epoch, and a missing modification time as the
        // creation time, so datesOK always gets two values.
        Instant ftCreate = page.getCreatedDateTime() != null ? page.getCreatedDateTime().toInstant() : Instant.EPOCH;
        Instant ftModify = page.getLastModifiedDateTime() != null ? page.getLastModifiedDateTime().toInstant() : ftCreate;
        // Stays 0 when the page is filtered out by date or can't be read, yet fileProcessed below
        // still counts the page.
        long size = 0;
        if (datesOK(ftModify, ftCreate)) {
            Optional<Document> doc = readPage(client, ug.isIsUser(), ug.getId(), page.getId());
            if (doc.isPresent()) {
                String text = doc.get().text();
                // The OneNote web link is preferred; the content url is used when the page has no
                // such link.
                String link = page.getLinks() != null && page.getLinks().getOneNoteWebUrl() != null
                        ? page.getLinks().getOneNoteWebUrl().getHref() : page.getContentUrl();
                // The size is the number of characters in the page text, and creator and modifier
                // are both the owner.
                O365FileInfo info = new O365FileInfo(ug.getEmailOrDisplayName(), ug.getEmailOrDisplayName(), getPath(page), page.getId(),
                        new FileDates(ftCreate, ftModify, null), text.length(), page.getTitle(), "", MimeType.TEXT, new HashSet<>());

                // This metadata names the body part, and it is also attached to each embedded
                // file's parts as their email details.
                Metadata md = new Metadata();
                md.add("resourceName", "Page Body");
                md.add(TikaCoreProperties.CREATOR, ug.getEmailOrDisplayName());
                md.add(TikaCoreProperties.TITLE, page.getTitle());
                List<FileInfoSubPart> subParts = new ArrayList<>();
                FileInfoSubPart body = new FileInfoSubPart("Page Body", new MetadataWrapper(md), text);
                body.setLink(link);
                subParts.add(body);
                // embedded files are <object> elements pointing at the page's resources
                for (Element obj : doc.get().getElementsByTag("object")) {
                    String data = obj.attr("data");
                    // stop is checked per object, so a stop request skips the remaining
                    // attachments but still reports the page with what was gathered.
                    if (!stop && !data.isEmpty()) {
                        subParts.addAll(parseAttachment(data, obj.attr("data-attachment"), info, md, link));
                    }
                }
                info.setSubParts(subParts);
                callback.callback(this, info, ug.getEmailOrDisplayName(), NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_NOTE),
                        O365ConfirmInfo.createForNotes(ug, page), false);
                // Read after the callback, so it is whatever size the file info holds at that
                // point.
                size = info.getSize();
            }
        }
        searchState.fileProcessed(size);
    }

    private List<FileInfoSubPart> parseAttachment(String data, String name, O365FileInfo info, Metadata pageMetadata, String link) {
        List<FileInfoSubPart> parts = new ArrayList<>();
        byte[] bytes;
        // Downloaded by owner and the object's data reference; a failed read is logged and yields
        // no parts, while the page itself is still reported.
        try (InputStream is = client.getNotesAttachmentContent(ug, data)) {
            bytes = is == null ? new byte[0] : is.readAllBytes();
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Failed to read OneNote attachment {0} {1}", new Object[]{name, ex.getMessage()});
            return parts;
        }
        parser.parse(name, bytes, new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                // Every parsed result, including ones nested inside the file, is renamed to the
                // attachment's name.
                res.getMetadata().setName(name);
                // createSubPart may return nothing, and then the result is dropped.
                Optional<FileInfoSubPart> part = info.createSubPart(res);
                if (part.isPresent()) {
                    part.get().setLink(link);
                    part.get().setEmailParts(new EmailSubPartDetails(new MetadataWrapper(pageMetadata)));
                    parts.add(part.get());
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                callback.onUnprocessable(ex, link);
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // The helper adds what it can for the protected file to parts and returns the path
                // to report.
                String path = CacheBase.dealWithPasswordProtected(ex, info, parts, link);
                callback.onPasswordProtected(path, link, ex.getMessage());
            }
        });
        return parts;
    }
}
