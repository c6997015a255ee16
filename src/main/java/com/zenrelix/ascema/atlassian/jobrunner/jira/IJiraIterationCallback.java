/*
 * Callback contract for iterating Jira issues, extending the shared iteration error callback.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira;

import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

public interface IJiraIterationCallback extends IIterationErrorsCallback {
    /**
     * Called with an issue, its cache file info, sub-path, named area, runAlways flag and the REST
     * client in use for it.
     */
    void callback(Issue issue, JiraFileInfo fullName, String subPath, NamedArea namedArea, boolean runAlways, JiraRest rest);
}
