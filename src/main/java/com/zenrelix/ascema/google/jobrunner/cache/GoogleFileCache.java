package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.google.jobrunner.FileHelpers;
import com.zenrelix.ascema.google.jobrunner.PermissionsHelper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.CacheBase;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.User;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Optional;

/**
 * Caches the parsed content of Drive files locally, keyed by file id and Drive version, so an
 * unchanged file is neither downloaded nor parsed again. Names, paths and permissions are always
 * taken from the live file.
 */
public class GoogleFileCache extends CacheBase<GoogleFileCache.Entry> {

    /**
     * What is stored per file version: the parsed parts and what was read from the content.
     */
    record Entry(long size, MimeType mimeType, ArrayList<FileInfoSubPart> parts) implements Serializable {
    }

    public GoogleFileCache() {
        super("googlecache", Entry.class);
    }

    /**
     * Builds the file info of a Drive file under the given folder path, with the content parsed
     * into sub parts. Empty when the content can't be downloaded.
     */
    public Optional<GoogleFileInfo> getFileInfo(Drive drive, String folderPath, File doc, ExtensionMatcher matcher,
            IIterationErrorsCallback callback) {
        // With no Drive version there is no key, so the file is neither looked up nor stored and
        // is downloaded every time. For example, id "abc" at version 7 gives the key "abc@7".
        String key = doc.getVersion() == null ? null : doc.getId() + "@" + doc.getVersion();
        Entry cached = key == null ? null : get(key).orElse(null);
        byte[] content = null;
        // Content is downloaded only on a miss. On a hit it stays null and is never read.
        if (cached == null) {
            Optional<byte[]> opt = FileHelpers.downloadFileContent(drive, doc);
            if (opt.isEmpty()) {
                return Optional.empty();
            }
            content = opt.get();
        }
        // The downloaded length, not the size Drive reports.
        long size = cached != null ? cached.size() : content.length;
        // Detected from the content and name. Drive's own mimeType is passed to info separately.
        MimeType mimeType = cached != null ? cached.mimeType() : detect(content, doc.getName());

        // Only the first owner's address is kept; no owners gives null.
        String owner = doc.getOwners() == null || doc.getOwners().isEmpty() ? null : doc.getOwners().get(0).getEmailAddress();
        User modifier = doc.getLastModifyingUser();
        FileDates dates = new FileDates(toInstant(doc.getCreatedTime()), toInstant(doc.getModifiedTime()), null);
        GoogleFileInfo info = new GoogleFileInfo(modifier == null ? null : modifier.getEmailAddress(), owner,
                folderPath + "/" + doc.getName(), doc.getId(), dates, size, doc.getName(), doc.getMd5Checksum(),
                mimeType, doc.getMimeType(), PermissionsHelper.getPermissionsFromDoc(doc));

        // A hit skips parsing and never calls the error callback, so nothing is reported for a
        // cached file.
        if (cached != null) {
            info.setSubParts(cached.parts());
            return Optional.of(info);
        }

        ArrayList<FileInfoSubPart> parts = new ArrayList<>();
        PartsCallback pc = new PartsCallback(info, doc.getWebViewLink(), parts, callback);
        parser.get().parse(info.getPath(), content, pc);
        info.setSubParts(parts);
        // Files that raised errors are not stored, so the errors are reported again next time.
        if (key != null && pc.isComplete()) {
            put(key, new Entry(size, mimeType, parts));
        }
        return Optional.of(info);
    }

    private static Instant toInstant(DateTime dt) {
        // DateTime.getValue is milliseconds since the epoch; a missing date stays null.
        return dt == null ? null : Instant.ofEpochMilli(dt.getValue());
    }
}
