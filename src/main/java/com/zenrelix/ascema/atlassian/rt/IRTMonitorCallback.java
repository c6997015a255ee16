/*
 * Defines the contract between the real-time monitor threads and the job runner. There is one
 * callback overload for each product, each carrying the changed item, its file info and the REST
 * client or decorator needed to act on it. The interface also adds a query about encrypted
 * documents to the iteration error callbacks.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.ISearchResultDecorator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

public interface IRTMonitorCallback extends IIterationErrorsCallback {

  public boolean checkMetadataWhenDocumentIsEncrypted();
  
  /**
   * Jira overload; the email given here is passed to matching as the item's modifier.
   */
  void callback(Issue issue,
          JiraFileInfo fileInfo,
          String email,
          boolean onlySearchFileNamePatterns,
          JiraRest rest);

  /**
   * The actionable parent id is used as each result's actionable id when the Confluence area
   * enables actionable ids.
   */
  void callback(ConfluenceActionator actionator,
          ConfluenceFileInfo fi,
          IBaseConfluenceContent content,
          String actionableParent, boolean onlySearchFileNamePatterns,
          ConfluenceRestBase rest);

  //bitbucket analyser callback

  void callback(BitbucketFileInfo fi, ISearchResultDecorator resultDecorator);

}
