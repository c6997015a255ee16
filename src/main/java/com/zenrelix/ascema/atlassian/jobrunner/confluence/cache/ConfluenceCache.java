package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches the parsed parts of Confluence content, so that an attachment version, or a page, blog
 * post or comment body that has not changed, is downloaded and parsed only once.
 */
public class ConfluenceCache extends CacheBase<ConfluenceCache.CachedParts> {

    private static final Logger LOG = Logger.getLogger(ConfluenceCache.class.getName());

    /**
     * What is kept per item: its type, size and parsed parts.
     */
    record CachedParts(MimeType mimeType, long size, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    public ConfluenceCache() {
        super("confluencecache", CachedParts.class);
    }

    /**
     * The file info of an attachment with its parsed parts, from the cache or else downloaded and
     * parsed. An attachment version never changes, so it is keyed by id and version number. Parts
     * are parsed only for a type the matcher supports. Empty when the attachment is gone or has no
     * download link.
     *
     * @param parentId the id stored as the file info's parent
     */
    public Optional<ConfluenceFileInfo> getFileInfo(IAttachmentWrapper attachment, ExtensionMatcher extensionMatcher,
            ConfluenceRestBase rest, String spaceAdminEmail, String parentId, IIterationErrorsCallback cb)
            throws NoAtlassianConnectionException, FiveHundredException {

        Optional<String> downloadLink = attachment.getDownloadLink();
        if (downloadLink.isEmpty()) {
            LOG.log(Level.INFO, "No download link for {0}", attachment.getTitle());
            return Optional.empty();
        }
        // The host keeps equal ids from different sites apart; for id 12345 at version 3 the key
        // ends in "#12345#3".
        String key = rest.getHost() + "#" + attachment.getId() + "#" + attachment.getVersionNumber();
        // Dates are null when missing or malformed, never an exception.
        Instant created = parseDate(attachment.getCreationDate());
        Instant modified = parseDate(attachment.getModificationDate());
        FileDates dates = new FileDates(created, modified, null);
        String link = attachment.getLink();

        Optional<CachedParts> cached = get(key);
        // A hit skips the download; the parts are copied so that changes to the info's list do not
        // reach the cached entry.
        if (cached.isPresent()) {
            ConfluenceFileInfo info = createInfo(attachment, rest, dates, cached.get().size(), cached.get().mimeType(),
                    spaceAdminEmail, parentId);
            info.setSubParts(new ArrayList<>(cached.get().parts()));
            return Optional.of(info);
        }

        byte[] bytes;
        try {
            bytes = rest.downloadFromLinkWithoutDomain(downloadLink.get());
        } catch (NotFoundException ex) {
            LOG.log(Level.INFO, "Attachment gone {0}", downloadLink.get());
            return Optional.empty();
        }
        MimeType mime = detect(bytes, attachment.getTitle());
        ConfluenceFileInfo info = createInfo(attachment, rest, dates, bytes.length, mime, spaceAdminEmail, parentId);
        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        // Unsupported types are still cached, with no parts, so they are not downloaded again.
        if (info.supportedMimeType(extensionMatcher)) {
            parts = parse(info, info.getPath(), bytes, link, cb);
        }
        info.setSubParts(new ArrayList<>(parts));
        put(key, new CachedParts(mime, bytes.length, parts));
        // Each new entry is committed at once, not once per run.
        store.commit();
        return Optional.of(info);
    }

    /**
     * Sets the parts of a page or blog post from its text contents.
     */
    public void setPartsForPageOrBlog(ConfluenceFileInfo info, byte[] contents, String link, IIterationErrorsCallback cb) {
        setParts(info.getPath(), info, contents, link, cb);
    }

    /**
     * Sets the parts of a comment from its text contents; the title names it to the parser.
     */
    public void setPartsForComment(String title, ConfluenceFileInfo info, byte[] contents, String link, IIterationErrorsCallback cb) {
        setParts(info.getPath() + "/" + title, info, contents, link, cb);
    }

    /**
     * Text bodies change without a new id, so they are keyed by the item id and a digest of the
     * text itself.
     */
    private void setParts(String pathForParser, ConfluenceFileInfo info, byte[] contents, String link, IIterationErrorsCallback cb) {
        // E.g. "text#123#" followed by 64 hex digits; an edited body gets a new digest and so a
        // new key.
        String key = "text#" + info.getConfirmInfo().getId() + "#" + digest(contents);
        Optional<CachedParts> cached = get(key);
        ArrayList<FileInfoSubPart> parts;
        if (cached.isPresent()) {
            parts = cached.get().parts();
        } else {
            parts = parse(info, pathForParser, contents, link, cb);
            put(key, new CachedParts(MimeType.TEXT, contents.length, parts));
            store.commit();
        }
        // Size and parts are set on hits and misses alike.
        info.setSize(contents.length);
        info.setSubParts(new ArrayList<>(parts));
    }

    private ArrayList<FileInfoSubPart> parse(ConfluenceFileInfo info, String path, byte[] bytes, String link, IIterationErrorsCallback cb) {
        List<FileInfoSubPart> parts = new ArrayList<>();
        parser.get().parse(path, bytes, new PartsCallback(info, link, parts, cb));
        // Copied into an ArrayList, the type CachedParts holds.
        return new ArrayList<>(parts);
    }

    private ConfluenceFileInfo createInfo(IAttachmentWrapper attachment, ConfluenceRestBase rest, FileDates dates, long size,
            MimeType mime, String spaceAdminEmail, String parentId) {
        return new ConfluenceFileInfo(attachment.getConfirmInfo(), displayName(attachment.getLastModifiedBy(rest)),
                displayName(attachment.getOwner(rest)), attachment.getSelf(), attachment.getLocation(), dates, size,
                attachment.getTitleWithVersion(), mime, attachment.getPermissions(), spaceAdminEmail, parentId);
    }

    /**
     * A first-API attachment without history has no owner.
     */
    private static String displayName(User user) {
        return user == null ? "" : user.getDisplayName();
    }

    /**
     * Null for a missing or malformed date, so one bad date does not stop the file info.
     */
    private static Instant parseDate(String date) {
        try {
            return Instant.parse(date);
        } catch (DateTimeParseException | NullPointerException ex) {
            return null;
        }
    }

    private static String digest(byte[] bytes) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run;
            // the hex form is 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
