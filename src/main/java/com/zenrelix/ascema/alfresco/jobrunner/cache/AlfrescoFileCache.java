package com.zenrelix.ascema.alfresco.jobrunner.cache;

import com.zenrelix.ascema.alfresco.jobrunner.CmisObjectUtils;
import com.zenrelix.ascema.alfresco.jobrunner.PermissionHelper;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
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
public class AlfrescoFileCache extends CacheBase<AlfrescoFileCache.Entry> {

    private static final Logger LOG = Logger.getLogger(AlfrescoFileCache.class.getName());

    /**
     * What is stored per document version: the parsed parts and the type read from the content.
     */
    record Entry(MimeType mimeType, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    /**
     * Made on first use, since it logs into the host.
     */
    private PermissionHelper permissionHelper;

    public AlfrescoFileCache() {
        super("alfrescocache", Entry.class);
    }

    /**
     * Builds the file info of a document, with its content parsed into sub parts. Empty when the
     * document has no content.
     */
    public Optional<AlfrescoFileInfo> getFileInfo(Document doc, ExtensionMatcher matcher, String link,
            IIterationErrorsCallback callback) {
        // The key is "id@millis", e.g. "doc-1@123456". A new modification time gives a new key, so
        // an edited document always misses the cache.
        String key = doc.getId() + "@" + doc.getLastModificationDate().getTimeInMillis();
        Entry cached = get(key).orElse(null);
        // Stays null on a cache hit: only a miss downloads, detects the type and parses.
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
            // Empty content is treated like no content: nothing is returned and nothing is cached.
            if (content.length == 0) {
                return Optional.empty();
            }
        }
        // On a hit the stored type is used, since the content was never read.
        MimeType mimeType = cached != null ? cached.mimeType() : detect(content, doc.getName());

        // The creation date may be missing and is passed on as null.
        GregorianCalendar created = doc.getCreationDate();
        FileDates dates = new FileDates(created == null ? null : created.toInstant(),
                doc.getLastModificationDate().toInstant(), null);
        // Built from the live document on both paths, so owner, path and permissions are never
        // taken from the cache.
        AlfrescoFileInfo info = new AlfrescoFileInfo(doc.getLastModifiedBy(), doc.getCreatedBy(), CmisObjectUtils.getPath(doc),
                CmisObjectUtils.parseNodeRef(doc.getId()), dates, doc.getContentStreamLength(), doc.getName(),
                doc.getVersionLabel(), mimeType, getPermissionHelper().getPermissions(doc));

        if (cached != null) {
            // Cached parts are reused as they are; no parser runs.
            info.setSubParts(cached.parts());
            return Optional.of(info);
        }

        // Filled by the callback while the parser runs.
        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        PartsCallback pc = new PartsCallback(info, link, parts, callback);
        parser.get().parse(info.getPath(), content, pc);
        info.setSubParts(parts);
        // Documents that raised errors are not stored, so the errors are reported again next time.
        if (pc.isComplete()) {
            put(key, new Entry(mimeType, parts));
        }
        return Optional.of(info);
    }

    /**
     * Synchronized so that concurrent callers share one helper and log in only once.
     */
    private synchronized PermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new PermissionHelper();
        }
        return permissionHelper;
    }
}
