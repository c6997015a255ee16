package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionablePageWrapper;

/**
 * The base interface for page wrapper.
 */
public interface IPageWrapper extends
        IBaseConfluenceContent, IActionablePageWrapper {

}
