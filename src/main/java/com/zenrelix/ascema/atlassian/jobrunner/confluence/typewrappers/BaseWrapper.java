/*
 * Shared base for the REST-record wrappers. It stores the confirm info and builds the
 * title-with-version suffix from it. It also offers static helpers that turn HTML bodies into
 * plain-text bytes, derive a browser link prefix from a content's self URL, and read creation and
 * modification dates or instants from content history. The modification helpers fall back to
 * creation values, and the instant helpers turn empty or unparsable dates into an empty Optional.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentHistory;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Version;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A class that implements the base information required for
 * Confluence-related content.
 */
public abstract class BaseWrapper implements IBaseConfluenceContent {
  private static final Logger LOG = Logger.getLogger(BaseWrapper.class.getName());
  private static final long serialVersionUID = 42L;
  /**
   * Supplies the current-version flag and the version number read by getTitleWithVersion and by
   * subclasses' location strings.
   */
  private final ConfluenceConfirmInfo confirmInfo;

  public BaseWrapper(ConfluenceConfirmInfo idAndVersion) {
    confirmInfo = idAndVersion;
  }
  
  @Override
  public ConfluenceConfirmInfo getConfirmInfo() {
    return confirmInfo;
  }

  @Override
  public String getTitleWithVersion() {
    // Example: title "notes" with confirm info at non-current version 4 yields "notes(Version 4)";
    // the current version yields just "notes".
    StringBuilder ret = new StringBuilder(getTitle());
    
    if (!getConfirmInfo().isCurrentVersion()) {
      ret.append("(Version ");
      ret.append(getConfirmInfo().getVersion());
      ret.append(")");
    }
    return ret.toString();
  }

  public static String html2text(String html) {
    // Parses the HTML with Jsoup and leaves the text extraction to HtmlHelper.texts.
    Document doc = Jsoup.parse(html);
    String ret = HtmlHelper.texts(doc);
    return ret;
  }

  /**
   * Get the plain text for a series of content.
   * @param str the HTML content, if any
   * @return the plain text as bytes, or an empty array if there is no content
   */
  public static byte [] getContents(Optional<String> str) {
    if (str.isPresent()) {
      // The extracted text is encoded with the platform default charset.
      return html2text(str.get()).getBytes();
    }
    return new byte [0];
  }

  protected StringBuilder getLinkUrlStart(BaseContent content) throws MalformedURLException {
    // URI.create throws an unchecked IllegalArgumentException for bad syntax, while toURL throws
    // the MalformedURLException that callers catch.
    URL url = URI.create(content.getSelf()).toURL();
    StringBuilder ret = new StringBuilder();
    ret.append(url.getProtocol()).append("://").append(url.getAuthority());
    // Example: path "/wiki/rest/api/content/9" splits into "", "wiki", "rest" and so on, so only
    // "/wiki" is appended; empty segments from leading or doubled slashes are skipped.
    String[] parts = url.getPath().split("/");
    // Keep the path segments up to the REST part of the URL
    for (int i = 0; i < parts.length; ++i) {
      if (parts[i].equals("rest")) {
        break;
      }
      if (!parts[i].isEmpty()) {
        ret.append("/").append(parts[i]);
      }
    }
    return ret;
  }
  
  public static String getModificationDate(BaseContent content) {
    Optional<ContentHistory> history = content.getHistory();
    if (history.isPresent()) {
      Optional<Version> opt = history.get().getLastUpdated();
      if (opt.isPresent()) {
        return opt.get().getWhen();
      }
    }
    // Uses the creation date when there is no last-update entry, which may be "".
    return getCreationDate(content);
  }
  
  public static String getCreationDate(BaseContent content) {
    Optional<ContentHistory> history = content.getHistory();
    if (history.isPresent()) {
      return history.get().getCreatedDate();
    }
    return "";
  }

  public static Optional<Instant> getModificationInstant(BaseContent content) {
    String s = getModificationDate(content);
    if (!s.isEmpty()) {
      try {
        // Instant.parse needs the ISO-8601 instant form; any other text is logged as a warning and
        // gives an empty Optional.
        Instant ret = Instant.parse(s);
        return Optional.of(ret);
      }
      catch (DateTimeParseException ex) {
        LOG.warning(ex.getMessage());
      }
    }
    return Optional.empty();
  }
  
  public static Optional<Instant> getCreatedInstant(BaseContent content) {
    String s = getCreationDate(content);
    if (!s.isEmpty()) {
      try {
        Instant ret = Instant.parse(s);
        return Optional.of(ret);
      }
      catch (DateTimeParseException ex) {
        LOG.warning(ex.getMessage());
      }
    }
    return Optional.empty();
  }

}
