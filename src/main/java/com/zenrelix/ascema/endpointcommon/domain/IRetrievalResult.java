/*
 * Extends the search result contract with the cloud platform area and with a stored file name and
 * path that can be read and set.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public interface IRetrievalResult extends ISearchResult
{

    CloudPlatformAreaType getCloudPlatformAreaType();

    String getStoredFilename();

    String getStoredPath();

    void setStoredFilename(String storedFilename);

    void setStoredPath(String storedPath);
}
