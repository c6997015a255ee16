/*
 * Contract the Google real-time monitor threads use to hand each changed item to their runner,
 * with its owner email, area and confirm info, and to ask whether to check metadata of encrypted
 * documents.
 */
package com.zenrelix.ascema.google.rt;

import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;

public interface IGoogleRTCallback extends IIterationErrorsCallback {
    
  void callback(GoogleFileInfo fi, String email, NamedArea area, GoogleConfirmInfo confirmInfo, boolean onlySearchFileNamePatterns);  
  boolean checkMetadataWhenDocumentIsEncrypted();
}
