/*
 * Visitor for one file blob of a commit, given its bytes, repository path and MIME type.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.parsers.MimeType;

@FunctionalInterface
public interface IFileBlobCallback {
    public void callback(byte [] contents, String filePath, MimeType mimeType);
}
