/*
 * Wraps a version 2 API attachment together with the wrapper of its page. It does not extend
 * BaseWrapper, so it keeps its own confirm info and title-with-version logic. Permissions, page
 * id, space and the start of the location are delegated to the page wrapper. Dates and the last
 * modifier come from the attachment's version record, and the modifier's account id is resolved
 * through UserGroupSpaceCache with the REST client the caller passes in.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Attachment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableAttachmentWrapperV2;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Optional;
import java.util.Set;

public class AttachmentWrapperV2 extends ActionableAttachmentWrapperV2 implements IAttachmentWrapper {
  private static final long serialVersionUID = 42L;

  /**
   * Kept here because the base class is not BaseWrapper, so getConfirmInfo and both version-suffix
   * methods read this field.
   */
  private final ConfluenceConfirmInfo idAndVersion;
  private final IPageWrapper page;
  
  public AttachmentWrapperV2(V2Attachment attachment, IPageWrapper page, ConfluenceConfirmInfo idAndVersion) {
    super(attachment);
    this.idAndVersion = idAndVersion;
    this.page = page;
  }

  @Override
  public Set<FilePermission> getPermissions() {
    // An attachment inherits exactly the permission set its page wrapper reports.
    return page.getPermissions();
  }
  
  @Override
  public String getLink() {
    return attachment.getWebuiLink();
  }

  @Override
  public String getPageId() {
    return page.getId();
  }

  @Override
  public String getCreationDate() {
    return attachment.getCreatedAt();
  }

  @Override
  public String getLocation() {
    StringBuilder ret = new StringBuilder();
    ret.append(page.getLocation());
    ret.append("/").append(getTitle());
    // Example: page location "DOC/Guide", title "a.pdf" and non-current version 3 give
    // "DOC/Guide/a.pdf (Version 3)"; the current version gives no suffix.
    if (!getConfirmInfo().isCurrentVersion()) {
      ret.append(" (Version ");
      ret.append(getConfirmInfo().getVersion());
      ret.append(")");
    }
    return ret.toString();
  }

  @Override
  public String getModificationDate() {
    // The modification date is the creation time of the attachment's version record, not the
    // attachment's own createdAt.
    return attachment.getVersion().getCreatedAt();
  }

  /**
   * Attachments don't have a SELF so always return empty string.
   */
  @Override
  public String getSelf() {
    return "";
  }

  @Override
  public User getLastModifiedBy(ConfluenceRestBase base) {
    // Resolves the version author's account id through the cache using the caller's REST client.
    Optional<User> opt = UserGroupSpaceCache
            .getUserFromAccountId(base, attachment.getVersion().getAuthorId());
    if (opt.isPresent()) {
      return opt.get();
    }
    // When the lookup fails, an empty user carrying the author id is returned instead of null.
    return User.getEmpty(attachment.getVersion().getAuthorId());
  }

  @Override
  public ConfluenceConfirmInfo getConfirmInfo() {
    return idAndVersion;
  }

  @Override
  public String getTitleWithVersion() {
    StringBuilder ret = new StringBuilder(getTitle());
    // Example: title "a.pdf" at non-current version 2 gives "a.pdf(Version 2)", with no space
    // before the parenthesis, unlike getLocation.
    if (!getConfirmInfo().isCurrentVersion()) {
      ret.append("(Version ");
      ret.append(getConfirmInfo().getVersion());
      ret.append(")");
    }
    return ret.toString();
  }

  @Override
  public Optional<Space> getSpace() {
    return page.getSpace();
  }

}
