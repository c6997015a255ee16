package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.core.cache.ICacheStorage;
import com.zenrelix.ascema.core.cache.IPrunableStore;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.google.jobrunner.FileHelpers;
import com.zenrelix.ascema.google.jobrunner.PermissionsHelper;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches the parsed content of Drive files locally, keyed by file id and Drive version, so an
 * unchanged file is neither downloaded nor parsed again. Names, paths and permissions are always
 * taken from the live file.
 */
public class GoogleFileCache implements IPrunableStore {

    private static final Logger LOG = Logger.getLogger(GoogleFileCache.class.getName());

    /**
     * What is stored per file version: the parsed parts and what was read from the content.
     */
    private record Entry(long size, MimeType mimeType, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    private final ICacheStorage store;
    private final TikaMimeTypeDetector detector = ParserFactory.buildDetector();

    public GoogleFileCache() {
        store = new CacheStorageDerbyDB("googlecache", false);
    }

    /**
     * Builds the file info of a Drive file under the given folder path, with the content parsed
     * into sub parts. Empty when the content can't be downloaded.
     */
    public Optional<GoogleFileInfo> getFileInfo(Drive drive, String folderPath, File doc, ExtensionMatcher matcher,
            IIterationErrorsCallback callback) {
        String key = doc.getVersion() == null ? null : doc.getId() + "@" + doc.getVersion();
        Entry cached = key == null ? null : get(key);
        byte[] content = null;
        if (cached == null) {
            Optional<byte[]> opt = FileHelpers.downloadFileContent(drive, doc);
            if (opt.isEmpty()) {
                return Optional.empty();
            }
            content = opt.get();
        }
        long size = cached != null ? cached.size() : content.length;
        MimeType mimeType = cached != null ? cached.mimeType() : detect(content, doc.getName());

        String owner = doc.getOwners() == null || doc.getOwners().isEmpty() ? null : doc.getOwners().get(0).getEmailAddress();
        User modifier = doc.getLastModifyingUser();
        FileDates dates = new FileDates(toInstant(doc.getCreatedTime()), toInstant(doc.getModifiedTime()), null);
        GoogleFileInfo info = new GoogleFileInfo(modifier == null ? null : modifier.getEmailAddress(), owner,
                folderPath + "/" + doc.getName(), doc.getId(), dates, size, doc.getName(), doc.getMd5Checksum(),
                mimeType, doc.getMimeType(), PermissionsHelper.getPermissionsFromDoc(doc));

        if (cached != null) {
            info.setSubParts(cached.parts());
            return Optional.of(info);
        }

        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        boolean[] complete = {true};
        String link = doc.getWebViewLink();
        ParserFactory.buildRecurisveParser().parse(info.getPath(), content, new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                Optional<FileInfoSubPart> part = info.createSubPart(res);
                if (part.isPresent()) {
                    part.get().setLink(link);
                    parts.add(part.get());
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                complete[0] = false;
                callback.onUnprocessable(ex, link);
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                complete[0] = false;
                String pathname = CacheBase.dealWithPasswordProtected(ex, info, parts, link);
                callback.onPasswordProtected(pathname, link, ex.getMessage());
            }
        });
        info.setSubParts(parts);
        // Files that raised errors are not stored, so the errors are reported again next time.
        if (key != null && complete[0]) {
            put(key, new Entry(size, mimeType, parts));
        }
        return Optional.of(info);
    }

    private MimeType detect(byte[] content, String name) {
        try {
            return detector.getType(content, name);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "type of {0} not detected {1}", new Object[]{name, ex.getMessage()});
            return MimeType.INVALID;
        }
    }

    private static Instant toInstant(DateTime dt) {
        return dt == null ? null : Instant.ofEpochMilli(dt.getValue());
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

    private Entry get(String k) {
        byte[] val = store.get(k);
        if (val == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(val))) {
            return (Entry) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            LOG.log(Level.WARNING, "Dropping unreadable cache entry {0} {1}", new Object[]{k, ex.getMessage()});
            store.remove(k);
            return null;
        }
    }

    private void put(String k, Entry entry) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(entry);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Not cached {0} {1}", new Object[]{k, ex.getMessage()});
            return;
        }
        store.put(k, baos.toByteArray());
    }
}
