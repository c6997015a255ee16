package com.zenrelix.ascema.o365.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.persist.CacheBase;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveItem;
import com.microsoft.graph.beta.models.IdentitySet;
import com.microsoft.graph.beta.models.Site;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Caches the parsed content of OneDrive and SharePoint files locally, keyed by item and content
 * tag, so an unchanged file is neither downloaded nor parsed again. Names, paths and permissions
 * are always taken from the live item.
 */
public class O365FileCache extends CacheBase<O365FileCache.Entry> {

    /**
     * What is stored per file version: the parsed parts and what was read from the content.
     */
    record Entry(long size, MimeType mimeType, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    public O365FileCache() {
        super("o365cache", Entry.class);
    }

    /**
     * File info of a drive item under the given folder path, with its content parsed into sub
     * parts. Empty when the content can't be downloaded.
     */
    public Optional<O365FileInfo> getFileInfo(O365Client client, Drive drive, String parentPath, DriveItem doc,
            ExtensionMatcher matcher, IIterationErrorsCallback callback) {
        // The suppliers run lazily. Content is downloaded only on a cache miss for a wanted file,
        // while permissions are read for every item.
        return getFileInfo(drive.getId(), parentPath, doc, matcher, callback,
                () -> client.getOneDriveContent(drive, doc),
                () -> PermissionHelper.getPermissionsForDriveItem(drive.getId(), doc, client));
    }

    /**
     * As getFileInfo, for an item of the site's document library; its permissions are read from
     * the item in the drive its parent reference names.
     */
    public Optional<O365FileInfo> getFileInfoForSharepoint(O365Client client, Site site, String parentPath, DriveItem doc,
            ExtensionMatcher matcher, IIterationErrorsCallback callback) {
        // Requires a parent reference with a drive id. Permissions are read from that drive, not
        // from the site.
        return getFileInfo(site.getId(), parentPath, doc, matcher, callback,
                () -> client.getSharepointContent(site, doc),
                () -> PermissionHelper.getPermissionsForDriveItem(doc.getParentReference().getDriveId(), doc, client));
    }

    /**
     * Parses one list cell and adds its parts to the list's file info, each named after the cell
     * key and linked to the list.
     */
    public void setPartsForListItem(String key, O365FileInfo info, byte[] content, String link, IIterationErrorsCallback callback) {
        // Parsed afresh every time and never cached. The parts are appended to whatever info
        // already holds.
        List<FileInfoSubPart> parts = new ArrayList<>();
        parse(info, key, content, link, parts, callback, true);
        info.getSubParts().addAll(parts);
    }

    private Optional<O365FileInfo> getFileInfo(String containerId, String parentPath, DriveItem doc, ExtensionMatcher matcher,
            IIterationErrorsCallback callback, Supplier<Optional<byte[]>> download, Supplier<Set<FilePermission>> permissions) {
        // The content tag changes only when the content does; the etag also moves on renames.
        String tag = doc.getCTag() != null ? doc.getCTag() : doc.getETag();
        // For example, container c1, item i1 and tag t1 give "c1:i1@t1". An item with neither tag
        // is never cached.
        String key = tag == null ? null : containerId + ":" + doc.getId() + "@" + tag;
        // A file reported on its name alone is not downloaded.
        boolean wanted = matcher.matches(doc.getName());
        // An unwanted file skips both the cache and the download, and keeps no content.
        Entry cached = key == null || !wanted ? null : get(key).orElse(null);
        byte[] content = null;
        if (cached == null && wanted) {
            Optional<byte[]> opt = download.get();
            // A failed download drops the whole item, not just its content.
            if (opt.isEmpty()) {
                return Optional.empty();
            }
            content = opt.get();
        }
        // Size comes from the cache, else the downloaded bytes, else the item's reported size,
        // with 0 when that is missing.
        long size = cached != null ? cached.size() : content != null ? content.length : doc.getSize() == null ? 0 : doc.getSize();
        // A file that was not downloaded gets no mime type.
        MimeType mimeType = cached != null ? cached.mimeType() : content != null ? detect(content, doc.getName()) : null;

        FileDates dates = new FileDates(toInstant(doc.getCreatedDateTime()), toInstant(doc.getLastModifiedDateTime()), null);
        O365FileInfo info = new O365FileInfo(name(doc.getLastModifiedBy()), name(doc.getCreatedBy()),
                parentPath + "/" + doc.getName(), doc.getId(), dates, size, doc.getName(), doc.getETag(),
                mimeType, permissions.get());

        if (cached != null) {
            info.setSubParts(cached.parts());
            return Optional.of(info);
        }
        // Unwanted files are returned with metadata only and no sub parts.
        if (content == null) {
            return Optional.of(info);
        }
        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        boolean complete = parse(info, info.getPath(), content, doc.getWebUrl(), parts, callback, false);
        info.setSubParts(parts);
        // Files that raised errors are not stored, so the errors are reported again next time.
        if (key != null && complete) {
            put(key, new Entry(size, mimeType, parts));
        }
        return Optional.of(info);
    }

    /**
     * Adds the parts parsed from the content to parts, renamed to name when asked (a list cell's
     * key, which confirm reads back as the sub path); false when the parser reported an error.
     */
    private boolean parse(O365FileInfo info, String name, byte[] content, String link, List<FileInfoSubPart> parts,
            IIterationErrorsCallback callback, boolean rename) {
        PartsCallback pc = new PartsCallback(info, link, parts, callback) {
            @Override
            public void callback(ParseResult res) {
                // The null check lets results without metadata pass through unrenamed.
                if (rename && res.getMetadata() != null) {
                    res.getMetadata().setName(name);
                }
                super.callback(res);
            }
        };
        parser.get().parse(name, content, pc);
        return pc.isComplete();
    }

    /**
     * Null when the set or its user is missing. Only the user's display name is used.
     */
    private static String name(IdentitySet set) {
        return set == null || set.getUser() == null ? null : set.getUser().getDisplayName();
    }

    private static java.time.Instant toInstant(OffsetDateTime dt) {
        return dt == null ? null : dt.toInstant();
    }
}
