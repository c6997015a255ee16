/*
 * Lets the Confluence iterators report back to the job runner. callback receives each processed
 * item along with its area, actionable ID and a filename-only flag. attachmentActionsAreForPage
 * decides whether attachment actions target the parent page, and errors such as server 500s go
 * through the inherited error callbacks.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

public interface IConfluenceIterationCallback extends IIterationErrorsCallback {

    void callback(ConfluenceFileInfo fi, IBaseConfluenceContent confluencecontent, NamedArea area, String actionableId, boolean onlySearchFileNamePatterns, ConfluenceRestBase rest);

    boolean attachmentActionsAreForPage();
}
