package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmer;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraConfirmer;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.parsers.ParseResult;

public class AtlassianConfirmJobRunner extends BaseConfirmJobRunner implements IConfirmCallback {

    /**
     * Running flag across all confirm callbacks; once any file fails the check it stays false for
     * the rest of this job.
     */
    private boolean OK = true;

    public AtlassianConfirmJobRunner(WorkPackage wp) {
        super(wp);

    }

    @Override
    public void run() {
        notifyStart();
        ConfirmResultType ret = ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;

        // Any area other than Jira, Confluence or Bitbucket leaves the result as all failed and
        // not changed.
        switch (command.getArea().getCloudAreaType()) {
            case ATLASSIAN_JIRA:
                JiraConfirmer conf = new JiraConfirmer(command, this);
                ret = conf.confirm();
                break;
            case ATLASSIAN_CONFLUENCE:
                ConfluenceConfirmer conf2 = new ConfluenceConfirmer(command, this);
                ret = conf2.confirm();
                break;
            case ATLASSIAN_BITBUCKET:
                BitbucketConfirmer conf3 = new BitbucketConfirmer(command, this);
                ret = conf3.confirm();
                break;
            default:
        }
        respondFromConfirmResultType(ret);
    }

    @Override
    public boolean confirm(String fileName, ParseResult res) {
        // The previous state is passed in and also ANDed in, so one failed file keeps the job's
        // overall result failed.
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }

}
