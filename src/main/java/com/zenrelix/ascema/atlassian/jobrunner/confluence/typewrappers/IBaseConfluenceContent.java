package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

/**
 * The set of properties that must be filled in for any confluence-based content.
 */
public interface IBaseConfluenceContent extends
        ISimpleWrapper, Serializable {
  
  /**
 The date the file was created, if known. Can be blank.
   */
  String getCreationDate();

  /**
   * The path used to place the content, built from its space, ancestors and title.
   */
  String getLocation();

  /**
   The date the file was last modified, if known. If not known
   return the creation date
   */
  String getModificationDate();

  /**
   * Get the title of the content, typically filename in the case
   * of an attachment, with the version if it is not the current one.
   * @return the title with version
   */
  String getTitleWithVersion();

  /**
   * Confirm instance ID and version. Both are used to differentiate the original
   * fetched object from different versions.
   * @return the ID and version
   */
  ConfluenceConfirmInfo getConfirmInfo();

  /**
   * Get the id of the page this content is a part of.
   */
  String getPageId();

  /**
   * May fall back to the creator; some implementations can return null.
   */
  User getLastModifiedBy(ConfluenceRestBase rest);

  /**
   * The link for the content. A user can check on the link to 
   * view a particular page.
   * @return the link to the content.
   */
  String getLink();

  /**
 The link to the underlying content or data.
   */
  String getSelf();

  /**
   * The permissions that apply to the content, possibly taken from its parent page.
   */
  Set<FilePermission> getPermissions();
  
  /**
   * Get the space that contains the content. The space
   * may not be available in the case of no access to the space.
   * @return the space that contains the content.
   */
  Optional<Space> getSpace();

  
}
