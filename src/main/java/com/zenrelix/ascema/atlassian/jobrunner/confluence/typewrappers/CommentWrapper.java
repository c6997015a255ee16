/*
 * Adapts a REST comment record, plus the PageWrapper it belongs to, to the shared content
 * interface. Identity, permissions, body, dates, version and link come from the comment. Page id,
 * space and the start of the location come from the page wrapper. Because comments have no title,
 * a synthetic one built from the id serves as the file name and as the last location segment.
 * Missing history yields "", null or 0, and the modification date and modifier fall back to the
 * creation values.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentHistory;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Version;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.net.MalformedURLException;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that wraps a comment.
 */
public class CommentWrapper extends BaseWrapper implements ICommentWrapper {
  private static final long serialVersionUID = 42L;

  private final BaseContent comment;
  private final PageWrapper page;
  
  public CommentWrapper(BaseContent comment, PageWrapper page, ConfluenceConfirmInfo idAndVersion) {
    super(idAndVersion);
    this.comment = comment;
    this.page = page;
  }

  @Override  
  public Set<FilePermission> getPermissions() {
    // Unlike attachments, comment permissions are taken from the comment's own restrictions, not
    // from its page.
    return PermissionConverters.getPermissions(comment.getRestrictions());
  }
  
  @Override
  public int getVersionNumber() {
    Optional<Version> opt = comment.getVersion();
    if (opt.isPresent()) {
      return opt.get().getNumber();
    }
    return 0;
  }
  
  @Override
  public String getLink() {
    try {
      // Same link scheme as the other wrappers: the self URL's prefix before "rest", followed by
      // the comment's web UI path.
      StringBuilder ret = getLinkUrlStart(comment);
      ret.append(comment.getWebUI());
      return ret.toString();
    }
    catch (MalformedURLException ex) {
      Logger.getLogger(BlogpostWrapper.class.getName()).log(Level.WARNING, "get link", ex);
      // Falls back to the raw self string when the self URL is malformed.
      return comment.getSelf();
    }
  }

  @Override
  public ContentType getContentType() {
    return ContentType.COMMENT;
  }

  @Override
  public String getPageId() {
    return page.getId();
  }

  @Override
  public byte [] getContents(ConfluenceRestBase rest) {
    Optional<String> str = comment.getBodyText();
    // Converts the comment's HTML body to plain-text bytes, or returns an empty array when there
    // is no body.
    return getContents(str);
  }

  @Override
  public String getCreationDate() {
    Optional<ContentHistory> history = comment.getHistory();
    if (history.isPresent()) {
      return history.get().getCreatedDate();
    }
    return "";
  }

  @Override
  public User getOwner(ConfluenceRestBase rest) {
    Optional<ContentHistory> history = comment.getHistory();
    if (history.isPresent()) {
      return history.get().getCreatedBy();
    }
    // Null when history is missing; getLastModifiedBy also ends here in that case.
    return null;
  }

  @Override
  public long getFilesize() {
    Optional<String> str = comment.getBodyText();
    if (str.isPresent()) {
      // Counts the characters of the raw body string, not the bytes that getContents produces
      // after HTML stripping.
      return str.get().length();
    }
    return 0;
  }

  @Override
  public String getId() {
    return comment.getId();
  }

  @Override
  public String getLocation() {
    StringBuilder ret = new StringBuilder();
    // Example: page location "DOC/Guide" and id 77 give "DOC/Guide/ Comment (77)", with the
    // leading space carried over from getTitle.
    ret.append(page.getLocation());
    ret.append("/").append(getTitle());
    return ret.toString();
  }

  @Override
  public String getModificationDate() {
    Optional<ContentHistory> history = comment.getHistory();
    if (history.isPresent()) {
      Optional<Version> opt = history.get().getLastUpdated();
      if (opt.isPresent()) {
        return opt.get().getWhen();
      }
    }
    // Falls back to the creation date, which may be "".
    return getCreationDate();
  }

  @Override
  public String getTitle() {
    // Comments do not have titles, but a file name is required, so
    // we'll use the ID.
    return " Comment (" + getId() + ")";
  }

  @Override
  public User getLastModifiedBy(ConfluenceRestBase rest) {
    Optional<ContentHistory> hist = comment.getHistory();
    if (hist.isPresent()) {
      Optional<Version> v = hist.get().getLastUpdated();
      if (v.isPresent()) {
        return v.get().getBy();
      }
    }
    // With no history at all, this returns null through getOwner.
    return getOwner(rest);
  }

  @Override
  public String getSelf() {
    return comment.getSelf();
  }

  @Override
  public Optional<Space> getSpace() {
    // The space comes from the page wrapper, not from the comment record.
    return page.getSpace();
  }
}
