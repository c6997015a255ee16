/*
 * Describes one Office 365 file for the shared file-info base, adding an etag and the item id,
 * which is kept as uid.
 */
package com.zenrelix.ascema.o365.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

public class O365FileInfo extends FileInfoBase {
    private static final long serialVersionUID = 1L;
    private final String etag;
    private final String uid;
    
    public O365FileInfo(String lastModifiedBy, String owner, String path, String id, 
            FileDates filedates, long size, String name, String etag,
            MimeType mimeType, final Set<FilePermission> permissions) {
        // path is passed for both of the base's first two arguments, and id is stored as uid
        // rather than handed to the base.
        super(path, path, name, filedates, size, lastModifiedBy, owner, mimeType, permissions);
        this.uid = id;
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }

    public String getUid() {
        return uid;
    }    

    /**
     * Returns the path field that the base constructor set from the path argument.
     */
    @Override
    public String getPath() {
        return path;
    }
    
}
