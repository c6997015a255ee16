/*
 * Reuses PageWrapper for a blog post but overrides its type, link, contents and location. The link
 * is built from the post's self URL and web UI path. The contents are the plain text of the title
 * followed by the body. The location places the post under a "Blog" segment of its space key.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;

import java.net.MalformedURLException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlogpostWrapper extends PageWrapper implements IBaseConfluenceContent {
  private static final long serialVersionUID = 42L;
  /**
   * Kept locally because the methods below read the post's body, self URL, web UI path and space
   * directly.
   */
  private final BaseContent content;

  public BlogpostWrapper(Space space, BaseContent content, ConfluenceConfirmInfo idAndVersion) {
    super(space, content, idAndVersion);
    this.content = content;
  }
  
  @Override
  public ContentType getContentType() {
    return ContentType.BLOG;
  }

  /**
   * Get a link to view this content.
   * @return the link to the content
   */
  @Override
  public String getLink() {
    try {
      StringBuilder ret = getLinkUrlStart(content);
      ret.append(content.getWebUI());
      return ret.toString();
    }
    catch (MalformedURLException ex) {
      Logger.getLogger(BlogpostWrapper.class.getName()).log(Level.WARNING, "get link", ex);
      // Falls back to the raw self string when the self URL cannot be made into a URL.
      return content.getSelf();
    }
  }

  @Override
  public byte [] getContents(ConfluenceRestBase rest) {
    Optional<String> str = content.getBodyText();
    if (str.isPresent()) {
      // Include the title in the text
      String withTitle = getTitle() + "\n" + str.get();
      
      // Example: title "Launch" and body "<p>Hi</p>" are joined into "Launch\n<p>Hi</p>", which is
      // then converted to plain-text bytes.
      return getContents(Optional.of(withTitle));
    }
    // A post without body text yields no bytes, so the title is not included either.
    return new byte [0];
  }
  
  @Override
  public String getLocation() {
    StringBuilder builder = new StringBuilder();
    Optional<Space> space = content.getSpace();
    if (space.isPresent()) {
      builder.append(space.get().getKey()).append("/");
    }
    // Example: space key "DOC" and current title "Launch" give "DOC/Blog/Launch"; without a space
    // the result is "Blog/Launch".
    builder.append("Blog").append("/").append(getTitleWithVersion());
    return builder.toString();
  }
}
