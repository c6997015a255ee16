/*
 * Holds a Jira issue security level as a property map with name, description, id and hostname
 * keys, and orders levels by hostname then name.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

public class JiraIssueSecurityLevel extends BaseCloudItem implements Serializable, Comparable<JiraIssueSecurityLevel> {
    private static final long serialVersionUID = 1L;

    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    
    public JiraIssueSecurityLevel() {
        super(CloudItemType.JIRA_SECURITY_LEVEL);
    }

    public JiraIssueSecurityLevel(Map<String, String> properties) {
        super(CloudItemType.JIRA_SECURITY_LEVEL, properties);
    }
    
    public JiraIssueSecurityLevel(String name, String description, String id, String hostname) {
        super(CloudItemType.JIRA_SECURITY_LEVEL);
        super.put(NAME, name);
        super.put(ID, id);
        super.put(HOSTNAME, hostname);
        super.put(DESCRIPTION, description);
    }

    
    public String getName() {
        return super.get(NAME);
    }

    public String getId() {
        return super.get(ID);
    }

    public String getHostname() {
        return super.get(HOSTNAME);
    }
    
    public String getDescription() {
        return super.get(DESCRIPTION);
    }

    @Override
    public int compareTo(JiraIssueSecurityLevel o) {
        // A null hostname or name joins as the text null rather than throwing, so such levels
        // still sort.
        return (this.getHostname()+ this.getName()).compareTo(o.getHostname() + o.getName());
    }
    
}
