/*
 * Receives each Alfresco document the real-time monitor has matched, with its cached file info and
 * a flag that limits handling to name-based policies.
 */
package com.zenrelix.ascema.alfresco.rt;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

import org.apache.chemistry.opencmis.client.api.Document;

public interface IRTCallback extends IIterationErrorsCallback{
    
    void callback(AlfrescoFileInfo alfrescoFile, Document doc, boolean processOnlyNamePolicy);
    
    boolean checkMetadataWhenDocumentIsEncrypted();
}
