/*
 * Holds the description of one searchable text item taken from Bitbucket, as a file-info record
 * that adds the last-modifying user, a repository admin email and a file flag to the base fields.
 * The static factory builds such a record only when there is text to search, wraps that text in a
 * single sub-part carrying the item's UI link, and otherwise returns null.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUserAndPermission;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BitbucketFileInfo extends FileInfoBase {
  private static final long serialVersionUID = 42L;
  private final String lastModifiedBy;
  private final String topLevelEmailAddress;
  private final boolean isFile;

  public BitbucketFileInfo(String confirmPath,
    String path, String filename, FileDates fileDates, long size,
    String lastModifiedBy, String owner, MimeType mimeType, Set<FilePermission> permissions,
    String repoAdminEmail, boolean isFile) {

    // lastModifiedBy goes both to the base class and into this class's own field, which
    // getLastModifiedBy returns.
    super(confirmPath, path, filename, fileDates, size, lastModifiedBy, owner, mimeType, permissions);
    this.lastModifiedBy = lastModifiedBy;
    // The repository admin email is what the overridden getTopLevelEmailAddress reports.
    this.topLevelEmailAddress = repoAdminEmail;
    this.isFile = isFile;
  }

  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  @Override
  public String getTopLevelEmailAddress() {
    return topLevelEmailAddress;
  }

  public boolean isIsFile() {
    return isFile;
  }

  public static BitbucketFileInfo createBitbucketFileInfo(
    String fileName,
    String infoAboutText,
    String textToSearch,
    CommitProcessor.BitbucketLinks links,
    BitbucketUserAndPermission bbUserAndPermsn,
    String repoAdminEmails,
    FileDates fileDates,
    String version) {
    
    // Stays null when textToSearch is null or empty, so callers must handle a null result.
    BitbucketFileInfo info = null;
    
    if (!StringUtils.isEmpty(textToSearch)) {

      // Missing dates are filled with the current instant for the first two values and null for
      // the third.
      if (fileDates == null) {
        Instant dateTime = Instant.now();
        fileDates = new FileDates(dateTime, dateTime, null);
      }

      // The size is the character count of textToSearch, e.g. 12 for "hello, world". The MIME type
      // is always TEXT and isFile is always false.
      info = new BitbucketFileInfo(
        links.apiUrl(),
        links.objectPath(),
        fileName,
        fileDates,
        textToSearch.length(),
        bbUserAndPermsn.getLastModifiedBy(), bbUserAndPermsn.getOwner(), MimeType.TEXT,
        bbUserAndPermsn.getPermission(), repoAdminEmails, false);

      FileInfoSubPart fis = new FileInfoSubPart(info, infoAboutText, textToSearch);
      fis.setLink(links.uiUrl());

      Set<FileInfoSubPart> subParts = new HashSet<>();
      subParts.add(fis);
      // The set holds exactly one sub-part, which carries the searched text and the UI link.
      info.setSubParts(subParts);

    }
    return info;
  }
}
