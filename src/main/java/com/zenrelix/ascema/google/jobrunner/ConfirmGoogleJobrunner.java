/*
 * Re-checks an earlier Google match by decoding its confirm path into GoogleConfirmInfo and
 * passing it to the confirmer for the area type. Confirmers call confirm for each parsed file, and
 * the answers are folded into the OK flag. A CHECK_FLAG result from a confirmer is turned into
 * ALL_OK or SOME_FAILED from that flag before the response is sent.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * confirm does a keyword search for a part of a google file using a confirm
 * path
 *
 */
public class ConfirmGoogleJobrunner extends BaseConfirmJobRunner implements Runnable, IConfirmCallback {

    private static final Logger LOG = Logger.getLogger(ConfirmGoogleJobrunner.class.getName());

    /**
     * Starts true and, once false, stays false for the rest of the run.
     */
    private boolean OK = true;

    
    public ConfirmGoogleJobrunner(WorkPackage wp) {
        super(wp);
    }

    
    @Override
    public void run() {
        notifyStart();
        CloudPlatformAreaType areatype = command.getArea().getCloudAreaType();
        // A NONE area carries no cloud location, so the job answers not OK without decoding the
        // confirm path.
        if (areatype.equals(CloudPlatformAreaType.NONE)) {
            LOG.log(Level.INFO, "Can't confirm - not cloud match? {0}", command.getFilePath());
            super.setNoneRedactedAndReturnNotOK();
            return;
        }
        Optional<GoogleConfirmInfo> opt = GoogleConfirmInfo.fromString(command.getConfirmPath());
        if (!opt.isPresent()) {
            LOG.log(Level.INFO, "Can't confirm - no stored info to get back to cloud service {0}", command.getFilePath());
            super.setNoneRedactedAndReturnNotOK();
            return;
        }
        
        GoogleConfirmInfo confirmInfo = opt.get();
        // Any area type missing from the switch keeps this default and is reported as all failed.
        ConfirmResultType ret=ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;

        switch (areatype) {
            case GOOGLE_CALENDAR:
                ret = GCalendarConfirmer.confirmRedacted(confirmInfo, command, this);
                break;
                
            case GOOGLE_MAIL:
                ret = GMailConfirmer.confirmRedacted(confirmInfo, command, this);
                break;

            case GOOGLE_DRIVE:
                ret = GDriveConfirmer.confirmRedacted(confirmInfo, command, this);
                break;

        }
        // CHECK_FLAG means the confirmer leaves the verdict to the per-file confirm callbacks.
        if (ret.equals(ConfirmResultType.CHECK_FLAG)) {
            if (OK) {
                ret = ConfirmResultType.ALL_OK;
            } else {
                ret = ConfirmResultType.SOME_FAILED;
            }
        }
        super.respondFromConfirmResultType(ret);

    }
    

    @Override
    public boolean confirm(String fileName, ParseResult res) {
        // The running flag is passed in and also ANDed with the result, so one failed file keeps
        // it false, e.g. files checking true, false, true end with OK false.
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }

}
