/*
 * Receives each item an O365 iterator yields, along with that iterator so the receiver can fetch
 * the item's content, plus its confirm info and area; error callbacks come from the parent
 * interface.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;

public interface IOneDriveIterationCallback extends IIterationErrorsCallback {
    
     void callback(BaseO365Iterator getContentCallback, O365FileInfo fileInfo, String emailAddress, NamedArea area, O365ConfirmInfo confirmInfo, boolean onlySearchFilenamePatterns);
               
}
