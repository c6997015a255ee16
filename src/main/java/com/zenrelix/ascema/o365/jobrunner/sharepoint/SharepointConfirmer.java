/*
 * Re-checks one earlier SharePoint finding by fetching its current content and running the shared
 * confirm logic on it. A document-library item is tried first, using the site's drive and the
 * stored drive item id. If the drive or the item id is missing, a list item is tried, where the
 * command's sub path names the column and row. A missing site, or neither a drive item nor a list,
 * counts as failure, while an item that no longer exists counts as unchanged OK.
 */
package com.zenrelix.ascema.o365.jobrunner.sharepoint;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveItem;
import com.microsoft.graph.beta.models.ListItem;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharepointConfirmer extends BaseConfirmer {

    private final static Logger LOG = Logger.getLogger(SharepointConfirmer.class.getName());

    public static ConfirmResultType confirmRedacted(O365Client client, O365ConfirmInfo confirmInfo, ConfirmCommand command, IConfirmCallback callback) {

        Optional<String> siteOpt = confirmInfo.getSiteId();

        if (siteOpt.isEmpty()) {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }

        Optional<Drive> driveOpt = client.getDriveForSite(siteOpt.get());

        Optional<String> driveItemOpt = confirmInfo.getDriveItemId();

        if (driveItemOpt.isPresent() && driveOpt.isPresent()) {

            Drive drive = driveOpt.get();
            String itemId = driveItemOpt.get();

            Optional<DriveItem> itemOpt = client.getItem(drive.getId(), itemId);

            // A drive item that no longer exists is reported as OK rather than failed, so a
            // deleted file does not make the confirm fail; the same holds when its content cannot
            // be read.
            if (itemOpt.isEmpty()) {
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }

            Optional<byte[]> opt = client.getOneDriveContent(drive.getId(), itemId);

            if (opt.isPresent()) {
                byte[] contents = opt.get();

                return BaseConfirmer.runConfirm(itemOpt.get().getName(), contents, callback, command);
            } else {
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
        }

        /*
            confirm the list item
        
         */
        Optional<String> listOpt = confirmInfo.getListId();

        if (listOpt.isPresent()) {

            String subPath = command.getSubPath();

            // The sub path is split on single spaces: part 0 is the column and part 2 the row id,
            // matching keys such as "Title row 12" that SharepointIterator.processList builds;
            // part 1 is not read.
            String parts[] = subPath.split(" ");

            if (parts.length < 3) {
                LOG.log(Level.WARNING, "Sub part wrong in list item confirm {0}", subPath);
                return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
            }
            
            String columnName = parts[0];
            String itemId = parts[2];
            
            Optional<ListItem> listitemOpt = client.getListItem(siteOpt.get(), listOpt.get(), itemId);
            
            if (listitemOpt.isPresent()) {
                
                ListItem li = listitemOpt.get();
                
                // A row that exists but lacks the column yields CHECK_FLAG; otherwise the cell is
                // turned into text with toString and confirmed under the fixed name "listitem".
                if (li.getFields().getAdditionalData().containsKey(columnName)) {
                    Object val = li.getFields().getAdditionalData().get(columnName);
                    
                    String valStr = val.toString();
                    
                    return BaseConfirmer.runConfirm("listitem", valStr.getBytes(), callback, command);
                    
                } else {
                    return  ConfirmResultType.CHECK_FLAG;
                }
                
            } else {
                // A row that is gone is treated like a deleted file: OK, results unchanged.
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
            
        }

        // Reached when the site id exists but there is no drive item with a drive and no list id.
        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;

    }

}
