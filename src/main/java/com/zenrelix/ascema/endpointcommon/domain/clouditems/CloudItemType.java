/*
 * Tags which concrete item class a property map belongs to.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

public enum CloudItemType {
    NONE,
    JIRA_PROJECT,
    JIRA_SECURITY_LEVEL,
    BITBUCKET_REPO,
    CONFLUENCE_SPACE,
    GOOGLE_DRIVE_LABELS,
    MIP_LABEL
}
