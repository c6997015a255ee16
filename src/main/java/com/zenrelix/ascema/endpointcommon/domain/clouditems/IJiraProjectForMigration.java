/*
 * Read-only view of a Jira project, implemented by JiraProject over its property map.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

public interface IJiraProjectForMigration {
    public String getHostname();
    public String getId();
    public String getKey();
    public String getName();
    public String getProjectTypeKey();
    public boolean isIsPrivate();
}
