/*
 * Callback that receives an AlfrescoFileInfo, its CMIS Document and a forPreviousUploader flag,
 * and inherits the error callbacks of IIterationErrorsCallback.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;

import org.apache.chemistry.opencmis.client.api.Document;

public interface IAlfrescoIterationCallback extends IIterationErrorsCallback {
    void            callback(final AlfrescoFileInfo finfo, final Document doc, 
            final boolean forPreviousUploader);
}
