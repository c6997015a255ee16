/*
 * Confirms a Drive item by reloading its file name and content through
 * GDriveIterator.getContentFromConfirmInfo and passing both to runConfirm. A missing drive item
 * id, or content that can't be loaded, counts as ALL_OK_RESULTS_NOT_CHANGED rather than as a
 * failure.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class GDriveConfirmer extends BaseConfirmer {


    static ConfirmResultType confirmRedacted(GoogleConfirmInfo confirmInfo,  ConfirmCommand command, IConfirmCallback callback) {
        Optional<String> driveItemOpt = confirmInfo.getDriveItemId();
        if(driveItemOpt.isPresent()) {
            // The left side of the pair is the file name and the right side is the raw content.
            Optional<Pair<String, byte[]>> opt = GDriveIterator.getContentFromConfirmInfo(confirmInfo);
            if(opt.isPresent()) {
                byte [] contents = opt.get().getRight();
                String filename = opt.get().getLeft();
                return runConfirm(filename, contents, callback, command);
            } else {
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
        } else {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;            
        }
    }

}
