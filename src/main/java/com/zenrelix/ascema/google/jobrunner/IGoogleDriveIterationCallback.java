/*
 * Callback that receives the iterating BaseGoogleIterator along with a Google file's info, its
 * path, a NamedArea term, confirmation info and a deleteOK flag; error reporting comes from
 * IIterationErrorsCallback.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;

public interface IGoogleDriveIterationCallback extends IIterationErrorsCallback {
    void callback(BaseGoogleIterator iterator, GoogleFileInfo gfi, String path, NamedArea term,
            GoogleConfirmInfo confirmInfo, boolean deleteOK);
}
