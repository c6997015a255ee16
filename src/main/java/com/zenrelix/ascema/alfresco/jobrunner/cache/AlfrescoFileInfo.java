/*
 * Carries metadata for one Alfresco document. The shared fields go to FileInfoBase, and the class
 * keeps the repository node id and version text itself, returned by getUid and getVersion.
 */
package com.zenrelix.ascema.alfresco.jobrunner.cache;

import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Set;

public class AlfrescoFileInfo extends FileInfoBase {


  private static final long serialVersionUID = 1L;
  private final String version;


  private final String uid;

  public AlfrescoFileInfo(String lastModifiedBy, String owner, String path, String id, FileDates filedates, long size, String name, String versioninfo, MimeType mimeType, Set<FilePermission> permissions) {
    // The same path value fills both of the first two base-class parameters.
    super(path, path, name, filedates, size, lastModifiedBy, owner, mimeType, permissions);

    this.uid = id;
    this.version = versioninfo;
  }

  @Override
  public String getVersion() {
    return version;
  }

  public String getUid() {
    return uid;
  }

}
