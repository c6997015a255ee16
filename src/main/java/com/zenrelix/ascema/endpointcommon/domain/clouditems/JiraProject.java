/*
 * Stores a Jira project as a property map, keeping id, key, name, project type key, a privacy flag
 * and hostname under fixed keys. The getters read these back for the migration interface. Projects
 * order by hostname then name.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

public class JiraProject extends BaseCloudItem implements Serializable, IJiraProjectForMigration, Comparable<JiraProject> {
    private static final long serialVersionUID = 1L;

    private static final String KEY = "key";
    private static final String NAME = "name";
    private static final String PROJECT_TYPE = "projectTypeKey";
    private static final String PRIVATE = "isPrivate";
    
    public JiraProject() {
        super(CloudItemType.JIRA_PROJECT);
    }

    public JiraProject(Map<String, String> properties) {
        super(CloudItemType.JIRA_PROJECT, properties);
    }
    
    public JiraProject(String id, String key, String name, String projectTypeKey, boolean isPrivate, String hostname) {
        super(CloudItemType.JIRA_PROJECT);
        super.put(ID, id);
        super.put(KEY, key);
        super.put(NAME, name);
        super.put(PROJECT_TYPE, projectTypeKey);
        // The flag is kept as the text true or false, because the map holds only strings.
        super.put(PRIVATE, Boolean.toString(isPrivate));
        super.put(HOSTNAME, hostname);
    }
    
    @Override 
    public String getId() {
        return super.get(ID);
    }

    @Override
    public String getKey() {
        return super.get(KEY);
    }

    @Override
    public String getName() {
        return super.get(NAME);
    }


    @Override
    public String getProjectTypeKey() {
        return super.get(PROJECT_TYPE);
    }

    @Override
    public boolean isIsPrivate() {
        // Boolean.parseBoolean gives true only for the text true in any case, so a missing key or
        // other text reads as false.
        return Boolean.parseBoolean(super.get(PRIVATE));
    }
    
    @Override
    public String getHostname() {
        return super.get(HOSTNAME);
    }
    
    @Override 
    public int compareTo(JiraProject o) {
        // Uses a concatenated key, so hostname "a" with name "bc" ties with "ab" and "c".
        return (this.getHostname()+ this.getName()).compareTo(o.getHostname() + o.getName());
    }
    
}
