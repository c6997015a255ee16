/*
 * Lists the kinds of Bitbucket metadata text that can be searched, each paired with a fixed
 * hyphenated display name; for example COMMIT_MESSAGE shows as commit-info.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

public enum BitbucketMetaFields {
  PROJECT_DESCRIPTION("project-description"),
  REPOSITORY_DESCRIPTION("repository-description"),
  PULLREQUEST_DESCRIPTION("pullrequest-description"),
  PULLREQUEST_TITLE("pullrequest-title"),
  PULLREQUEST_COMMENTS("pullrequest-comments"),
  COMMIT_COMMENT("commit-comment"),
  COMMIT_MESSAGE("commit-info");
  private final String displayName;

  BitbucketMetaFields(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
