/*
 * Joins the shared Confluence content properties with the comment actions; CommentWrapper and
 * CommentWrapperV2 both implement it.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionableCommentWrapper;

public interface ICommentWrapper extends IBaseConfluenceContent, IActionableCommentWrapper {
  
}
