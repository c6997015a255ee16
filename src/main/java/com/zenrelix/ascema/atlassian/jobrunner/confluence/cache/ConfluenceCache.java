package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.core.cache.IPrunableStore;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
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
public class ConfluenceCache implements IPrunableStore {

    private static final Logger LOG = Logger.getLogger(ConfluenceCache.class.getName());

    private final ICacheStorage store;
    private final ThreadLocal<ParserRecursive> parser = ThreadLocal.withInitial(ParserFactory::buildRecurisveParser);
    private final TikaMimeTypeDetector detector = ParserFactory.buildDetector();

    /**
     * What is kept per item: its type, size and parsed parts.
     */
    record CachedParts(MimeType mimeType, long size, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    public ConfluenceCache() {
        store = new CacheStorageDerbyDB("confluencecache", false);
        // close on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            close();
        }));
    }

    public void close() {
        store.close();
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
        String key = rest.getHost() + "#" + attachment.getId() + "#" + attachment.getVersionNumber();
        Instant created = parseDate(attachment.getCreationDate());
        Instant modified = parseDate(attachment.getModificationDate());
        FileDates dates = new FileDates(created, modified, null);
        String link = attachment.getLink();

        Optional<CachedParts> cached = get(key);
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
        MimeType mime = MimeType.INVALID;
        try {
            mime = detector.getType(bytes, attachment.getTitle());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to detect type of {0}", attachment.getTitle());
        }
        ConfluenceFileInfo info = createInfo(attachment, rest, dates, bytes.length, mime, spaceAdminEmail, parentId);
        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        if (info.supportedMimeType(extensionMatcher)) {
            parts = parse(info, info.getPath(), bytes, link, cb);
        }
        info.setSubParts(new ArrayList<>(parts));
        put(key, new CachedParts(mime, bytes.length, parts));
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
        String key = "text#" + info.getConfirmInfo().getId() + "#" + digest(contents);
        Optional<CachedParts> cached = get(key);
        ArrayList<FileInfoSubPart> parts;
        if (cached.isPresent()) {
            parts = cached.get().parts();
        } else {
            parts = parse(info, pathForParser, contents, link, cb);
            put(key, new CachedParts(MimeType.TEXT, contents.length, parts));
        }
        info.setSize(contents.length);
        info.setSubParts(new ArrayList<>(parts));
    }

    private ArrayList<FileInfoSubPart> parse(ConfluenceFileInfo info, String path, byte[] bytes, String link, IIterationErrorsCallback cb) {
        List<FileInfoSubPart> parts = new ArrayList<>();
        parser.get().parse(path, bytes, new IParserCallback() {
            @Override
            public void callback(ParseResult result) {
                Optional<FileInfoSubPart> part = info.createSubPart(result);
                if (part.isPresent()) {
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
                cb.onPasswordProtected(path, link, ex.getMessage());
            }
        });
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

    private static Instant parseDate(String date) {
        try {
            return Instant.parse(date);
        } catch (DateTimeParseException | NullPointerException ex) {
            return null;
        }
    }

    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Clears for unit testing
     */
    public void clearForTesting() {
        store.clearForTesting();
    }

    @Override
    public void vacuum() {
        LOG.info("Vacuum store");
        store.vacuum();
        LOG.info("Store Vacuumed");
    }

    @Override
    public Optional<LocalDateTime> getMinTimestamp() {
        return store.getMinTimestamp();
    }

    @Override
    public int deleteRowsOlderThan(LocalDateTime olderThan) {
        return store.deleteRowsOlderThan(olderThan);
    }

    private synchronized Optional<CachedParts> get(String k) {
        byte[] val = store.get(k);
        if (val == null || val.length == 0) {
            return Optional.empty();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(val))) {
            return Optional.of((CachedParts) in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            // an unreadable entry, e.g. after a class change, is dropped and parsed again
            LOG.log(Level.WARNING, "Dropping cache entry {0}: {1}", new Object[]{k, ex.getMessage()});
            store.remove(k);
            return Optional.empty();
        }
    }

    private synchronized void put(String k, CachedParts value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(value);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return;
        }
        store.put(k, baos.toByteArray());
        store.commit();
    }
}
