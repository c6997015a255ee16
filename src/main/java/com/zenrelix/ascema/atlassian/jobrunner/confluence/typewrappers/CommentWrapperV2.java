/*
 * Wraps a version 2 API comment together with its PageWrapperV2. It keeps its own confirm info
 * because it does not extend BaseWrapper. Only one timestamp is used: the version record's
 * createdAt is reported as both the creation date and the modification date. The page id is read
 * from the comment, while permissions, space and the location prefix come from the page wrapper.
 * The last modifier is resolved through UserGroupSpaceCache, falling back to an empty user that
 * carries the author id.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableCommentWrapperV2;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Optional;
import java.util.Set;

public class CommentWrapperV2 extends ActionableCommentWrapperV2 implements ICommentWrapper {
  private final PageWrapperV2 page;
  private final ConfluenceConfirmInfo idAndVersion;

  public CommentWrapperV2(PageWrapperV2 page,
                          V2Comment comment,
                          ConfluenceConfirmInfo idAndVersion) {
    super(comment);
    this.page = page;
    this.idAndVersion = idAndVersion;
  }
  
  @Override
  public String getCreationDate() {
    // The creation date is the timestamp of the comment's version record.
    return comment.getVersion().getCreatedAt();
  }

  @Override
  public String getLocation() {
    StringBuilder ret = new StringBuilder();
    ret.append(page.getLocation());
    // The location is the page wrapper's location plus "/" and the comment title, with no version
    // suffix.
    ret.append("/").append(getTitle());
    return ret.toString();
  }

  @Override
  public String getModificationDate() {
    // No separate modification time is read, so both dates are equal.
    return getCreationDate();
  }

  /**
   * The title of a comment carries no version information.
   * @return the title of the comment
   */
  @Override
  public String getTitleWithVersion() {
    return getTitle();
  }

  @Override
  public ConfluenceConfirmInfo getConfirmInfo() {
    return idAndVersion;
  }

  @Override
  public String getPageId() {
    // The page id is read from the comment itself rather than from the page wrapper passed in.
    return comment.getPageId();
  }

  @Override
  public User getLastModifiedBy(ConfluenceRestBase rest) {
    Optional<User> opt = UserGroupSpaceCache
            .getUserFromAccountId(rest, comment.getVersion().getAuthorId());
    if (opt.isPresent()) {
      return opt.get();
    }
    // If the lookup fails, an empty user holding the author id is returned, so the result is not
    // null.
    return User.getEmpty(comment.getVersion().getAuthorId());
  }

  @Override
  public String getLink() {
    return comment.getWebUI();
  }

  @Override
  public String getSelf() {
    // The self link is empty for this wrapper.
    return "";
  }

  @Override
  public Set<FilePermission> getPermissions() {
    // Permissions are whatever the page wrapper reports.
    return page.getPermissions();
  }

  @Override
  public Optional<Space> getSpace() {
    return page.getSpace();
  }

}
