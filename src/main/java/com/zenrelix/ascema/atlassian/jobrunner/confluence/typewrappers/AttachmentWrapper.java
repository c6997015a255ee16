/*
 * Adapts a REST attachment record and the page that holds it to the shared Confluence content
 * interface. Identity, title, dates, version, creator and link come from the attachment.
 * Permissions, page id and location come from the page. Link and date logic is inherited from
 * BaseWrapper, and BaseWrapper also holds the confirm info. Missing history or version data yields
 * "", null or 0 rather than an exception, and getModificationDate and getLastModifiedBy fall back
 * to the creation values.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.AncestorCollection;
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
 * Wraps an attachment.
 */
public class AttachmentWrapper extends BaseWrapper implements IAttachmentWrapper {
  private static final long serialVersionUID = 42L;
  
  /**
   * The attachment supplies id, title, self link, web UI path, history, version, comment, download
   * link and space; the page field below supplies permissions, page id and location.
   */
  private final BaseContent attachment;

  /**
   * The page the attachment is a part of. Permissions and location
   * are taken from the page.
   */
  private final BaseContent page;
  
  public AttachmentWrapper(BaseContent attachment,
                           BaseContent page,
                           ConfluenceConfirmInfo idAndVersion) {
    super(idAndVersion);
    this.attachment = attachment;
    this.page = page;
  }

  @Override  
  public Set<FilePermission> getPermissions() {
    // Because the page's restrictions are converted here, any restriction set only on the
    // attachment itself has no effect on the result.
    return PermissionConverters.getPermissions(page.getRestrictions());
  }
  
  @Override
  public String getLink() {
    try {
      // Builds the link as protocol, authority and the path segments before "rest" taken from the
      // attachment's self URL, followed by the attachment's web UI path.
      StringBuilder ret = getLinkUrlStart(attachment);
      ret.append(attachment.getWebUI());
      return ret.toString();
    }
    catch (MalformedURLException ex) {
      Logger.getLogger(AttachmentWrapper.class.getName()).log(Level.WARNING, null, ex);
      // When the self URL can't be turned into a URL, the raw self string is returned so callers
      // still receive a non-null link.
      return attachment.getSelf();
    }
  }

  @Override
  public ContentType getContentType() {
    return ContentType.ATTACHMENT;
  }

  @Override
  public String getPageId() {
    return page.getId();
  }

  @Override
  public String getCreationDate() {
    Optional<ContentHistory> history = attachment.getHistory();
    if (history.isPresent()) {
      return history.get().getCreatedDate();
    }
    // An empty string marks an unknown date; getModificationDate passes it through when there is
    // no last-update entry either.
    return "";
  }

  @Override
  public User getOwner(ConfluenceRestBase rest) {
    Optional<ContentHistory> history = attachment.getHistory();
    if (history.isPresent()) {
      return history.get().getCreatedBy();
    }
    // A null owner is possible here and is also what getLastModifiedBy returns when history is
    // missing, so callers must handle null.
    return null;
  }

  /**
   * The ID of the attachment.
   */
  @Override
  public String getId() {
    return attachment.getId();
  }

  @Override
  public String getLocation() {
    StringBuilder ret = new StringBuilder();
    // Uses the page's space for the location, while getSpace below reads the attachment's own
    // space, so the two can differ.
    Optional<Space> space = page.getSpace();
    if (space.isPresent()) {
      ret.append(space.get().getKey());
    }
    Optional<AncestorCollection> col = page.getAncestors();
    if (col.isPresent()) {
      // The ancestor path is appended directly after the space key with no separator added here,
      // and either part is skipped when absent.
      ret.append(col.get().getLocation());
    }
    ret.append("/").append(page.getTitle());
    // Ends with the page title and then the attachment title with its version suffix, e.g.
    // "Specs/report.pdf(Version 2)" when the attachment is not the current version.
    ret.append("/").append(getTitleWithVersion());
    return ret.toString();
  }

  @Override
  public String getModificationDate() {
    Optional<ContentHistory> history = attachment.getHistory();
    if (history.isPresent()) {
      Optional<Version> opt = history.get().getLastUpdated();
      if (opt.isPresent()) {
        return opt.get().getWhen();
      }
    }
    // Falls back to the creation date, which may itself be the empty string.
    return getCreationDate();
  }

  /**
   * The title is just the name of the file.
   */
  @Override
  public String getTitle() {
    return attachment.getTitle();
  }

  @Override
  public int getVersionNumber() {
    Optional<Version> opt = attachment.getVersion();
    if (opt.isPresent()) {
      return opt.get().getNumber();
    }
    // Returns 0 when the attachment carries no version object.
    return 0;
  }

  @Override
  public Optional<String> getAttachmentComment() {
    return attachment.getAttachmentComment();
  }

  public BaseContent getPage() {
    return page;
  }

  /**
   * The link to the underlying attachment data.
   */
  @Override
  public String getSelf() {
    return attachment.getSelf();
  }

  @Override
  public User getLastModifiedBy(ConfluenceRestBase rest) {
    // The last modifier is read from the attachment's history, falling back to the
    // attachment's creator.
    Optional<ContentHistory> hist = attachment.getHistory();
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
  public Optional<String> getDownloadLink() {
    return attachment.getDownloadLink();
  }

  @Override
  public Optional<Space> getSpace() {
    return attachment.getSpace();
  }

}
