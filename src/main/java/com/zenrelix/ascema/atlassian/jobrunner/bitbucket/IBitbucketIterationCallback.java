/*
 * Receives each Bitbucket document's bytes and fields, the only-filenames flag and a result
 * decorator, and inherits the error callbacks.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

public interface IBitbucketIterationCallback  extends IIterationErrorsCallback{
    public void callback(byte [] contents,
                         BitbucketFileInfo docFields,
                         boolean onlyFilenames,
                         ISearchResultDecorator decorator);
}
