/*
 * Joins the shared Confluence content properties with the attachment actions; AttachmentWrapper
 * and AttachmentWrapperV2 both implement it.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionableAttachmentWrapper;

public interface IAttachmentWrapper extends IBaseConfluenceContent, IActionableAttachmentWrapper {
  
}
