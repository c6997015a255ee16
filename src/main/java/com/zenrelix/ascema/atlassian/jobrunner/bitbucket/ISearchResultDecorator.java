/*
 * Hook that adjusts a SearchResult, for example by setting its version or dates.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.endpointcommon.domain.SearchResult;

@FunctionalInterface
public interface ISearchResultDecorator {
    void decorate(SearchResult result);
}
