/*
 * Represents a Bitbucket repository as a property map, storing id, name, project, workspace, path
 * and hostname under fixed keys and reading them back through the migration interface. A full name
 * is read from its own key when present and otherwise derived from the project name and id. Repos
 * sort by hostname followed by name.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

public class BitbucketRepo extends BaseCloudItem implements Serializable, IBitbucketRepoForMigration,Comparable<BitbucketRepo> {
    private static final long serialVersionUID = 1L;
    
    private static final String NAME = "name";
    /**
     * None of the constructors here sets this key; a map passed to the map constructor may carry
     * it.
     */
    private static final String FULLNAME = "fullName";
    private static final String WORKSPACE_NAME = "workspaceName";
    private static final String PROJECT_NAME = "projectName";
    private static final String PATH = "path";
    
    
    public BitbucketRepo() {
        super(CloudItemType.BITBUCKET_REPO);
    }
    
    public BitbucketRepo(Map<String, String> properties) {
        super(CloudItemType.BITBUCKET_REPO, properties);
    }
    
    public BitbucketRepo(String id, String name, String projectName, String workspaceName, String path, String hostname) {
        super(CloudItemType.BITBUCKET_REPO);
        super.put(ID, id);
        super.put(NAME, name);
        super.put(PROJECT_NAME, projectName);
        super.put(WORKSPACE_NAME, workspaceName);
        super.put(PATH, path);
        super.put(HOSTNAME, hostname);
    }
    
    

    @Override
    public String getName() {
        return super.get(NAME);
    }

    @Override
    public String getFullName() {
        String ret = super.get(FULLNAME);
        // An empty stored full name counts as absent, the same as a null one.
        if (ret == null || ret.isEmpty()) {
            // no stored full name: build it from the project name and id
            String pn = super.get(PROJECT_NAME);
            // With project "core" and id "42" this gives "core/42"; with no project it is just
            // "42", and a null id then yields null.
            ret = pn != null ?  pn+ "/"  + super.get(ID) :   super.get(ID);
        }
        return ret;
    }

    @Override
    public String getPath() {
        return super.get(PATH);
    }    


    @Override
    public String getHostname() {
        return super.get(HOSTNAME);
    }


    @Override
    public String getWorkspaceName() {
        return super.get(WORKSPACE_NAME);
    }

    @Override
    public String getId() {
        return super.get(ID);
    }
    
    
    
    @Override
    public String getProjectName() {
        return super.get(PROJECT_NAME);
    }
    
    @Override 
    public int compareTo(BitbucketRepo o) {
        // Uses the same key as the other item kinds: hostname and name joined with no separator.
        return (this.getHostname()+ this.getName()).compareTo(o.getHostname() + o.getName());
    }
    

    
}
