/*
 * Adds rendered byte contents, which may use the rest connection, and a size figure.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;

public interface IContentHolder extends ISimpleWrapper {
    byte[] getContents(ConfluenceRestBase rest) ;
    long getFilesize() ;
}
