/*
 * Confirms a job by delegating to the confirmer for the command's Atlassian product (Jira,
 * Confluence or Bitbucket), passing itself as the callback. Each parsed file that the confirmer
 * reports goes through confirm, which folds the result of checkParsed into the OK flag. run then
 * turns the confirmer's overall result type into the job's response, and an area outside the three
 * leaves it at ALL_FAILED_RESULTS_NOT_CHANGED.
 */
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

    private boolean OK = true;

    public AtlassianConfirmJobRunner(WorkPackage wp) {
        super(wp);

    }

    @Override
    public void run() {
        notifyStart();
        ConfirmResultType ret = ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;

        switch (command.getArea().getCloudAreaType()) {
            case ATLASSIAN_JIRA:
                JiraConfirmer jiraConfirmer = new JiraConfirmer(command, this);
                ret = jiraConfirmer.confirm();
                break;
            case ATLASSIAN_CONFLUENCE:
                ConfluenceConfirmer confluenceConfirmer = new ConfluenceConfirmer(command, this);
                ret = confluenceConfirmer.confirm();
                break;
            case ATLASSIAN_BITBUCKET:
                BitbucketConfirmer bitbucketConfirmer = new BitbucketConfirmer(command, this);
                ret = bitbucketConfirmer.confirm();
                break;
            default:
        }
        respondFromConfirmResultType(ret);
    }

    @Override
    public boolean confirm(String fileName, ParseResult res) {
        // The current flag goes into checkParsed and is also ANDed with its result, so once false
        // it stays false; for example, files checking true, false, true end with false.
        OK = super.checkParsed(fileName, res, OK) && OK;
        return OK;
    }

}
