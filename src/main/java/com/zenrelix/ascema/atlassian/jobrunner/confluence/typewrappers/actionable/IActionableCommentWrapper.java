/*
 * Marker type for comment wrappers that adds nothing to IContentHolder.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

public interface IActionableCommentWrapper extends IContentHolder {
}
