/*
 * Content holder for pages and blog posts that can also list their comments and may report their
 * space.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.List;
import java.util.Optional;

public interface IActionablePageWrapper extends IContentHolder {
    /**
     * May call Confluence, hence the connection and server-error exceptions.
     */
    List<IActionableCommentWrapper> getComments(ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException ;
    Optional<Space> getSpace() ;
}
