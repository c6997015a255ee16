/*
 * Re-checks a OneDrive item during confirmation. It fetches the item by drive id and item id and,
 * if the item still exists, downloads its content and returns the inherited runConfirm result for
 * its name and bytes.
 */
package com.zenrelix.ascema.o365.jobrunner.drive;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.microsoft.graph.beta.models.DriveItem;

import java.util.Optional;

public class OneDriveConfirmer extends BaseConfirmer {
    
    public static ConfirmResultType confirmRedacted(O365Client client,
            O365ConfirmInfo confirmInfo,
            ConfirmCommand command,
            IConfirmCallback callback) {
        
        Optional<String> driveOpt = confirmInfo.getDriveId();
        Optional<String> driveItemOpt = confirmInfo.getDriveItemId();
        // Missing either id counts as failed. A deleted item, or one whose content cannot be
        // fetched, counts as OK with results not changed.
        if (driveItemOpt.isPresent() && driveOpt.isPresent()) {
            String driveId = driveOpt.get();
            String itemId = driveItemOpt.get();
            
            // firstly check if the object still exists
            Optional<DriveItem> itemOpt = client.getItem(driveId, itemId);
            if (itemOpt.isEmpty()) {
                // This means it has been deleted
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
            
            // Check if content has changed since inference for each category
            Optional<byte[]> opt = client.getOneDriveContent(driveId, itemId);
            if (opt.isPresent()) {
                byte[] contents = opt.get();
                // The name comes from the freshly fetched DriveItem, not from the confirm info.
                return runConfirm(itemOpt.get().getName(), contents, callback, command);
            }
        } else {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
        return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
    }
}
