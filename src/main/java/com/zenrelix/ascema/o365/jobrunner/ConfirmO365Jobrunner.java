/*
 * Confirms a redaction in one O365 item: it checks the command's area, decodes the stored confirm
 * path, connects a fresh O365 client and hands off to the confirmer for that area. Confirmers
 * report each re-parsed file back through confirm, which folds the outcomes into one flag. A
 * CHECK_FLAG result is then turned into ALL_OK or SOME_FAILED from that flag before responding.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.calendar.CalendarConfirmer;
import com.zenrelix.ascema.o365.jobrunner.chat.ChatConfirmer;
import com.zenrelix.ascema.o365.jobrunner.drive.OneDriveConfirmer;
import com.zenrelix.ascema.o365.jobrunner.notes.NotesConfirmer;
import com.zenrelix.ascema.o365.jobrunner.outlook.OutlookConfirmer;
import com.zenrelix.ascema.o365.jobrunner.sharepoint.SharepointConfirmer;
import com.zenrelix.ascema.o365.jobrunner.teams.TeamConfirmer;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfirmO365Jobrunner extends BaseConfirmJobRunner implements Runnable, IConfirmCallback {

    private static final Logger LOG = Logger.getLogger(ConfirmO365Jobrunner.class.getName());
   
    /**
     * Starts true and, because of the && in confirm, stays false once any check fails.
     */
    private boolean OK = true;
    
    public ConfirmO365Jobrunner(WorkPackage wp){
        super(wp);
    }
    
    @Override
    public void run() {
        notifyStart();
        CloudPlatformAreaType areatype = command.getArea().getCloudAreaType();
        // Items outside a cloud area have nothing to reconnect to, so the job ends early as not
        // redacted.
        if(areatype.equals(CloudPlatformAreaType.NONE)){
            LOG.log(Level.INFO, "Can't confirm - not cloud match? {0}", command.getFilePath());
            setNoneRedactedAndReturnNotOK();
            return;
        }
        // The confirm path is the encoded O365ConfirmInfo set on search results; if it cannot be
        // decoded, there is no way back to the item.
        Optional<O365ConfirmInfo> opt = O365ConfirmInfo.fromString(command.getConfirmPath());
        if(!opt.isPresent()){
            LOG.log(Level.INFO, "Can't confirm - no stored info to get back to cloud service {0}", command.getFilePath());
            setNoneRedactedAndReturnNotOK();
            return;
        }
        // A new client is created and connected for each confirm run.
        O365Client client = new O365Client();        
        client.connect();
        if(!client.isConnected()){
            LOG.warning("Failed to connect to office 365 - not running confirm  job");
            setNoneRedactedAndReturnNotOK();
            return;
        }
           
        O365ConfirmInfo confirmInfo = opt.get();
        // Any area type without a confirmer keeps this failure result.
        ConfirmResultType ret = ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        switch(areatype){
            case O365_CALENDAR:
                ret = CalendarConfirmer.confirmRedacted(client, confirmInfo, command, this);
                break;
            case O365_CHAT:
                ret = ChatConfirmer.confirmRedacted(client, confirmInfo, command, this);
                break;
            case O365_TEAM:
                ret = TeamConfirmer.confirmRedacted(client, confirmInfo, command, this);
                break;
            case O365_MAIL:
                ret = OutlookConfirmer.confirmRedacted(client, confirmInfo, command, this);
                break;
            case O365_ONE_DRIVE:
                ret = OneDriveConfirmer.confirmRedacted(client, confirmInfo, command, this);
                break;
            case O365_ONE_NOTE:
                ret = NotesConfirmer.confirmRedacted(client, confirmInfo, command, this);
                break;
            case O365_SHAREPOINT:
                ret = SharepointConfirmer.confirmRedacted(client, confirmInfo, command, this);
                break;
            default:
                break;
        }
        // CHECK_FLAG means the confirmer leaves the verdict to the per-file checks gathered in OK.
        if(ret.equals(ConfirmResultType.CHECK_FLAG)){
            if(OK){                
                ret = ConfirmResultType.ALL_OK;                
            } else {
                ret = ConfirmResultType.SOME_FAILED;
            }            
        }
        super.respondFromConfirmResultType(ret);
    }

    @Override
    public boolean confirm(String fileName, ParseResult res) {
        // The current flag is passed in and also and-ed afterwards, so a later successful check
        // never resets an earlier failure.
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }    
    
}
