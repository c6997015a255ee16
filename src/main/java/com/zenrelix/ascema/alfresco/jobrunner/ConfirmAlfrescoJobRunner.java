/*
 * Runs a confirm job for Alfresco: after reporting the start, an AlfrescoConfirmer checks the work
 * package's command with this runner as its callback, and the job answers from the result type it
 * returns.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.parsers.ParseResult;

/**
 * Confirms a redaction in Alfresco by re-reading the file over CMIS and checking it again.
 */
public class ConfirmAlfrescoJobRunner extends BaseConfirmJobRunner implements Runnable, IConfirmCallback {

    private boolean OK = true;

    public ConfirmAlfrescoJobRunner(WorkPackage wp) {
        super(wp);
    }

    @Override
    public void run() {
        notifyStart();
        respondFromConfirmResultType(new AlfrescoConfirmer(command, this).confirm());
    }

    @Override
    public boolean confirm(String fileName, ParseResult res) {
        // checkParsed runs for every result, but once a result fails OK stays false; for example,
        // results that check true, false, true leave false.
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }
}
