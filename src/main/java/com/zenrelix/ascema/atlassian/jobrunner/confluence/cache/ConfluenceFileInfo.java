package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

/**
 * Contains the file info for a confluence file  
 */
public class ConfluenceFileInfo extends FileInfoBase {

    private static final long serialVersionUID =1L;

    /**
     * The {@link ConfluenceConfirmInfo} for this file.
     */
    private final ConfluenceConfirmInfo confirmInfo;
    /**
     * The top level space of this object admin email address
     */
    private final String topLevelEmailAddress;
    /**
     * The parent id if there is one. This might be page, blogpost or another 
     * comment as this could be a child of mulitple objects
     */
    private final String parentId;
    
    /**
     * The parentId argument may be null. getParentId maps null to an empty string.
     */
    public ConfluenceFileInfo(ConfluenceConfirmInfo idAndV, String lastModifiedBy, String owner, String confirmPath, String path, FileDates filedates, long size, String name, MimeType mimeType, Set<FilePermission> permissions, String spaceAdminEmail, String parentId) {
        super(confirmPath, path, name, filedates, size, lastModifiedBy, owner, mimeType, permissions);
        this.confirmInfo = idAndV;
        this.topLevelEmailAddress = spaceAdminEmail;
        this.parentId = parentId;
    }

    @Override
    public String getVersion() {
         return confirmInfo.getVersion();
    }

    @Override
    public boolean isCurrentVersion() {
        return confirmInfo.isCurrentVersion();
    }

    @Override
    public String getConfirmPath() {
        // The confirm path is always rebuilt from confirmInfo, so the confirmPath passed to the
        // base class is not what this getter returns.
        return confirmInfo.encodeToString();
    }

    public ConfluenceConfirmInfo getConfirmInfo() {
        return confirmInfo;
    }

    /**
     * Returns "" instead of null when the content has no parent.
     */
    public String getParentId()
    {
        if(parentId==null)
        {
            return "";
        }
        return parentId;
    }
    
    @Override
    public String getTopLevelEmailAddress() {
        return topLevelEmailAddress;
    }

}
