package com.zenrelix.ascema.alfresco.jobrunner.cache;

import com.zenrelix.ascema.alfresco.jobrunner.CmisObjectUtils;
import com.zenrelix.ascema.alfresco.jobrunner.PermissionHelper;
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
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;
import com.zenrelix.ascema.persist.CacheStorageDerbyDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.data.ContentStream;

/**
 * Caches the parsed content of Alfresco documents locally, keyed by object id and modification
 * time, so an unchanged document is neither downloaded nor parsed again. Paths, people and
 * permissions are always taken from the live document.
 */
public class AlfrescoFileCache implements IPrunableStore {

    private static final Logger LOG = Logger.getLogger(AlfrescoFileCache.class.getName());

    /**
     * What is stored per document version: the parsed parts and the type read from the content.
     */
    private record Entry(MimeType mimeType, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    private final ICacheStorage store;
    private final TikaMimeTypeDetector detector = ParserFactory.buildDetector();
    /**
     * Made on first use, since it logs into the host.
     */
    private PermissionHelper permissionHelper;

    public AlfrescoFileCache() {
        store = new CacheStorageDerbyDB("alfrescocache", false);
    }

    /**
     * Builds the file info of a document, with its content parsed into sub parts. Empty when the
     * document has no content.
     */
    public Optional<AlfrescoFileInfo> getFileInfo(Document doc, ExtensionMatcher matcher, String link,
            IIterationErrorsCallback callback) {
        String key = doc.getId() + "@" + doc.getLastModificationDate().getTimeInMillis();
        Entry cached = get(key);
        byte[] content = null;
        if (cached == null) {
            ContentStream cs = doc.getContentStream();
            if (cs == null) {
                return Optional.empty();
            }
            try (InputStream in = cs.getStream()) {
                content = in.readAllBytes();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Failed to read {0} {1}", new Object[]{doc.getName(), ex.getMessage()});
                return Optional.empty();
            }
            if (content.length == 0) {
                return Optional.empty();
            }
        }
        MimeType mimeType = cached != null ? cached.mimeType() : detect(content, doc.getName());

        GregorianCalendar created = doc.getCreationDate();
        FileDates dates = new FileDates(created == null ? null : created.toInstant(),
                doc.getLastModificationDate().toInstant(), null);
        AlfrescoFileInfo info = new AlfrescoFileInfo(doc.getLastModifiedBy(), doc.getCreatedBy(), CmisObjectUtils.getPath(doc),
                CmisObjectUtils.parseNodeRef(doc.getId()), dates, doc.getContentStreamLength(), doc.getName(),
                doc.getVersionLabel(), mimeType, getPermissionHelper().getPermissions(doc));

        if (cached != null) {
            info.setSubParts(cached.parts());
            return Optional.of(info);
        }

        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        boolean[] complete = {true};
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
        // Documents that raised errors are not stored, so the errors are reported again next time.
        if (complete[0]) {
            put(key, new Entry(mimeType, parts));
        }
        return Optional.of(info);
    }

    private synchronized PermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper();
        }
        return permissionHelper;
    }

    private MimeType detect(byte[] content, String name) {
        try {
            return detector.getType(content, name);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "type of {0} not detected {1}", new Object[]{name, ex.getMessage()});
            return MimeType.INVALID;
        }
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
