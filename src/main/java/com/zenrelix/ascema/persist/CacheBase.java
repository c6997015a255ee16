package com.zenrelix.ascema.persist;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;

import java.util.List;

/**
 * Shared handling of parse outcomes for the file caches.
 */
public class CacheBase {

    /**
     * A password protected file or attachment still yields a sub part from the metadata its parser
     * could read (so file name and metadata patterns still run), marked as encrypted.
     *
     * @return the path of the protected item: the file's path, followed by the attachment's name
     * when the protected item is inside the file
     */
    public static String dealWithPasswordProtected(PasswordProtectedWithMetadataException ex, FileInfoBase fi,
            List<FileInfoSubPart> subParts, String link) {
        MetadataWrapper md = ex.getMetadata();
        String name = md.getFileName().orElse(fi.getFileName());
        FileInfoSubPart part = new FileInfoSubPart(name, md, "");
        part.setIsEncrypted(true);
        part.setLink(link);
        subParts.add(part);
        if (name == null || name.equals(fi.getFileName())) {
            return fi.getPath();
        }
        return fi.getPath() + "/" + name;
    }
}
