/*
 * Checks whether a file still needs its deferred action. The file is fetched by path through the
 * shared CMIS session, its whole content is read into memory, and the name and bytes are passed to
 * runConfirm along with the callback. No session, a lookup error, an unreadable stream or a
 * non-document all give ALL_FAILED_RESULTS_NOT_CHANGED. A missing file gives
 * ALL_OK_RESULTS_NOT_CHANGED.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;

public class AlfrescoConfirmer extends BaseConfirmer
{

    private final static Logger LOG = Logger.getLogger(AlfrescoConfirmer.class.getName());

    private final ConfirmCommand command;
    private final IConfirmCallback callback;

    public AlfrescoConfirmer(ConfirmCommand command, IConfirmCallback callback)
    {
        this.command = command;
        this.callback = callback;
    }

    public ConfirmResultType confirm()
    {
        Session cmisSession = CMISSessionFac.getSession();

        // A fresh session is requested on every call, and none means nothing can be checked.
        if (cmisSession == null)
        {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
        
        String path = command.getFilePath().replace("\\", "/");

        CmisObject obj;

        try
        {
            obj = CmisObjectUtils.getObjectFromPath(path, cmisSession);
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Failed to get by path {0} {1}", new Object[]{path, e.getMessage()});
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }

        if (obj == null)
        {
            LOG.log(Level.INFO, "Confirm file has gone {0}", path);
            // A file that no longer exists counts as resolved; the deferred runner reads this
            // value as the file having gone.
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }

        if (CmisObjectUtils.isDocument(obj))
        {
            try
            {
                Document doc = (Document) obj;
                // The entire content is loaded into a byte array before it is parsed.
                byte[] content = doc.getContentStream().getStream().readAllBytes();
                return runConfirm(doc.getName(), content, callback, command);
            }
            catch (IOException ex)
            {
                Logger.getLogger(AlfrescoConfirmer.class.getName()).log(Level.SEVERE, null, ex);
                return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
            }
        }
        // Folders and other non-document objects cannot be parsed, so they count as failed.
        LOG.log(Level.WARNING, "not a document? {0}", obj.getName());
        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }

}
