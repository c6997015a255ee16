package com.zenrelix.ascema.google.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.google.jobrunner.FileHelpers;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

/**
 * Contains additional information about the file.
 *
 * The additional information in each case is:
 * <ul>
 * <li>GoogleFileInfo - the etag and UID</li>
 * </ul>
 */
public class GoogleFileInfo extends FileInfoBase {

    /**
     * Version ID
     */
    private static final long serialVersionUID = 1L;
    // The etag that helps us tell if the file needs updating
    private final String etag;
    // The UID of the object in the remote system
    private final String uid;
    // More detailed google mimeType
    private final String googleMimeType;

    /**
     * @param lastModifiedBy
     * @param owner
     * @param path
     * @param uid
     * @param dates
     * @param size
     * @param name
     * @param etag
     * @param mimeType
     * @param googleMimeType
     * @param permissions
     */
    public GoogleFileInfo(String lastModifiedBy, String owner, String path, String uid, 
            FileDates dates, long size, String name, String etag,
                    MimeType mimeType, String googleMimeType,
                            Set<FilePermission> permissions ) {
        // path is passed twice, for both path arguments of the base class, because the Google item
        // has no separate local path.
        super( path, path, name, dates, size, lastModifiedBy, owner, mimeType, permissions);
        this.uid = uid;
        this.etag = etag;
        this.googleMimeType = googleMimeType;
    }

    /**
     * the eTag
     * @return
     */
    public String getEtag() {
        return etag;
    }

    /**
     * @return
     */
    public String getUid() {
        return uid;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * @return the googleMimeType
     */
    public String getGoogleMimeType() {
        return googleMimeType;
    }
    
     /**
     * Whether one of the supported mime types
     *
     * @param extMatcher the list of allowed extensions
     * @return
     */
    @Override
    public boolean supportedMimeType(ExtensionMatcher extMatcher) {
        // Google-specific types that FileHelpers marks as ignored are turned away first, whatever
        // the extension matcher would accept. All other files go through the base class check.
        if ( FileHelpers.isIgnoreType(googleMimeType )) {
            return false;
        }
        return super.supportedMimeType(extMatcher);
    }

    

}
