/*
 * Read-only view of a repository's identifying fields, as BitbucketRepo exposes them from its
 * property map.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

public interface IBitbucketRepoForMigration {
    
    
    public String getFullName();
    public String getId();
    public String getName();
    public String getPath();
    public String getWorkspaceName();
    public String getHostname();
    public String getProjectName();
}
